package com.BrimeVik.munroe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: loads the cache named
 * by AUDIO_CACHE_FILENAME (its registered map, else its file, else a new map), marks KEY
 * downloaded at PATH, saves it and reports SAVED (passing AUTOPLAY and AUTOPLAY_INTENT on),
 * CANCELLED or ERROR. Started with startForegroundService, so it runs in the foreground on API 26
 * and later.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.BrimeVik.munroe.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.BrimeVik.munroe.extra.KEY";
    private static final String EXTRA_PATH = "com.BrimeVik.munroe.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.BrimeVik.munroe.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.BrimeVik.munroe.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.munroe.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0x41435532;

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
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        try {
            if (intent == null) {
                return;
            }
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            String action = intent.getAction();
            if (action != null && !ACTION_SET_DOWNLOADED.equals(action)) {
                broadcast("ERROR", intent, "Unknown action " + action);
                return;
            }
            if (cacheFilename == null || cacheFilename.length() == 0 || key == null || key.length() == 0
                    || path == null || path.length() == 0) {
                broadcast("ERROR", intent, "Missing cache file name, key or path");
                return;
            }
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(cacheFilename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readCacheFile(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap();
                    }
                }
                if (destroyed) {
                    broadcast("CANCELLED", intent, null);
                    return;
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.EntryStatus.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, cacheFilename, map);
            } catch (IOException | RuntimeException e) {
                broadcast("ERROR", intent, String.valueOf(e.getMessage()));
                return;
            }
            broadcast("SAVED", intent, null);
        } finally {
            AudioCacheSaver.leaveForeground(this);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        intent.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
        if (request.hasExtra(EXTRA_AUTOPLAY)) {
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
