/*
 * Exercises setting a playlist track as ringtone, notification or alarm sound through the
 * activity's context menu, under Robolectric. Before each test, a fake MediaStore provider is
 * registered, storage is mounted and writable, and a local HTTP server on a free port serves fixed
 * bytes at /harbour.mp3. That URL is put on the playlist's third track. A pick is a menu item
 * whose group chooses the sound kind (1 ringtone, 2 notification, 3 alarm) and whose id chooses
 * the track. Permission flows are answered through dialogs and results fed back to the activity. A
 * started SetRingtoneService is checked by its extras or run via host.pump, then its broadcasts,
 * the written file, the MediaStore row and the default URI are compared.
 */
package com.BrimeVik.munroe;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Body served for /harbour.mp3; the downloaded notification file must equal these bytes.
     */
    private static final byte[] TUNE = "remote harbour tune".getBytes();
    private final Host host = new Host();
    /**
     * Every set or error broadcast from SetRingtoneService, in arrival order.
     */
    private final List<Intent> results = new ArrayList<>();
    private Media media;
    private HttpServer server;
    private String base;
    private Audio449042 activity;

    @Before
    public void setUp() throws IOException {
        // Registers Media under the MediaStore authority so resolver calls on MediaStore URIs
        // reach it.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path gets the server's 404, which
        // itemThatCannotBeFetchedSendsError relies on.
        server.createContext("/harbour.mp3", exchange -> {
            exchange.sendResponseHeaders(200, TUNE.length);
            exchange.getResponseBody().write(TUNE);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = host.start();
        // Set after start so the current playlist exists; the third track then downloads from the
        // local server.
        Audio449042_PlaylistManager.getCurrentPlaylist().itemAt(2).url = base + "harbour.mp3";
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once so the port is released.
        server.stop(0);
    }

    @Test
    public void writeSettingsDialogOpensSettingsAndResumesOnlyWhenGranted() {
        // Without the write-settings app-op, a notification pick on track 0 first asks for it.
        canWrite(false);
        select(2, 0);
        ShadowActivity.IntentForResult screen = confirm(R.string.write_settings_permission_request);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:com.BrimeVik.munroe", screen.intent.getDataString());
        assertEquals(50, screen.requestCode);
        canWrite(true);
        // Once the app-op is allowed, an OK result resumes the pending pick and starts the
        // service.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertStarted(RingtoneManager.TYPE_NOTIFICATION, 0);

        // Back without the permission: the request is dropped, a later return does not replay it.
        canWrite(false);
        select(3, 1);
        screen = confirm(R.string.write_settings_permission_request);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        canWrite(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // peek leaves the queue as it is; null shows neither result started anything.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void storagePermissionIsRequestedWithRationaleWhenDueAndGrantGoesOn() {
        // With storage denied, an alarm pick on track 1 requests it and starts nothing yet.
        shadowOf(host.app).denyPermissions(STORAGE);
        select(3, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // In these cases the request code equals the menu group: 3 here, 1 for the ringtone pick
        // below.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertNull(shadowOf(host.app).peekNextStartedService());
        grant();
        assertStarted(RingtoneManager.TYPE_ALARM, 1);

        // Once a rationale is due, the ringtone pick shows an explanation first, so the last
        // request is still the earlier one with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        confirm(R.string.file_save_permission_request);
        // Only OK on the rationale dialog sends the new request.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant();
        assertStarted(RingtoneManager.TYPE_RINGTONE, 0);
    }

    @Test
    public void servicePutsAssetOrDownloadInPlaceAndMakesItTheDefault() throws IOException {
        // Group 1 track 0 is an asset copied into Ringtones, group 2 track 2 is downloaded into
        // Notifications, and group 3 track 1 is an asset copied into Alarms.
        setSound(1, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.wav",
                asset("morning_tone.wav"), MediaStore.Audio.AudioColumns.IS_RINGTONE);
        setSound(2, 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "harbour.mp3", TUNE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        setSound(3, 1, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening_tone.wav",
                asset("evening_tone.wav"), MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void noStorageLiveStreamAndRingtoneWithoutRadioAreRefusedWithToast() {
        // Unmounted storage refuses the notification pick with a toast naming that sound kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 3 is refused as a live stream for an alarm.
        select(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Phone type NONE means no telephony, so a ringtone pick is refused with the Wi-Fi
        // message.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void itemThatCannotBeFetchedSendsError() {
        // A path the server does not serve, so the download gets a 404.
        Audio449042_PlaylistManager.getCurrentPlaylist().itemAt(2).url = base + "missing.mp3";
        select(2, 2);
        host.pump();
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
        // The failed download leaves no default notification sound and inserts no MediaStore row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    private void select(int group, int position) {
        // The constructor argument is the item id, used here as the track position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Checks the shown dialog's message, presses OK and returns the activity it started, if any. */
    private ShadowActivity.IntentForResult confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before reading the started activity; null comes back when
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The system's permission screen answers the activity's request with a grant. */
    private void grant() {
        // Answers the permission request's started activity with the platform's permission result
        // extras, which the activity receives as storage granted.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    private void canWrite(boolean allowed) {
        // The activity's write-settings check is expected to follow this app-op: MODE_ALLOWED
        // passes, MODE_ERRORED does not.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertStarted(int type, int position) {
        // Removes the intent it reads, so each call checks the next start.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Default -1 makes a missing type extra fail the match.
        assertEquals(type, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(Audio449042_PlaylistManager.getCurrentPlaylist().itemAt(position),
                intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM));
    }

    private void setSound(int group, int position, int type, String folder, String name, byte[] content, String flag)
            throws IOException {
        // Cleared so the count below covers only this pick.
        results.clear();
        select(group, position);
        // host.pump is expected to run the started service, which copies or downloads the track
        // and broadcasts.
        host.pump();
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        Uri uri = Uri.parse(results.get(0).getStringExtra(SetRingtoneService.EXTRA_URI));
        // The broadcast URI must also be the system default for that sound kind.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // Media ids start at 1, so the row index is id minus 1: the first insert gets id 1 and
        // sits at index 0.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(name, row.getAsString(DISPLAY_NAME));
        // The service must store the folder with a trailing slash, as in Ringtones/.
        assertEquals(folder + "/", row.getAsString(RELATIVE_PATH));
        // IS_PENDING must read 0, so the row is no longer marked as being written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(row.getAsBoolean(flag));
    }

    private byte[] asset(String name) throws IOException {
        // Reads the bundled asset whole, to compare with the copied file.
        return host.app.getAssets().open(name).readAllBytes();
    }

    /** The system's MediaStore, which Robolectric lacks: rows by id, files in the public folders. */
    public static class Media extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its index plus 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            for (int i = 0; i < rows.size(); i++) {
                // The selection text is ignored: args must hold the display name, then the
                // relative path, and each matching row's id is returned.
                if (rows.get(i).getAsString(DISPLAY_NAME).equals(args[0])
                        && rows.get(i).getAsString(RELATIVE_PATH).equals(args[1])) {
                    cursor.addRow(new Object[] {i + 1});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The new id equals the list size after adding, e.g. 1 for the first row.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the values into the row the URI's id names; an unknown id throws
            // IndexOutOfBoundsException.
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing and reports zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file sits at the row's relative path under public storage, e.g. Ringtones/ plus
            // the display name.
            File folder = Environment.getExternalStoragePublicDirectory(row(uri).getAsString(RELATIVE_PATH));
            // Creates the folder first so an open for writing can create the file.
            folder.mkdirs();
            // parseMode turns a mode string into flags; "w" means write-only, create and truncate.
            return ParcelFileDescriptor.open(new File(folder, row(uri).getAsString(DISPLAY_NAME)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        private ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }
    }
}
