/*
 * Works the playlist screen as a user would, with clicks, row taps and menu items, and after each
 * step lets Host pump the main looper and deliver started services. The tests then check
 * AudioService's state and current item, the control texts and visibility, the seek bar, toasts
 * and menu checks; Host gives every media source a length of 3000 ms. idle moves the looper clock
 * forward so that progress updates and track ends happen. The last test calls Playlist.advance and
 * previous directly on a built playlist, with no screen involved.
 */
package com.BrimeVik.munroe;

import static com.BrimeVik.munroe.AudioService.PlaybackState.*;
import static com.BrimeVik.munroe.Playlist.AdvanceReason.MANUAL;
import static com.BrimeVik.munroe.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.*;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.*;

/** Playback on the playlist screen, run as a user runs it, and the play-order rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The row titles the screen shows, in order, taken from the app's track arrays.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Tone", "Evening Tone", "Harbour Sounds", "Munroe Live");
    /**
     * JUnit makes a new instance for each test, so every test builds a new Host, which clears the
     * static state.
     */
    private final Host host = new Host();
    private Audio449042 a;

    /** Stops the screen: LocalBroadcastManager outlives a test and would keep its receivers. */
    @After
    public void stop() {
        // The controller is null when a test never opened the screen, as in the pure Playlist
        // test.
        if (host.controller != null) {
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensListingTheTracksExpandedThenLoaded() {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the first start so that it hears the manager's very
        // first broadcast.
        for (String result : new String[] {"NOT_LOADED", "EXPANDED", "LOADED"}) {
            filter.addAction("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_" + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the part after PLAYLIST_, e.g. "LOADED".
                got.add(i.getAction().replaceAll(".*PLAYLIST_", ""));
            }
        }, filter);
        a = host.start();
        assertEquals(TITLES, titles());
        assertTrue(new File(host.app.getFilesDir(), "Audio449042_playlist.json").exists());
        // The first start yields NOT_LOADED then EXPANDED and writes the JSON file; the restart
        // reads that file and yields LOADED.
        restart();
        assertEquals(TITLES, titles());
        assertEquals(Arrays.asList("NOT_LOADED", "EXPANDED", "LOADED"), got);
    }

    @Test
    @Config(shadows = NotExpandable.class)
    public void opensListingTheTracksBuiltFromTheArraysWhenNotExpandable() {
        a = host.start();
        assertEquals(TITLES, titles());
        assertEquals(PlaylistStatus.UNKNOWN, Audio449042_PlaylistManager.getStatus(a));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gathers the shadow of each MediaPlayer created; the descriptor transform makes any file
        // descriptor source compare equal to "fd".
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd");
        a = host.start();
        tap(1);
        assertEquals(DataSource.toDataSource("fd"), players.get(0).getDataSource());
        assertEquals(Playing, service().getState());
        assertEquals("Evening Tone", text(R.id.track_title));
        // A 3000 ms track shows as 0 h, 0 min and 3 s, so TimeFormatter gives "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, bar().getMax());
        assertControls(true);
        assertTrue(row(1).isActivated());
        // After 1000 ms of looper time the bar has reached at least 1000 and the current time
        // reads 1000 / 1000 = 1 s, shown as "0:01".
        idle(1000);
        assertTrue(bar().getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnOpen() {
        // The AutoPlayTrack extra is a row index; 1 plays the second track as soon as the screen
        // opens.
        a = host.start(new Intent(host.app, Audio449042.class).putExtra("AutoPlayTrack", 1));
        assertEquals(Playing, service().getState());
        assertEquals("Evening Tone", current());
    }

    @Test
    public void controlsActOnTheServicePlayingThisList() {
        a = host.start();
        tap(0);
        idle(1000);
        click(R.id.pause);
        assertEquals(Paused, service().getState());
        assertControls(false);
        click(R.id.play);
        assertEquals(Playing, service().getState());
        assertTrue(service().getPosition() >= 1000);
        click(R.id.next);
        assertEquals("Evening Tone", current());
        click(R.id.prev);
        assertEquals("Morning Tone", current());
        // A change reported as coming from the user seeks the service to 1500; the pump lets the
        // bar update to match.
        shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 1500, true);
        host.pump();
        assertTrue(service().getPosition() >= 1500);
        assertEquals(1500, bar().getProgress());
        a.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.pump();
        assertEquals(Stopped, service().getState());
        assertControls(false);
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhenThisListDoesNotPlay() {
        a = host.start();
        // Hands the service a different playlist so that this screen's list is not the one
        // playing.
        Playlist.Builder other = new Playlist.Builder(null);
        other.id = "another screen's list";
        service().setPlaylist(other.build());
        click(R.id.next);
        click(R.id.next);
        // Two nexts leave row 1 activated and a prev moves it back to row 0, while the service
        // stays Stopped.
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertEquals(Stopped, service().getState());
    }

    @Test
    public void prevAndNextWithNoPlaylistToast() {
        // Not pumped: the playlist manager has not handed over the playlist yet.
        host.controller = Robolectric.buildActivity(Audio449042.class).setup();
        a = host.controller.get();
        for (int id : new int[] {R.id.prev, R.id.next}) {
            // Reset for each button so that the check reads only the toast it showed.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals("No playlist", toast());
        }
    }

    @Test
    public void aTrackThatEndsAdvancesByTheRepeatMode() {
        a = host.start();
        tap(0);
        // Repeat starts off: track 0 ends after 3000 ms and track 1 plays.
        idle(3000);
        assertEquals("Evening Tone", current());
        assertEquals(Playing, service().getState());
        // One click selects "Repeating current song", so track 1 restarts when it ends.
        click(R.id.indicator_repeat);
        idle(3000);
        assertEquals("Evening Tone", current());
        assertEquals(Playing, service().getState());
        click(R.id.indicator_repeat);
        // Two more clicks go through "Repeating all songs" to "Repeat is off"; the last track then
        // ends with the player Stopped.
        click(R.id.indicator_repeat);
        tap(3);
        idle(3000);
        assertEquals(Stopped, service().getState());
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownAndKept() {
        a = host.start();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's filter while shuffle is off, used as the untinted reference for
        // both indicators.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(off, shuffle.getColorFilter());
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, toast());
            // The repeat indicator is untinted only for "Repeat is off".
            assertEquals(toast.startsWith("Repeat is"), off.equals(repeat.getColorFilter()));
        }
        Menu menu = menu();
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        // Modes chosen from the menu survive a restart: their items are checked, the playlist
        // repeats one track and the shuffle indicator is tinted.
        restart();
        menu = menu();
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        assertNotEquals(off, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        a = host.start();
        a.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        // Nothing is playing, so the menu action only shows its toast.
        assertEquals("No current track", toast());
    }

    @Test
    public void aTrackWhoseSourceFailsShowsTheErrorAndIdlesTheControls() throws Exception {
        // One source throws an IOException from setDataSource; the other plays but reports an
        // error 500 ms in, within the 1000 ms idled below.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/audio/harbour.mp3"), new IOException());
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/stream"), failing);
        a = host.start();
        for (int i : new int[] {2, 3}) {
            // Whichever way a source fails, the title shows "Unable to play" and the track name,
            // the player is Stopped and the bar is back at 0.
            tap(i);
            idle(1000);
            assertEquals("Unable to play " + TITLES.get(i), text(R.id.track_title));
            assertEquals(Stopped, service().getState());
            assertControls(false);
            assertEquals(0, bar().getProgress());
        }
    }

    @Test
    public void playlistAdvancesAndGoesBackByItsModes() {
        Playlist.Builder builder = new Playlist.Builder(null);
        // A builder with no items gives a playlist where both advance and previous return false.
        assertFalse(builder.build().advance(MANUAL));
        assertFalse(builder.build().previous());
        builder.items = new ArrayList<>();
        for (String title : TITLES.subList(0, 3)) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.file = title;
            builder.items.add(item.build());
        }
        Playlist p = builder.build();
        // With three items and repeat off, the first manual advance lands on 0, previous wraps
        // from 0 to 2, and a track ending at 2 returns false and stays there; a manual advance
        // still wraps to 0.
        moved(true, p.advance(MANUAL), p, 0);
        moved(true, p.previous(), p, 2);
        moved(false, p.advance(TRACK_ENDED), p, 2);
        moved(true, p.advance(MANUAL), p, 0);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK counts as a move but stays on 0; ALL_TRACKS wraps from 2 to 0.
        moved(true, p.advance(TRACK_ENDED), p, 0);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        moved(true, p.advance(TRACK_ENDED), p, 0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 1], moves follow that list: from 0 the next is 1, from 1 it wraps to
        // 2, and previous goes back to 1.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        moved(true, p.advance(MANUAL), p, 1);
        moved(true, p.advance(TRACK_ENDED), p, 2);
        moved(true, p.previous(), p, 1);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, 1 is the last in the order, so a track end returns false.
        moved(false, p.advance(TRACK_ENDED), p, 1);
        // An order missing indices is filled out by advance: afterwards it holds each of 0, 1 and
        // 2 exactly once, and the current index is its second entry.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        p.advance(MANUAL);
        assertEquals(p.shuffleOrder.get(1), Integer.valueOf(p.currentIndex()));
        p.shuffleOrder.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), p.shuffleOrder);
    }

    /**
     * Checks both the return value of a move and the index it left.
     */
    private static void moved(boolean expected, boolean moved, Playlist p, int index) {
        assertEquals(expected, moved);
        assertEquals(index, p.currentIndex());
    }

    /**
     * Tears the screen down fully so that the new start reloads the playlist and its saved modes.
     */
    private void restart() {
        host.controller.pause().stop().destroy();
        a = host.start();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Moves the main looper's clock forward so that scheduled player events such as progress and
     * track end run, then delivers whatever they started.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.pump();
    }

    private void tap(int row) {
        row(row).performClick();
        host.pump();
    }

    /**
     * Scrolls first, since findViewHolderForAdapterPosition finds no holder for a row that is not
     * bound.
     */
    private View row(int i) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(i);
        host.pump();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Goes through every adapter position, scrolling each row into view to read its title.
        for (int i = 0; i < ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String current() {
        return service().getCurrentItem().title;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private SeekBar bar() {
        return a.findViewById(R.id.seekbar);
    }

    private Menu menu() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Pause is visible exactly when playing, and play exactly when not.
     */
    private void assertControls(boolean playing) {
        assertEquals(playing, a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(playing, a.findViewById(R.id.play).getVisibility() != View.VISIBLE);
    }

    /** playlist_expandable reads false (a test cannot override the shipped resource); public for Robolectric. */
    @Implements(Resources.class)
    public static class NotExpandable extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Returns false for playlist_expandable; any other id goes to the real getBoolean
            // through the @Direct reflector, which skips this shadow and so avoids calling it
            // again.
            return id != R.bool.playlist_expandable && Reflector.reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
