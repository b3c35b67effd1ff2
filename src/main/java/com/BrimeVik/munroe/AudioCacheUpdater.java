package com.BrimeVik.munroe;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: loads the cache named
 * by AUDIO_CACHE_FILENAME (its registered map, else its file, else a new map), marks KEY
 * downloaded at PATH, saves it and reports SAVED, CANCELLED or ERROR with the extras of the
 * request (AUTOPLAY and AUTOPLAY_INTENT among them). Started with startForegroundService, so it
 * runs in the foreground on API 26 and later.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.AudioCacheUpdater.broadcast.";

    /**
     * Set when the service is destroyed; an update not yet made ends as CANCELLED.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses its own notification id, apart from the saver's.
        AudioCacheSaver.startForeground(this, 0x41435532);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra("com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.BrimeVik.munroe.extra.KEY");
        try {
            // A registered map is the one in use, so the update goes into it rather than into a
            // copy read from the file.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(cacheFilename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCacheFile(this, cacheFilename);
                } catch (FileNotFoundException e) {
                    // No file yet: the update starts from an empty map.
                    map = new AudioCacheMap();
                }
            }
            // Checked after the load and before any change.
            if (destroyed) {
                AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "CANCELLED", intent, null);
                return;
            }
            // File first, then flag, then status, so a status listener of a registered map sees
            // the entry complete.
            map.setFilePath(key, intent.getStringExtra("com.BrimeVik.munroe.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.EntryStatus.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, cacheFilename, map);
        } catch (IOException | RuntimeException e) {
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "ERROR", intent, e.toString());
            return;
        }
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "SAVED", intent, null);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
