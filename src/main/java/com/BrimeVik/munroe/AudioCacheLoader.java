package com.BrimeVik.munroe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra from the app's files dir, registers the map
 * with AudioCacheService.registerCache under that name and reports LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR. MERGE_AND_DELETE is passed back, so AudioCacheService knows to merge the
 * map into its own and delete the file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.BrimeVik.munroe.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.BrimeVik.munroe.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.munroe.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.AudioCacheLoader.broadcast.";

    /**
     * Set when the service is destroyed while a load runs; the load then ends as CANCELLED
     * instead of registering its map.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", "", mergeAndDelete, "No cache file name");
            return;
        }
        AudioCacheMap map;
        try {
            map = readCacheFile(this, fileName);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", fileName, mergeAndDelete, null);
            return;
        } catch (IOException | RuntimeException e) {
            broadcast("ERROR", fileName, mergeAndDelete, String.valueOf(e.getMessage()));
            return;
        }
        if (destroyed) {
            broadcast("CANCELLED", fileName, mergeAndDelete, null);
            return;
        }
        AudioCacheService.registerCache(fileName, map);
        broadcast("LOADED", fileName, mergeAndDelete, null);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Reads a map written by AudioCacheSaver.writeCacheFile from the app's files dir. A missing
     * file throws FileNotFoundException.
     */
    static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    private void broadcast(String name, String fileName, boolean mergeAndDelete, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
