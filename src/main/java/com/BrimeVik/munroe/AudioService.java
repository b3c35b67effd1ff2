package com.BrimeVik.munroe;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the items of one playlist with a MediaPlayer. Commands
 * arrive as intents (START, PLAY, PAUSE, STOP, PREV, NEXT); state changes go out as local
 * broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player states, broadcast by name in STATE_CHANGED. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_START = "com.BrimeVik.munroe.audio.action.START";
    private static final String ACTION_PLAY = "com.BrimeVik.munroe.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.BrimeVik.munroe.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.BrimeVik.munroe.audio.action.STOP";
    private static final String ACTION_PREV = "com.BrimeVik.munroe.audio.action.PREV";
    private static final String ACTION_NEXT = "com.BrimeVik.munroe.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.BrimeVik.munroe.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.BrimeVik.munroe.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.BrimeVik.munroe.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.BrimeVik.munroe.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.BrimeVik.munroe.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.BrimeVik.munroe.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.munroe.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.BrimeVik.munroe.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.BrimeVik.munroe.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.BrimeVik.munroe.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.BrimeVik.munroe.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.munroe.extra.ERROR_MESSAGE";

    /** The running instance, which the playlist manager's static callbacks hand playlists to. */
    private static AudioService instance;

    /**
     * Track played when the awaited playlist arrives. Callers reset it to 0 after handing over a
     * playlist of their own.
     */
    int startIndex;

    /**
     * Id of the playlist asked for with a PLAYLIST_LOAD_INTENT, whose startIndex plays once it is
     * handed over (auto start); null when none is awaited.
     */
    private String pendingPlaylistId;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    /** A pause asked for while preparing: the prepared track then waits paused. */
    private boolean pauseWhenPrepared;

    /**
     * Called by the playlist manager on its worker thread with a freshly loaded playlist. The
     * running service adopts it on the main thread when it waits for that playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper so pendingPlaylistId and the playlist are read and changed on
        // the main thread, like the rest of the service. instance is read when the runnable runs,
        // so a service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the awaited playlist is adopted; any other loaded playlist is dropped here.
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /** As onPlaylistLoaded, for a playlist the manager has expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so the static callbacks reach only a created, not yet
        // destroyed service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a play still waiting for its playlist; otherwise the arriving
            // playlist would start playing after the stop.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // A track starts only when the playlist reports a move; at either end nothing changes.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.currentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // Lets a client that has just started the service catch up with its state.
            broadcastState();
        }
        // Every command ends here. A command that leaves the player stopped with nothing awaited
        // ends the service, e.g. PAUSE while stopped.
        stopIfIdle();
        // The system does not recreate the service after killing it; a client has to send a new
        // command.
        return START_NOT_STICKY;
    }

    /**
     * PLAY: loads the named playlist first when it is not the one held, otherwise plays the
     * requested track or resumes it when paused there.
     */
    private void handlePlay(Intent intent) {
        // -1 when absent, which play reads as the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A play naming a playlist other than the held one waits for it. The load intent asks for
        // it, and setPlaylist later plays index.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            // Overwrites any earlier wait; only the last request plays.
            startIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Cleared so stopIfIdle can end the service after the error.
                pendingPlaylistId = null;
                fail(getString(R.string.error_no_playlist));
            }
            return;
        }
        // An explicit play request replaces any play still waiting for a playlist.
        pendingPlaylistId = null;
        play(index);
    }

    /** Plays the track at index (-1: the current one, or the first), resuming it when paused there. */
    private void play(int index) {
        // An empty playlist is an error, which also stops playback.
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // -1 resolves to the current index when valid, else the first in play order. E.g.
            // shuffle order [3, 0, 2] starts at 3.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : firstIndex();
        }
        if (!playlist.isValidIndex(index)) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The same track needs a player, the index already current, and the item there still
        // matching the loaded one; a changed item at that index restarts.
        boolean sameTrack = player != null && index == playlist.currentIndex()
                && AudioItem.matches(currentItem, playlist.itemAt(index));
        // Paused on the same track resumes instead of restarting, keeping the position.
        if (sameTrack && state == PlaybackState.Paused) {
            if (pauseWhenPrepared) {
                // Still preparing: start as soon as it is ready.
                pauseWhenPrepared = false;
                setState(PlaybackState.Preparing);
            } else {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Play on the track already playing or preparing does not restart it.
        if (sameTrack && (state == PlaybackState.Playing || state == PlaybackState.Preparing)) {
            pauseWhenPrepared = false;
            return;
        }
        startTrack(index);
    }

    /** The first track in play order. */
    private int firstIndex() {
        // The shuffle order holds playlist indices. Without shuffle, or before an order exists,
        // play starts at 0.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder != null
                && !playlist.shuffleOrder.isEmpty()) {
            return playlist.shuffleOrder.get(0);
        }
        return 0;
    }

    /** Prepares the track at index from assets or its url; onPrepared starts it. */
    private void startTrack(int index) {
        AudioItem item = playlist.itemAt(index);
        // Made current before the player is built, so a failing data source still leaves this
        // track current.
        playlist.setCurrentIndex(index);
        // The old player goes first, so two tracks never sound together and its late callbacks
        // fail the mp != player checks.
        releasePlayer();
        currentItem = item;
        // A pause asked for on the previous track does not carry over.
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset urls are relative to the playlist folder, e.g. folder "music" and url
                // "a.mp3" open "music/a.mp3". A null or empty folder uses the url as is.
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // The state and track broadcasts go out before prepareAsync, so listeners know the new
            // track before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            send(new Intent(BROADCAST_TRACK_CHANGED));
            Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
            send(text);
            // Asynchronous so a network source does not block the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset, a bad url or a player state error; fail releases the new
            // player.
            fail(getString(R.string.audio_error_playing, titleOf(item)));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // An unprepared player cannot pause, so the pause is kept for onPrepared while the
            // state already reads Paused.
            pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Stops the service once nothing plays and no playlist is awaited; bound clients keep it alive. */
    private void stopIfIdle() {
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops playback and reports the message. */
    private void fail(String message) {
        // Stopped is broadcast before the error.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that startTrack or stop has replaced are ignored.
        if (mp != player) {
            return;
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When the playlist has no next track, playback stops and the service may end.
        if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
            // Completion arrives outside onStartCommand, so idleness is checked here as well.
            stopIfIdle();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_error_playing, titleOf(currentItem)));
            stopIfIdle();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so code holding only the playlist can read it.
            playlist.playerState = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        send(intent);
    }

    private void send(Intent intent) {
        // Lets the broadcasts match receivers whose filters list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private static String titleOf(AudioItem item) {
        // A null or empty title falls back to the file name of the url.
        return item.title != null && item.title.length() > 0 ? item.title : AudioItem.filenameOf(item.url);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist to play from (null is ignored). The track being played keeps
     * playing; when this is the awaited playlist, startIndex starts.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        this.playlist = playlist;
        // A handed playlist takes the current state, even while a track from another playlist
        // plays.
        playlist.playerState = state;
        if (pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)) {
            pendingPlaylistId = null;
            play(startIndex);
        }
    }

    /** Turning auto start off drops a play still waiting for its playlist. */
    public void setAutoStart(boolean autoStart) {
        if (!autoStart) {
            pendingPlaylistId = null;
        }
    }

    /** The item being played, prepared or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True when a track is prepared (playing or paused). */
    private boolean isPrepared() {
        // Paused while still preparing does not count, since the player cannot yet report position
        // or duration.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) && !pauseWhenPrepared;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A duration of 0 or below, as a live stream reports, reads as unknown.
        return duration > 0 ? duration : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when idle, that is stopped. */
    public boolean isReady() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from the network rather than the assets. */
    public boolean isStreaming() {
        return hasCurrentTrack() && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** Title of the current track (its file name when untitled), or the no-track text. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return titleOf(currentItem);
    }

    /** Seeks the prepared track and broadcasts the new position. */
    public void seekTo(int position) {
        if (!isPrepared()) {
            return;
        }
        // MediaPlayer seeks asynchronously; the broadcast carries the requested position.
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
