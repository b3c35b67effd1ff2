/*
 * Runs playlist loading, expansion and saving as an IntentService, chosen by the action string of
 * each queued intent, and reports each outcome as a local broadcast. Every phase goes through
 * setStatus, which keeps it both in a volatile field and in a private SharedPreferences file, so
 * the static helpers (getStatus, isExpanding and the like) can read progress from any context. The
 * playlist in use lives in the static currentPlaylist: a load or expansion replaces it, and expand
 * and save read it. Cancel intents are handled in onStartCommand on the main thread while a job
 * may still run on the worker thread, so the two threads share the volatile playlistFile, expander
 * and cancelled fields.
 */
package com.BrimeVik.munroe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;

public class Audio449042_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.BrimeVik.munroe.Audio449042.PlaylistManager.";
    public static final String ACTION_LOAD = "com.BrimeVik.munroe.Audio449042.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.BrimeVik.munroe.Audio449042.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.BrimeVik.munroe.Audio449042.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.BrimeVik.munroe.Audio449042.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.BrimeVik.munroe.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.BrimeVik.munroe.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.munroe.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.BrimeVik.munroe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.BrimeVik.munroe.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.BrimeVik.munroe.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrimeVik.munroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrimeVik.munroe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrimeVik.munroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * loadPlaylist treats any maxAge of zero or less as no age limit, so a load built with this
     * value accepts a file of any timestamp.
     */
    private static final long MAX_AGE_NEVER = 0L;
    private static final String MANAGER_PREF_FILE = "com.BrimeVik.munroe.Audio449042.PlaylistManager";
    private static final String MANAGER_PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and by callers using
     * getCurrentPlaylist and setCurrentPlaylist; load and expand assign it, save and expand read
     * it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel intent; a new instance of the service starts at false.
     */
    private volatile boolean cancelled;
    // This should only be updated by the thread running this service.
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, so every broadcast here depends on onCreate having run; local
     * broadcasts stay inside the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The status starts as UNKNOWN in memory only; the stored status is neither read nor reset
     * here.
     */
    public Audio449042_PlaylistManager() {
        super("Audio449042_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit load intent for this service with MAX_AGE_NEVER, so onHandleIntent's
     * 24-hour default never applies to intents made here.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio449042_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_NEVER);

        return i;
    }

    /**
     * Returns a Playlist only when the file loads, is not cancelled, is not FAILED and is fresh
     * enough; otherwise it returns null and sets NOT_FOUND, STALE or ERROR_LOADING, or leaves the
     * caller's LOADING status when the load was cancelled or failed without an exception.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Compare the current time with the playlist file's timestamp.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    long age = now - playlistFile.timestamp;

                    // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is FRESH; a timestamp later than now gives a negative
                    // age and counts as STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation, publishes currentPlaylist or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works without a running service
     * instance; a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(MANAGER_PREF_FILE, MODE_PRIVATE);

        if ((sp != null) &&
                (sp.contains(MANAGER_PREF_STATUS))) {
            status = PlaylistStatus.valueOf(sp.getString(MANAGER_PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that later ACTION_SAVE and ACTION_EXPAND intents will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the app's private files under the given name, replacing any existing
     * file, and ends with either a PLAYLIST_SAVED broadcast carrying the filename or an error
     * broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null playlist or a null or empty filename fails at once; broadcastError then leaves
        // out the filename extra if it is null.
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;

                    DataOutputStream output = null;

                    try {
                        output = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

                        playlistFile.save(output);

                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                    } catch (java.io.IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                        // The state is set to FAILED before rethrowing, so the outer handler can
                        // set ERROR_SAVING and broadcast, and the file is no longer seen as
                        // SAVING.
                        throw e;
                    } finally {
                        if (output != null) {
                            // Flush and close happen in finally so the file is closed even
                            // after a failed write or flush. A failure here also reaches the
                            // outer handler.
                            try {
                                output.flush();
                            } finally {
                                output.close();
                            }
                        }
                    }

                    // Reached only when save, flush and close all completed without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(
                            android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, and commit() writes the preference synchronously on the calling
     * worker thread, so a static status check made right after this returns sees the new phase.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(MANAGER_PREF_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(MANAGER_PREF_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status, so callers must call setStatus before this
     * to report the right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last phase written, which can
     * remain after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status ==
                PlaylistStatus.LOADING) ||
                (status ==
                        PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status ==
                PlaylistStatus.SAVING) ||
                (status ==
                        PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService calls onCreate before it delivers any intent to onHandleIntent, so broadcaster
     * is set before the first broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load still in progress is marked CANCELLED unless the service is saving, so a save in
     * progress keeps its state; a pending or running expansion is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status !=
                PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    ((playlistFile.state ==
                            Playlist.PlaylistFile.PlaylistFileState.LOADING) ||
                            (playlistFile.state ==
                                    Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
                playlistFile.state =
                        Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if ((expander != null) &&
                ((expander.state ==
                        Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                        (expander.state ==
                                Playlist.PlaylistExpander.ExpanderState.EXPANDING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread, so a load, an expansion and a save
     * never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;

                if ((filename == null) ||
                        ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel came in is discarded and never becomes
                    // currentPlaylist.
                    if (cancelled ||
                            ((playlistFile != null) &&
                                    (playlistFile.isCancelled())) ||
                            ((expander != null) &&
                                    (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


                        broadcaster.sendBroadcast(i);
                    } else {
                        // EXTRA_STATUS tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                        // LOADING if the file ended FAILED without an exception.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS,
                                status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // which playlist is expanded.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    Playlist newPlaylist = null;
                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saveAfterExpanding can be true without
                    // a filename; savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The loop runs once so that break can jump to the result handling below,
                    // while a cancel seen here returns at once with CANCELLED_EXPANDING.
                    do {
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist == null) {
                            break;
                        }

                        Resources resources = getResources();

                        if (resources == null) {
                            break;
                        }

                        // Stored in the field before addTracks and build run, so a cancel intent
                        // or onDestroy can cancel the expander while it works.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.category = playlist.category;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    } while (false);


                    // An expander cancellation takes priority, so a playlist that was built anyway
                    // is discarded and currentPlaylist keeps the old playlist.
                    if ((expander != null) &&
                            (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist from before the expansion;
                        // currentPlaylist switches to newPlaylist only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(i);

                        // The save runs after the expanded broadcast has been sent, and its SAVING
                        // and SAVED or ERROR_SAVING statuses replace EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING after checking
                // its arguments.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while a job is
     * still running on the worker; the cancel intent is then still queued, and onHandleIntent
     * matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent,
                flags, startId);
    }

}
