/*
 * Drives the playlist screen and its playlist manager service under Robolectric, checking
 * broadcasts, the refresh item's progress view, the adapter's playlist and the saved file. A local
 * receiver, registered before each test, records every error, loaded and not-loaded broadcast as a
 * short string. The service intents the activity starts are pulled with take. Each earlier intent
 * is handed to host.deliver, and the wanted one is returned so a test can hold it and run it
 * later, for instance after changing shared state. The main looper is idled after deliveries so
 * queued work reaches the receiver and the activity.
 */
package com.BrimeVik.munroe;

import static com.BrimeVik.munroe.Audio449042_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager loading, expanding, saving and cancelling as the screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Playlist file name in the app's private files folder; file() resolves it, write() creates
     * it, and the manager's save is expected to land there too.
     */
    private static final String NAME = "Audio449042_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). write(DAY / 2) gives a twelve-hour-old file
     * that is loaded; write(2 * DAY) gives a two-day-old one reported as STALE.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Each broadcast is stored as the text after the action's last dot, a colon, then its status
     * extra, e.g. PLAYLIST_NOT_LOADED:NOT_FOUND; a missing status shows as null.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        filter.addAction(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        // Broadcasts carrying the default category still match; ones with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                heard.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA_STATUS));
            }
        }, filter);
    }

    @Test
    public void firstOpenExpandsShowsAndSavesTheList() throws Exception {
        Audio449042 a = Robolectric.buildActivity(Audio449042.class).setup().get();
        host.deliver(take(ACTION_LOAD));
        // Held rather than delivered, so the refresh item's action view, used as the progress
        // indicator, is still expanded at the next check.
        Intent expand = take(ACTION_EXPAND);
        assertTrue(heard.contains("PLAYLIST_NOT_LOADED:NOT_FOUND"));
        assertTrue(refresh(a).isActionViewExpanded());
        host.deliver(expand);
        // Lets the broadcasts and UI work posted by the expansion run before the checks.
        idle();
        assertFalse(refresh(a).isActionViewExpanded());
        assertEquals(4, shown(a).size());
        assertEquals("Morning Tone", ((TextView) ((RecyclerView) a.findViewById(R.id.recycler))
                .getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // SAVED after expanding shows the new list was written, which the file check then
        // confirms.
        assertEquals(PlaylistStatus.SAVED, getStatus(a));
        assertTrue(new String(Files.readAllBytes(file().toPath()), "UTF-8").contains("Munroe Live"));
    }

    @Test
    public void laterOpenLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // Modes stored in the activity's preference file must win over the SHUFFLE and ALL_TRACKS
        // written into the playlist file below.
        app.getSharedPreferences("com.BrimeVik.munroe.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SEQUENTIAL").putString("REPEAT_MODE", "ONE_TRACK").commit();
        // Twelve hours old, so it is loaded as is: two tracks with the second one current and its
        // row activated.
        write(DAY / 2);
        Audio449042 a = host.start();
        Playlist shown = shown(a);
        assertEquals(2, shown.size());
        assertEquals("Two", shown.currentItem().title);
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).isActivated());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
        // The activity is torn down and its pending work pumped before the file is replaced with a
        // stale one.
        host.controller.pause().stop().destroy();
        host.pump();
        write(2 * DAY);
        // Cleared so only the second start's broadcasts are checked.
        heard.clear();
        a = host.start();
        assertTrue(heard.contains("PLAYLIST_NOT_LOADED:STALE"));
        assertEquals(4, shown(a).size());
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilExpandedOrFailed() {
        Audio449042 a = host.start();
        Playlist before = shown(a);
        // Refresh must be handled and must start a new expansion even though a list is already
        // shown.
        assertTrue(a.onOptionsItemSelected(refresh(a)));
        Intent expand = take(ACTION_EXPAND);
        assertTrue(refresh(a).isActionViewExpanded());
        host.deliver(expand);
        idle();
        assertFalse(refresh(a).isActionViewExpanded());
        // A fresh playlist object must replace the one shown before.
        assertNotSame(before, shown(a));
        assertEquals(4, shown(a).size());

        a.onOptionsItemSelected(refresh(a));
        expand = take(ACTION_EXPAND);
        assertTrue(refresh(a).isActionViewExpanded());
        // With no current playlist the expansion is expected to end in ERROR_EXPANDING, an error
        // broadcast and a collapsed progress view.
        setCurrentPlaylist(null);
        host.deliver(expand);
        idle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(a));
        assertTrue(heard.contains("ERROR:ERROR_EXPANDING"));
        assertFalse(refresh(a).isActionViewExpanded());
    }

    @Test
    public void stopSavesAndRestartLoadsOrExpandsByStatus() {
        host.start();
        // Removes the file written during start, so only the save triggered by stopping can
        // recreate it.
        assertTrue(file().delete());
        host.controller.pause().stop();
        host.deliver(take(ACTION_SAVE));
        assertTrue(file().exists());
        // After that save, a restart asks for a LOAD.
        host.controller.restart();
        assertNotNull(take(ACTION_LOAD));
        host.pump();
        host.controller.pause().stop();
        host.pump();
        // Forcing STATUS to EXPANDED in the manager's own preferences makes the next restart ask
        // for an EXPAND instead.
        app.getSharedPreferences("com.BrimeVik.munroe.Audio449042.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        host.controller.restart();
        assertNotNull(take(ACTION_EXPAND));
    }

    @Test
    public void cancelStopsARunningLoadOrExpansion() throws Exception {
        Audio449042 a = host.start();
        // The queued EXPAND is held for the second cancelled manager below.
        a.onOptionsItemSelected(refresh(a));
        Intent expand = take(ACTION_EXPAND);
        heard.clear();
        // A manager already told to cancel must turn this load into CANCELLED_LOADING, and the
        // cleared list proves it is the only broadcast.
        cancelled().onHandleIntent(newLoadIntent(app, NAME));
        idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(a));
        assertEquals("[ERROR:CANCELLED_LOADING]", heard.toString());
        heard.clear();
        cancelled().onHandleIntent(expand);
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(a));
        assertEquals("[ERROR:CANCELLED_EXPANDING]", heard.toString());
    }

    @Test
    public void emptyNamesAndACorruptFileAreRefused() throws Exception {
        // One manager handles the three intents directly and in turn, so the broadcasts arrive in
        // that order.
        Audio449042_PlaylistManager m = Robolectric.buildIntentService(Audio449042_PlaylistManager.class).create().get();
        m.onHandleIntent(newLoadIntent(app, ""));
        // A current playlist is set so the save below can fail only on its empty file name.
        setCurrentPlaylist(new Playlist.Builder(app).build());
        m.onHandleIntent(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, ""));
        // JSON cut off inside the items array, so the file cannot be parsed.
        Files.write(file().toPath(), "{\"version\":1,\"items\":[".getBytes("UTF-8"));
        m.onHandleIntent(newLoadIntent(app, NAME));
        idle();
        assertEquals("[ERROR:ERROR_LOADING, ERROR:ERROR_SAVING]", heard.subList(0, 2).toString());
        assertEquals(3, heard.size());
        // The third broadcast must be a not-loaded one; its status is left unchecked.
        assertTrue(heard.get(2).startsWith("PLAYLIST_NOT_LOADED:"));
    }

    /** A manager that has been sent CANCEL, as the app sends it while the manager runs. */
    private Audio449042_PlaylistManager cancelled() {
        Audio449042_PlaylistManager m = Robolectric.buildIntentService(Audio449042_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand with start id 1 before any onHandleIntent call, so
        // the next intent handled finds the instance already cancelled.
        m.onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio449042_PlaylistManager.class), 0, 1);
        return m;
    }

    /** Writes a two-track playlist file of the given age, shuffled and repeating all, at the second track. */
    private void write(long age) throws Exception {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = Audio449042.class.getName();
        b.name = "Audio449042/playlist_875260_456237_449042";
        b.items = new ArrayList<>();
        for (String title : new String[] {"One", "Two"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.file = title + ".wav";
            item.title = title;
            item.type = AudioItem.Type.ASSET;
            b.items.add(item.build());
        }
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Set back by age so the manager sees a file of exactly that age.
        b.timestamp = System.currentTimeMillis() - age;
        Playlist p = b.build();
        // Set after build, so the saved file records the second track as current.
        p.setCurrentIndex(1);
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(NAME, 0))) {
            new Playlist.PlaylistFile(p).save(out);
        }
    }

    /** The next started intent of the action; other started intents are delivered on the way. */
    private Intent take(String action) {
        // Idling first lets services started by queued main-thread work show up.
        idle();
        // getNextStartedService removes each intent it returns; intents of other actions are
        // delivered and the looper idled, so anything they start joins the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (action.equals(i.getAction())) {
                return i;
            }
            host.deliver(i);
        }
        // Reached when the queue empties without the wanted action, failing the test.
        throw new AssertionError("not started: " + action);
    }

    private static MenuItem refresh(Audio449042 a) {
        // The refresh item; its expanded action view serves as the progress indicator in these
        // tests.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static Playlist shown(Audio449042 a) {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private File file() {
        return app.getFileStreamPath(NAME);
    }

    private static void idle() {
        // Runs every task queued on the main thread, such as posted local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
