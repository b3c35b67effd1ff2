/*
 * Robolectric tests for sharing from the options and long-press menus and for the track info
 * dialog, run against a local HTTP server that stands in for the stats page. Setup starts the
 * server on a free loopback port, starts the activity through Host, and points playlist rows 2 and
 * 3 at the server. The handler records each requested path in asked and waits on gate before
 * replying with page, so a test can hold a lookup in flight to cancel it or recreate the activity.
 * Helpers long-press a row, pick a menu entry by title, read the sent intent, and check which info
 * rows are visible.
 */
package com.BrimeVik.munroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Sharing from the options and context menus, and the track info dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /** Robolectric's own showDialog/removeDialog keep no managed dialogs: this restores Android's. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        /**
         * Running the real showDialog lets onCreateDialog and the activity's managed-dialog
         * records work, which the rotation test needs to find its dialogs again after recreate.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        /**
         * The real removeDialog also drops the dialog from those records, so a removed dialog is
         * not brought back on recreate.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Status expected for the default page: fields 5,1,9,32,4,128 read as listeners 5, online 1,
     * peak 9, max 32, unique 4 and bitrate 128 kbps.
     */
    private static final String STATS = "Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps";
    private HttpServer server;
    /**
     * The handler thread reads page and writes asked while the test thread does the reverse, hence
     * volatile; the trailing "&amp;" should reach the dialog as "&".
     */
    private volatile String page = "<html><body>5,1,9,32,4,128,Song &amp; Dance</body></html>", asked;
    /**
     * A count of zero lets the handler reply at once; tests that need a lookup held swap in a
     * count of one and release it themselves.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private String base;
    private Host host;
    private Audio449042 activity;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            asked = x.getRequestURI().getPath();
            try {
                // Blocks the handler thread until the test releases the gate; if interrupted it
                // returns without a response.
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            // The header length is the UTF-8 byte count, which can differ from the character
            // count.
            byte[] body = page.getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        activity = host.start();
        // Rows are changed on the live playlist after the activity starts, so lookups for rows 2
        // and 3 reach this server.
        Playlist playlist = Audio449042_PlaylistManager.getCurrentPlaylist();
        playlist.itemAt(2).url = base + "/audio/harbour.mp3";
        playlist.itemAt(3).url = base + "/stream";
    }

    @After
    public void close() {
        // Releases any handler still waiting on a held gate before the server stops.
        gate.countDown();
        server.stop(0);
        // Clears the descriptor transform one test installs, so it does not carry into later
        // tests.
        DataSource.reset();
    }

    private ListView longPress(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only when the long press was handled, so a missing menu
        // fails here rather than on the dialog cast.
        assertTrue(list.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        return titles;
    }

    private void pick(int row, String title) {
        ListView menu = longPress(row);
        int index = titles(menu).indexOf(title);
        menu.performItemClick(null, index, index);
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call checks a new share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Track info from the row's context menu: the progress shows, then the info dialog replaces it. */
    private Dialog trackInfo(int row) {
        // The progress dialog must be showing first; the helper then waits until another dialog is
        // the latest and checks the progress one closed.
        pick(row, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != progress));
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view in the dialog, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both GONE and INVISIBLE count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertInfo(Dialog dialog, String title, String status, String description) {
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        // The Status heading must be visible exactly when the status text is.
        assertEquals(status == null ? null : "Status", text(dialog, R.id.shoutcast_heading));
        assertEquals(description, text(dialog, R.id.description_text));
        // Artist, album and year rows stay hidden in every case here, even when metadata carries
        // an artist; it appears in the title line instead.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_heading, R.id.year_text}) {
            assertNull(text(dialog, id));
        }
    }

    @Test
    public void optionsShareSendsPlayingTrackElseListItemElseAppName() {
        RoboMenuItem share = new RoboMenuItem(R.id.share);
        assertTrue(activity.onOptionsItemSelected(share));
        // With nothing playing and no row chosen, the share text falls back to one built on the
        // app's name.
        assertEquals("Listening to Munroe Audio", shared());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).performClick();
        host.pump();
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Munroe Live " + base + "/stream", shared());
        // After stop, the share still names row 3, and once it has an artist the text becomes
        // title, "(Kim)", then url.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        Audio449042_PlaylistManager.getCurrentPlaylist().itemAt(3).artist = "Kim";
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Munroe Live (Kim) " + base + "/stream", shared());
    }

    @Test
    public void longPressMenuOffersRingtoneOnlyWithRadioAndSharesItem() {
        ListView menu = longPress(0);
        assertEquals("Morning Tone", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                titles(menu));
        ShadowDialog.getLatestDialog().dismiss();
        // With no phone radio, "Set as ringtone" must drop out of the menu, leaving four entries.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = longPress(2);
        assertEquals("Harbour Sounds", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share"), titles(menu));
        // Position 3 is "Share" in the four-entry menu.
        menu.performItemClick(null, 3, 3);
        assertEquals("Listening to Harbour Sounds " + base + "/audio/harbour.mp3", shared());
    }

    @Test
    public void streamInfoShowsStatsPageWithRowsWithDataOnly() {
        Dialog info = trackInfo(3);
        // For the stream row the lookup asks for /7.html on its server, not for the /stream path.
        assertEquals("/7.html", asked);
        assertInfo(info, "Munroe Live\n\nSong & Dance", STATS, "The live stream of the server.");
    }

    @Test
    public void remoteInfoReadsStatsPageElseTitleAndDescriptionOnly() {
        // An empty seventh field leaves the title without the blank-line song suffix.
        page = "<html><body>0,0,1,8,2,64,</body></html>";
        assertInfo(trackInfo(2), "Harbour Sounds",
                "Offline\nListeners: 0 (2 unique)\nPeak listeners: 1\nMax listeners: 8\nBitrate: 64 kbps",
                "A recording downloaded from the server.");
        // A page that does not hold the comma fields hides the Status rows but still shows title
        // and description.
        page = "<html><body>Not a stats page</body></html>";
        assertInfo(trackInfo(2), "Harbour Sounds", null, "A recording downloaded from the server.");
        // With the server stopped the lookup fails, and the dialog still shows title and
        // description.
        server.stop(0);
        assertInfo(trackInfo(3), "Munroe Live", null, "The live stream of the server.");
    }

    @Test
    public void assetInfoReadsMetadataElseTitleAndDescriptionOnly() {
        // Maps any asset descriptor to the key "asset", so the metadata added below is found for
        // the asset-backed row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kim");
        // Bitrate comes in bits per second: 320000 / 1000 gives 320 kbps; the other counters read
        // 0 and the status Offline.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
        assertInfo(trackInfo(0), "Morning Tone\n\nDawn - Kim",
                "Offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\nBitrate: 320 kbps",
                "A short rising tone.");
        ShadowMediaMetadataRetriever.reset();
        assertInfo(trackInfo(0), "Morning Tone", null, "A short rising tone.");
        // A url that cannot be opened still yields a dialog with title and description.
        Audio449042_PlaylistManager.getCurrentPlaylist().itemAt(1).url = "missing.wav";
        assertInfo(trackInfo(1), "Evening Tone", null, "A short falling tone.");
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        // Holding the reply keeps the lookup running while the progress dialog is cancelled.
        gate = new CountDownLatch(1);
        pick(3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is kept here because cancelling must clear infoTask on the activity.
        InfoTask<?> task = activity.infoTask;
        progress.cancel();
        host.pump();
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // Once released, the task finishes, but no info dialog may follow: the cancelled progress
        // stays the latest dialog.
        gate.countDown();
        assertTrue(host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        host.pump();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing() || activity.showingTrackInfo);
    }

    @Test
    public void rotationKeepsProgressThenInfoDialogAndTexts() {
        gate = new CountDownLatch(1);
        pick(3, "Track info");
        // Recreating while the lookup is held: the new activity must own the progress dialog and
        // still receive the result.
        host.controller.recreate();
        activity = host.controller.get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing() && progress.getOwnerActivity() == activity);
        gate.countDown();
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != progress));
        assertInfo(ShadowDialog.getLatestDialog(), "Munroe Live\n\nSong & Dance", STATS, "The live stream of the server.");
        // A second recreate with the info dialog shown must bring it back with the same texts
        // under the new activity.
        host.controller.recreate();
        activity = host.controller.get();
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(activity, info.getOwnerActivity());
        assertInfo(info, "Munroe Live\n\nSong & Dance", STATS, "The live stream of the server.");
    }
}
