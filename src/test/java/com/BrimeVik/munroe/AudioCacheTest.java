/*
 * Runs AudioCacheService end to end under Robolectric against a local HttpServer. Each test writes
 * cache files with AudioCacheSaver, or opens the screen or delivers intents through Host, then
 * waits with Host.await for a condition. It then checks the service's entries, the file read back
 * with AudioCacheLoader, the files in the public Music directory, the download notification and
 * the local broadcasts gathered in heard. setUp gives every test a new Host, server and receiver,
 * and tearDown stops the server and its threads.
 */
package com.BrimeVik.munroe;

import static com.BrimeVik.munroe.CacheItem.EntryStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The audio cache service, the loader, saver, updater and downloader it starts, and the screen's cache menu groups. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes action names and X prefixes extra keys; CACHE is the file the service ends up
     * using (currentFilename), and OLD is a file whose entries are merged into it before it is
     * deleted.
     */
    private static final String P = "com.BrimeVik.munroe.", X = P + "extra.", CACHE = "audio_cache.dat", OLD = "Audio449042_cache.dat";
    /**
     * Every broadcast heard, in arrival order; got picks the last one of an action, and tests
     * clear the list so that broadcasts from the screen's start are not matched.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();
    /**
     * The cached pool serves each exchange on its own thread, so the slow response never blocks
     * another request; shutdownNow interrupts a handler that is sleeping.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService svc;
    /**
     * The download notification as it stood on the latest PROGRESS broadcast, or null if none
     * came.
     */
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        // Marks external storage mounted, since the downloaded and pre-made audio files live in
        // the public Music directory (see dir).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // /a.mp3: 50000 bytes of audio; /page.mp3: an HTML page; /slow.mp3: 1 MB at 20 KB/s.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean slow = path.contains("slow");
            ex.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // The declared length matches the loop: 50 writes of 1000 bytes give 50000, and 1000
            // writes give 1000000; at 50 ms a write the slow file takes about 50 s, long enough to
            // cancel it midway.
            ex.sendResponseHeaders(200, slow ? 1000000 : 50000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 1000 : 50); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        // The same service instance that Host bound, so the screen and the test see the same cache
        // state.
        svc = host.service(AudioCacheService.class);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        for (String a : ("AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED "
                + "AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.LOADED AudioCacheLoader.broadcast.ERROR "
                + "AudioCacheLoader.broadcast.FILE_NOT_FOUND FileDownloader.broadcast.PROGRESS").split(" ")) {
            // Each action is a suffix after P; the default category is added so that broadcasts
            // carrying it still match the filter.
            filter.addAction(P + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // After the service's receivers: a PROGRESS finds the notification it updated.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Reads the notification posted under the download notification id at the
                    // moment of this broadcast.
                    progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Zero delay: exchanges still running are not waited for.
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void screenStartLoadsMergesAndSyncsCache() throws IOException {
        String[] urls = host.app.getResources().getStringArray(R.array.Audio449042_track_files);
        String merged = base + "m.mp3";
        assertTrue(new File(dir(), "live.mp3").createNewFile());
        // entry returns the map it was given, so the next line writes both URLs into CACHE:
        // urls[2] pinned with gone.mp3, which never exists, and urls[3] unpinned with live.mp3,
        // which was just created.
        AudioCacheMap map = entry(new AudioCacheMap(), urls[2], "gone.mp3", true, DOWNLOADED);
        AudioCacheSaver.writeCacheFile(host.app, CACHE, entry(map, urls[3], "live.mp3", false, DOWNLOADED));
        // OLD holds one READY entry for a URL that is on no playlist, so its presence in the
        // service can only come from the merge.
        AudioCacheSaver.writeCacheFile(host.app, OLD, entry(new AudioCacheMap(), merged, "m.mp3", false, READY));
        host.start();
        // Waits until the merged entry is in the service and OLD has been deleted from the app's
        // files.
        assertTrue(host.await(() -> svc.hasEntry(merged) && !host.app.getFileStreamPath(OLD).exists()));
        assertEquals(CACHE, svc.currentFilename);
        assertTrue(svc.hasEntry(urls[2]));
        // After the merge, the service records OLD as a file not found.
        assertTrue(AudioCacheService.isNotFound(host.app, OLD));
        // A new start syncs with the loaded entries: pinned without file, downloaded with file.
        host.controller.stop().start();
        // The sync follows the files on disk: urls[2] loses its pin and urls[3] gains one.
        assertTrue(host.await(() -> !svc.getCacheItem(urls[2]).pinned && svc.getCacheItem(urls[3]).pinned));
    }

    @Test
    public void downloadIntentFetchesPinsAutoplaysAndSaves() {
        host.start();
        String url = base + "a.mp3";
        // The service is expected to start this activity when the download finishes;
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context outside an
        // activity.
        PendingIntent play = PendingIntent.getActivity(host.app, 0,
                new Intent("autoplay").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        host.deliver(cmd("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // saved returns null until the file can be read, so the wait polls it until the entry
        // shows as pinned.
        assertTrue(host.await(() -> saved(CACHE) != null && saved(CACHE).getItem(url).pinned));
        assertEquals(DOWNLOADED, saved(CACHE).getStatus(url));
        assertEquals(DOWNLOADED, svc.getCacheItem(url).status);
        File file = new File(svc.getFilePath(url));
        assertEquals(dir(), file.getParentFile());
        assertEquals(50000, file.length());
        // The progress maximum is the response's declared length of 50000.
        assertEquals(50000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("autoplay", shadowOf(host.app).getNextStartedActivity().getAction());
        assertNotNull(got("AudioCache.broadcast.DOWNLOADED"));
        // Asked again, the file already there is not fetched.
        assertTrue(svc.startDownload(url));
        // Runs the queued work so the ALREADY_IN_CACHE broadcast, the READY status and the
        // foreground stop can be checked.
        host.pump();
        assertEquals(url, got("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(READY, svc.getCacheItem(url).status);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlAndNeedsNetwork() {
        host.start();
        // Drops the broadcasts from the screen's start so that got sees only this download's.
        heard.clear();
        String page = base + "page.mp3";
        assertTrue(svc.startDownload(page));
        assertTrue(host.await(() -> svc.getCacheItem(page).status == ERROR));
        // The server sends text/html for any path containing "page"; the service turns that into
        // ERROR, names the type in ERROR_MESSAGE and the URL in FILE, and keeps no file.
        assertTrue(got("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, got("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE"));
        assertFalse(new File(svc.getFilePath(page)).exists());
        // With no active network, startDownload returns false and creates no entry.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(svc.startDownload(base + "a.mp3"));
        assertFalse(svc.hasEntry(base + "a.mp3"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesFileAndResetsEntry() throws IOException {
        String url = base + "d.mp3";
        File file = new File(dir(), "d.mp3");
        assertTrue(file.createNewFile());
        AudioCacheSaver.writeCacheFile(host.app, CACHE, entry(new AudioCacheMap(), url, "d.mp3", true, DOWNLOADED));
        host.start();
        assertTrue(host.await(() -> svc.hasEntry(url)));
        // The DELETED broadcast carries the removed path in TO_PATH; the entry itself remains,
        // unpinned and READY.
        host.deliver(cmd("DELETE", url));
        assertTrue(host.await(() -> got("AudioCache.broadcast.DELETED") != null));
        assertEquals(file.getPath(), got("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(svc.getCacheItem(url).pinned);
        assertEquals(READY, svc.getCacheItem(url).status);
        // The service is destroyed before a second delete completes.
        assertTrue(file.createNewFile());
        // Pins the entry again so the second DELETE has a pinned entry to reset.
        svc.setItemFlag(url, true);
        heard.clear();
        host.deliver(cmd("DELETE", url));
        // onDestroy runs before any pumping, so the delete still has to finish and broadcast after
        // the service is torn down.
        svc.onDestroy();
        assertTrue(host.await(() -> got("AudioCache.broadcast.DELETED") != null));
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() {
        host.start();
        // The three setters create the entries for 1.mp3 and 2.mp3 on the fly; the comparison goes
        // through toString, so both maps must print the same way.
        svc.setItemStatus(base + "1.mp3", PAUSED);
        svc.setItemProgress(base + "1.mp3", 1234);
        svc.setItemFlag(base + "2.mp3", true);
        AudioCacheMap before = svc.cache;
        host.deliver(cmd("SAVE_CACHE", null));
        assertTrue(host.await(() -> saved(CACHE) != null));
        assertEquals(before.toString(), saved(CACHE).toString());
        host.deliver(cmd("LOAD_CACHE", null));
        assertTrue(host.await(() -> got("AudioCache.broadcast.LOADED") != null));
        // LOAD_CACHE swaps in a new map object whose contents print the same as the saved one.
        assertNotSame(before, svc.cache);
        assertEquals(before.toString(), svc.cache.toString());
    }

    @Test
    public void updaterRecordsDownloadOfAnotherCacheFile() {
        host.start();
        String url = base + "u.mp3";
        // An intent for FileDownloader naming another cache file, handed straight to it by
        // Host.deliver; the download is recorded in other.dat only.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TO_PATH", new File(dir(), "u.mp3").getPath()).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        assertTrue(host.await(() -> saved("other.dat") != null));
        AudioCacheMap other = saved("other.dat");
        assertTrue(other.getItem(url).pinned);
        assertEquals(DOWNLOADED, other.getStatus(url));
        assertEquals(new File(dir(), "u.mp3").getPath(), other.getFilePath(url));
        // The service's own map gets no entry, yet the DOWNLOADED broadcast still carries the URL.
        assertFalse(svc.hasEntry(url));
        assertEquals(url, got("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void loadErrorsAreReported() throws IOException {
        // Unreadable content, so loading CACHE fails on the screen's start.
        try (OutputStream out = host.app.openFileOutput(CACHE, 0)) {
            out.write("not a cache".getBytes());
        }
        host.start();
        // Starting the screen pumps, so the loader's ERROR and the service's ERROR have both been
        // heard by now.
        assertNotNull(got("AudioCacheLoader.broadcast.ERROR"));
        assertNotNull(got("AudioCache.broadcast.ERROR"));
        // The merge file is missing: remembered, not reported.
        assertTrue(AudioCacheService.isNotFound(host.app, OLD));
        // With CACHE gone, the next LOAD_CACHE reports FILE_NOT_FOUND with the filename, followed
        // by an ERROR.
        assertTrue(host.app.getFileStreamPath(CACHE).delete());
        heard.clear();
        host.deliver(cmd("LOAD_CACHE", null));
        assertTrue(host.await(() -> got("AudioCache.broadcast.ERROR") != null));
        assertEquals(CACHE, got("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void contextMenuGroupsActOnTheItemAtThatPosition() {
        Audio449042 activity = host.start();
        // Points playlist item 2 at the slow file so that the download is still running when it is
        // cancelled.
        AudioItem item = Audio449042_PlaylistManager.getCurrentPlaylist().itemAt(2);
        item.url = base + "slow.mp3";
        assertTrue(activity.onContextItemSelected(menu(12)));
        assertTrue(host.await(() -> svc.getCacheItem(item.url).status == DOWNLOADING));
        // After the cancel, neither the file nor its ".part" companion is left behind.
        assertTrue(activity.onContextItemSelected(menu(13)));
        assertTrue(host.await(() -> svc.getCacheItem(item.url).status == CANCELLED));
        assertFalse(new File(svc.getFilePath(item.url)).exists());
        assertFalse(new File(svc.getFilePath(item.url) + ".part").exists());
        item.url = base + "a.mp3";
        // This group makes AudioService play the item and leaves its cache entry pinned.
        assertTrue(activity.onContextItemSelected(menu(11)));
        AudioService player = host.service(AudioService.class);
        assertTrue(host.await(() -> player.getCurrentItem() != null && item.url.equals(player.getCurrentItem().url)));
        assertTrue(svc.getCacheItem(item.url).pinned);
        svc.setItemProgress(item.url, 900);
        // This group resets the saved progress of 900 to 0 and keeps the file; group 19 then
        // deletes it.
        assertTrue(activity.onContextItemSelected(menu(18)));
        assertEquals(0, svc.getCacheItem(item.url).progress);
        File file = new File(svc.getFilePath(item.url));
        assertTrue(file.exists());
        assertTrue(activity.onContextItemSelected(menu(19)));
        assertTrue(host.await(() -> !file.exists()));
    }

    /**
     * The screen receives only the item id, 2, and the group id; the test's checks show each group
     * acting on playlist item 2.
     */
    private static MenuItem menu(int group) {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        return item;
    }

    /**
     * Sets the path, the pinned flag (setDownloaded) and the status of one URL, and returns the
     * same map so that calls can be chained.
     */
    private static AudioCacheMap entry(AudioCacheMap map, String url, String file, boolean pinned, CacheItem.EntryStatus status) {
        map.setFilePath(url, file);
        map.setDownloaded(url, pinned);
        map.setStatus(url, status);
        return map;
    }

    /**
     * Creates the public Music directory if it is missing; the service's download paths are
     * checked against it.
     */
    private static File dir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir;
    }

    /**
     * An explicit intent for the service; FROM_URI is null for SAVE_CACHE and LOAD_CACHE, which
     * name no URL.
     */
    private Intent cmd(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    /**
     * The last matching broadcast in heard, or null when there is none.
     */
    private Intent got(String action) {
        Intent last = null;
        for (Intent intent : heard) {
            last = (P + action).equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    /**
     * Null when the file cannot be read, whether it is missing, half written or invalid, so await
     * can poll until it appears.
     */
    private AudioCacheMap saved(String name) {
        try {
            return AudioCacheLoader.readCacheFile(host.app, name);
        } catch (IOException e) {
            return null;
        }
    }
}
