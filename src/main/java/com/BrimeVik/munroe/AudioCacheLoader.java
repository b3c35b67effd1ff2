package com.BrimeVik.munroe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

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
        // The same name is the key the map is registered under.
        String fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
        AudioCacheMap map;
        try {
            map = readCacheFile(this, fileName);
        } catch (FileNotFoundException e) {
            // A missing file gets its own action, apart from ERROR.
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "FILE_NOT_FOUND", intent, null);
            return;
        } catch (IOException | RuntimeException e) {
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "ERROR", intent, e.toString());
            return;
        }
        // Checked after the read, which is the long step, so a destroyed service registers
        // nothing.
        if (destroyed) {
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "CANCELLED", intent, null);
            return;
        }
        // Registered before LOADED is sent, so a receiver of LOADED finds the map.
        AudioCacheService.registerCache(fileName, map);
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "LOADED", intent, null);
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
        // try-with-resources closes the file even when read throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            AudioCacheMap map = new AudioCacheMap();
            map.read(in);
            return map;
        }
    }
}
