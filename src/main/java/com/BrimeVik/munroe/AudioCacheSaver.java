package com.BrimeVik.munroe;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
    private static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.munroe.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.AudioCacheSaver.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x41435331;
    /**
     * Serializes every cache file write of the process (saver and updater), so a file is always
     * replaced by one complete snapshot.
     */
    private static final Object FILE_LOCK = new Object();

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
        enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this, NOTIFICATION_ID);
        try {
            if (intent == null) {
                return;
            }
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                broadcast("ERROR", "", "No cache file name");
                return;
            }
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                broadcast("ERROR", fileName, "No cache registered as " + fileName);
                return;
            }
            if (destroyed) {
                broadcast("CANCELLED", fileName, null);
                return;
            }
            try {
                writeCacheFile(this, fileName, map);
            } catch (IOException | RuntimeException e) {
                broadcast("ERROR", fileName, String.valueOf(e.getMessage()));
                return;
            }
            broadcast("SAVED", fileName, null);
        } finally {
            leaveForeground(this);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Writes map into a temporary file of the app's files dir and renames it to fileName, so
     * readers never see a half written file.
     */
    static void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        synchronized (FILE_LOCK) {
            String tempName = fileName + ".tmp";
            File tempFile = context.getFileStreamPath(tempName);
            FileOutputStream fileOut = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            boolean written = false;
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut));
                map.write(out);
                out.flush();
                fileOut.getFD().sync();
                written = true;
            } finally {
                fileOut.close();
                if (!written) {
                    tempFile.delete();
                }
            }
            File target = context.getFileStreamPath(fileName);
            if (!tempFile.renameTo(target)) {
                target.delete();
                if (!tempFile.renameTo(target)) {
                    tempFile.delete();
                    throw new IOException("Unable to replace " + target);
                }
            }
        }
    }

    /**
     * On API 26 and later: creates the "audio_cache" channel if missing and puts the service in
     * the foreground, as a service started with startForegroundService must.
     */
    static void enterForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    /**
     * Undoes enterForeground, removing its notification.
     */
    static void leaveForeground(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            service.stopForeground(true);
        }
    }

    private void broadcast(String name, String fileName, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
