package com.BrimeVik.munroe;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the FILENAME extra to that file in the
 * app's files dir, and reports SAVED, CANCELLED or ERROR. Started with startForegroundService, so
 * it runs in the foreground on API 26 and later.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.BrimeVik.munroe.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.AudioCacheSaver.broadcast.";

    /**
     * Set when the service is destroyed; a save not yet written ends as CANCELLED.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground must follow startForegroundService soon, so it runs in onCreate, before
        // the first intent is handled.
        startForeground(this, 0x41435331);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Checked only before writing. A write under way runs to its end.
        if (destroyed) {
            broadcast(this, BROADCAST_PREFIX + "CANCELLED", intent, null);
            return;
        }
        try {
            writeCacheFile(this, fileName, AudioCacheService.getRegisteredCache(fileName));
        } catch (IOException e) {
            broadcast(this, BROADCAST_PREFIX + "ERROR", intent, e.toString());
            return;
        }
        broadcast(this, BROADCAST_PREFIX + "SAVED", intent, null);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Writes map into a temporary file of the app's files dir and renames it to fileName, so
     * readers never see a half written file. Synchronized, as the saver and the updater both
     * write cache files.
     */
    static synchronized void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The temp file sits in the same folder as the target, so renameTo stays within one file
        // system.
        File tempFile = context.getFileStreamPath(fileName + ".tmp");
        // The stream is closed, and so flushed, before the rename, so the renamed file is
        // complete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
            map.write(out);
        }
        // renameTo returns false rather than throwing. It is turned into an IOException so the
        // caller reports ERROR, and the temp file stays.
        if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to replace " + fileName);
        }
    }

    /**
     * On API 26 and later puts the service in the foreground, as a service started with
     * startForegroundService must, on the "audio_cache" channel AudioCacheService made. The
     * notification goes when the service stops.
     */
    static void startForeground(Service service, int notificationId) {
        // Below API 26 the service runs in the background without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    /**
     * Sends the local broadcast action with the extras of request, and errorMessage as
     * ERROR_MESSAGE when not null.
     */
    static void broadcast(Context context, String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, go back so a receiver knows which request
        // this answers.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.BrimeVik.munroe.extra.ERROR_MESSAGE", errorMessage);
        }
        // A local broadcast reaches only this app's receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
