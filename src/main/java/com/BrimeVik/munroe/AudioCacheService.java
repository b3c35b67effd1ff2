/*
 * Keeps one in-memory audio cache map for the current cache file and hands saving, loading,
 * downloading and cross-file updates to the AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater services. It learns their results from local broadcasts and relays them as its
 * own AudioCache broadcasts. The receivers share the fields currentFilename, savingFilename,
 * loadingFilename, pendingLoadFilename, pendingUrls and activeDownloads, and the static cacheMaps
 * registry shares maps by file name. A load of a file that is being saved waits until the saver
 * reports back. Each download raises activeDownloads and keeps the service in the foreground; when
 * the count falls back to zero, the cache is saved if it changed and the notification is removed.
 */
package com.BrimeVik.munroe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached through start intents handled in onStartCommand, and through the ServiceBinder that
 * onBind wraps around this instance, so bound clients can call the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so all of
     * them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates and download()
     * change one shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file the in-memory map belongs to. It is stamped into download intents as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares against it to decide whether a
     * broadcast belongs to this cache.
     */
    String currentFilename = "";
    /**
     * File a save is in flight for. saveFile refuses a second save of the same name while it is
     * set, and loadFile defers a load of that name. The saver receiver clears it on any result.
     */
    private String savingFilename;
    /**
     * File a load is in flight for. Loader CANCELLED, FILE_NOT_FOUND and ERROR results are acted
     * on only for this name.
     */
    private String loadingFilename;
    /**
     * Load put off because its file was being saved. The saver receiver runs it once that save
     * ends in any way.
     */
    private String pendingLoadFilename = "";
    /**
     * Count of downloads begun through download(), and of those started elsewhere that it follows.
     * The service stays in the foreground until finishDownload brings this back to zero.
     */
    private int activeDownloads;

    /**
     * URLs whose downloads are counted in activeDownloads. It is set back to null whenever it
     * empties, which is why isPending checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * Set only when the saver reports SAVED. A cancelled or failed save leaves hasChangedSinceSave
     * true.
     */
    private long lastSaveTime;
    /**
     * Raised by item status changes and completed loads. For example, activity at 1000 ms after a
     * save at 900 ms makes saveIfChanged write the file.
     */
    private long lastActivityTime;
    /**
     * Outside status callback. itemListener calls it after broadcasting, but only when it is not
     * null.
     */
    private AudioCacheApi.StatusCallback listener;
    /**
     * Attached to every map this service creates or adopts, so deletes done inside a map turn into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in order, so deleteListener above is already set when it is passed
     * here. setCurrentFile and mergeAndDelete swap this map out, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Static, so it is shared with the static callers of registerCache and getRegisteredCache. It
     * is created on first registration. A ConcurrentHashMap rejects null values, which is why
     * registerCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Marks activity so that the next saveIfChanged writes the file, then broadcasts
     * STATUS_CHANGE, then notifies the outside listener.
     */
    private AudioCacheApi.StatusCallback itemListener = new AudioCacheApi.StatusCallback() {
        @Override
        public final void onStatusChanged(String url, CacheItem.EntryStatus entryStatus) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(url, entryStatus);
            if (listener != null) {
                listener.onStatusChanged(url, entryStatus);
            }
        }
    };

    /**
     * Results for names other than savingFilename come from superseded saves and are ignored.
     * Every handled result clears savingFilename before running the deferred load. loadFile would
     * defer again while the name still matched, and the following reset would then drop that load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.BrimeVik.munroe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        // Cleared here as well, because loadFile leaves it alone when it ignores
                        // the request, for example when that file is already loading.
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.BrimeVik.munroe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.BrimeVik.munroe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results carrying MERGE_AND_DELETE come from loading another cache file into the current one.
     * Plain results update the current file or free the loading slot.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.BrimeVik.munroe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.BrimeVik.munroe.extra.MERGE_AND_DELETE", false)) {
                        // When the merge fails, nothing is broadcast and loadingFilename stays as
                        // it was.
                        if (mergeAndDelete(fileName)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // loadingFilename is still set at this point. If no map is registered and
                        // setCurrentFile calls loadFile, that call sees the same name loading and
                        // does not start it again, unless the file is being saved.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    } else if (fileName.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.BrimeVik.munroe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.BrimeVik.munroe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                if (intent.getBooleanExtra("com.BrimeVik.munroe.extra.MERGE_AND_DELETE", false)) {
                    // Records the name in preferences so that isNotFound reports it. A null name
                    // is ignored by markNotFound.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.BrimeVik.munroe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
                // Errors while merging are not reported, because they do not concern the current
                // load.
                if (!intent.getBooleanExtra("com.BrimeVik.munroe.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which startCacheUpdater sends when a download
     * belongs to another cache file. Only keys still pending lower the download count, so a
     * download already counted down by FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.BrimeVik.munroe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.BrimeVik.munroe.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.BrimeVik.munroe.extra.PATH");
                    if (intent.getBooleanExtra("com.BrimeVik.munroe.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.BrimeVik.munroe.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent throws, and that exception is
                                // swallowed, so playback is simply skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped so that extra results cannot drive the count below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.BrimeVik.munroe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.BrimeVik.munroe.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.BrimeVik.munroe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.BrimeVik.munroe.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * isCurrentCache is computed once per broadcast from the cache name stamped in the intent.
     * Broadcasts for other cache files are still handled when the current map has an entry for the
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.BrimeVik.munroe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasEntry(url))) {
                    String path = intent.getStringExtra("com.BrimeVik.munroe.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.EntryStatus.DOWNLOADING);
                    // Downloads started elsewhere also become pending here and are counted, so
                    // their end is counted down.
                    if (!isPending(url)) {
                        activeDownloads++;
                    }
                    addPendingUrl(url);
                    // Relayed under this service's own action, so listeners need only the
                    // AudioCache broadcasts.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.BrimeVik.munroe.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.BrimeVik.munroe.extra.FROM_URI", url);
                    broadcast.putExtra("com.BrimeVik.munroe.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.BrimeVik.munroe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cache.hasEntry(url)) {
                        String path = intent.getStringExtra("com.BrimeVik.munroe.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.EntryStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.BrimeVik.munroe.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.BrimeVik.munroe.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePendingUrl, because isPending is false after the
                        // removal. For the current cache the count is lowered even if the URL was
                        // not pending, and finishDownload clamps it at zero.
                        boolean wasPending = isCurrentCache || isPending(url);
                        removePendingUrl(url);
                        broadcastDownloaded(url, path);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    if (!isCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        String path = intent.getStringExtra("com.BrimeVik.munroe.extra.TO_PATH");
                        // Runs even when the current map also had the entry. A null or empty cache
                        // name makes startCacheUpdater return without doing anything.
                        startCacheUpdater(cacheFilename, url, path, intent);
                    }
                }
            } else if ("com.BrimeVik.munroe.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasEntry(url))) {
                    long progressBytes = intent.getLongExtra("com.BrimeVik.munroe.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.BrimeVik.munroe.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.BrimeVik.munroe.extra.TO_PATH");
                    // fileNameFromPath turns a path such as "/a/b/song.mp3" into "song.mp3" for
                    // the notification text.
                    String name = path != null ? fileNameFromPath(path) : "";
                    Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // content of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.BrimeVik.munroe.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasEntry(url))) {
                    cache.setStatus(url, CacheItem.EntryStatus.CANCELLED);
                    // Counted down under the same rule as DOWNLOADED: for the current cache
                    // always, otherwise only when the URL was pending.
                    if (isCurrentCache || isPending(url)) {
                        removePendingUrl(url);
                        finishDownload();
                    }
                }
            } else if ("com.BrimeVik.munroe.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasEntry(url))) {
                    cache.setStatus(url, CacheItem.EntryStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.BrimeVik.munroe.extra.ERROR_MESSAGE");
                    // When a message is present it is relayed with the URL as FILE; otherwise the
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.BrimeVik.munroe.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.BrimeVik.munroe.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.BrimeVik.munroe.extra.FILE", url);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(url)) {
                        removePendingUrl(url);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * The status travels as the enum constant's name string.
     */
    private void broadcastStatusChange(String url, CacheItem.EntryStatus entryStatus) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.STATUS", entryStatus.name());
        intent.putExtra("com.BrimeVik.munroe.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.BrimeVik.munroe.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE. It is used where only the save or load in flight
     * failed, not a single item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", url);
        intent.putExtra("com.BrimeVik.munroe.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current cache and for results relayed from the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", url);
        intent.putExtra("com.BrimeVik.munroe.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.munroe.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty name is ignored, and a null map removes the name's entry. The first call
     * creates the map.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * fileName must not be null, because its length is read directly. An empty name returns false.
     * The preference key is "notfound_" followed by the name, for example "notfound_cache1".
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * apply writes the preferences asynchronously, but SharedPreferences updates its in-memory
     * values at once, so a later isNotFound in the same process already sees true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so activity stamped at the same millisecond as the save counts as
     * unchanged.
     */
    private boolean hasChangedSinceSave() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFilename. saveFile skips an empty name, so nothing is written before a
     * current file is set.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveFile(this.currentFilename, this.cache);
        }
    }

    /**
     * Saves without the change check, and under any given name. Through saveFile, that name is
     * also registered for the current map.
     */
    final void saveCache(String fileName) {
        saveFile(fileName, this.cache);
    }

    private void saveFile(String fileName, AudioCacheMap audioCacheMap) {
        // A save of a different name replaces savingFilename. Results of the earlier save then no
        // longer match and are ignored by the saver receiver.
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so getRegisteredCache(fileName) returns this map
            // while the save runs.
            AudioCacheService.registerCache(fileName, audioCacheMap);
            intent.putExtra("com.BrimeVik.munroe.extra.FILENAME", fileName);
            this.savingFilename = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String fileName) {
        // A repeat request for the file already loading does nothing, and a load of the file being
        // saved waits for the save. A successful start also clears a pending load for the same file.
        if (fileName != null && fileName.equals(this.savingFilename)) {
            this.pendingLoadFilename = fileName;
            return;
        }
        // An empty name is rejected. A load of a different file replaces loadingFilename, so later
        // CANCELLED, FILE_NOT_FOUND or ERROR results for the earlier file are ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.BrimeVik.munroe.extra.FILENAME", fileName);
            this.loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any registration.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    // Merges a loaded cache file into the current cache, then deletes that file.
    private boolean mergeAndDelete(String fileName) {
        // A name equal to currentFilename is rejected, since the steps below would delete the
        // current file. Also returns false when no map is registered for the name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFilename)) {
            AudioCacheMap loadedCache = AudioCacheService.getRegisteredCache(fileName);
            if (loadedCache != null) {
                loadedCache.deleteListener = this.deleteListener;
                loadedCache.statusListener = this.itemListener;
                if (loadedCache != this.cache && this.cache != null) {
                    // The current map's entries are merged into the loaded map, and the loaded map
                    // then becomes the current one.
                    loadedCache.mergeFrom(this.cache);
                }
                this.cache = loadedCache;
                // The adopted map is registered under the current name, and its old name is
                // removed below, so the registry holds it only under currentFilename.
                AudioCacheService.registerCache(this.currentFilename, this.cache);
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs asynchronously and its result is ignored.
                File fileStreamPath = getFileStreamPath(fileName);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Marks the merged file as not found, so isNotFound reports it from now on.
                markNotFound(this, fileName);
                if (cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no registered map, it starts an empty map and a load of the file. The merge flag is
     * then ignored, and earlier in-memory entries are not carried over. With a registered map, the
     * map gets this service's listeners and optionally receives the current entries.
     * currentFilename changes last in both cases.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap registeredCache = AudioCacheService.getRegisteredCache(fileName);
        if (registeredCache == null) {
            this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.itemListener;
            AudioCacheService.registerCache(fileName, this.cache);
            loadFile(fileName);
        } else {
            registeredCache.deleteListener = this.deleteListener;
            registeredCache.statusListener = this.itemListener;
            if (merge && this.cache != null && registeredCache != this.cache) {
                registeredCache.mergeFrom(this.cache);
            }
            this.cache = registeredCache;
        }
        this.currentFilename = fileName;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates. The builder keeps the last
            // text and progress set on it, so download() resets the text before building.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    // Asks the updater to record a finished download in a cache file other than the current one.
    private void startCacheUpdater(String cacheFilename, String key, String path, Intent source) {
        // If the cache name, key or path is null or empty, nothing is started.
        if (cacheFilename != null) {
            if (cacheFilename.isEmpty()) {
                return;
            }
            if (key != null) {
                if (key.isEmpty()) {
                    return;
                }
                if (path != null) {
                    if (path.isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent("com.BrimeVik.munroe.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        // The source extras are copied first, so the three values put afterwards
                        // replace any that share their keys.
                        intent.putExtras(source.getExtras());
                    }
                    intent.putExtra("com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    intent.putExtra("com.BrimeVik.munroe.extra.KEY", key);
                    intent.putExtra("com.BrimeVik.munroe.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * The backslash is tried only when the path has no slash. For example, "C:\x\y.ogg" gives
     * "y.ogg", a name without a separator comes back whole, and "a/b/" gives "".
     */
    private static String fileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients reach the same cache state as start
        // intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The low-importance channel keeps the
        // download notification quiet and hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map, so this only replaces a null or
        // EMPTY_CACHE value before the status listener is attached.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(this.deleteListener);
        }
        this.cache.statusListener = this.itemListener;
        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance would not register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.BrimeVik.munroe.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.BrimeVik.munroe.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.BrimeVik.munroe.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.BrimeVik.munroe.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.BrimeVik.munroe.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.BrimeVik.munroe.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.BrimeVik.munroe.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.BrimeVik.munroe.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // A fresh receiver cannot match an older save, so the saving slot starts empty.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.BrimeVik.munroe.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.BrimeVik.munroe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.BrimeVik.munroe.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.BrimeVik.munroe.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.BrimeVik.munroe.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.BrimeVik.munroe.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.BrimeVik.munroe.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Starts the service and runs onCreate without doing anything else.
        if (action.equals("com.BrimeVik.munroe.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        String fileName;
        if (action.equals("com.BrimeVik.munroe.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
            // An empty or missing name falls back to currentFilename. With ONLY_IF_CHANGED, the
            // save happens only when activity is newer than the last save.
            if ((fileName == null || fileName.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                fileName = this.currentFilename;
            }
            if (!intent.getBooleanExtra("com.BrimeVik.munroe.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.BrimeVik.munroe.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.BrimeVik.munroe.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                fileName = this.currentFilename;
            }
            loadFile(fileName);
        } else if (!action.equals("com.BrimeVik.munroe.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.BrimeVik.munroe.AudioCache.action.DOWNLOAD")) {
                // Missing boolean extras default to false, and a missing autoplay intent is passed
                // on as null.
                download(intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI"), intent.getBooleanExtra("com.BrimeVik.munroe.extra.OVERWRITE", false), intent.getBooleanExtra("com.BrimeVik.munroe.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.BrimeVik.munroe.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.BrimeVik.munroe.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.BrimeVik.munroe.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result runs against state that is being
        // torn down. The saver result of the final saveIfChanged therefore arrives after this
        // receiver is gone.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached so that the map, which may stay in cacheMaps, no longer calls
        // into this service. After this, the getters return their fallbacks.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Does nothing after onDestroy has cleared the cache.
     */
    public final void setItemStatus(String url, CacheItem.EntryStatus entryStatus) {
        if (this.cache != null) {
            this.cache.setStatus(url, entryStatus);
        }
    }

    public final void setItemFlag(String url, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(url, downloaded);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(url, progress);
        }
    }

    /**
     * Requires a cached entry and an available network. It returns true both when an asynchronous
     * delete starts and when the entry is reset at once. It also returns true when the stored path
     * is empty, without changing anything.
     */
    public final boolean deleteCache(String url) {
        if (this.cache != null && url != null && url.length() > 0 && NetworkCheck.isAvailable() && this.cache.containsFile(url)) {
            final String filePath = this.cache.getFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                // Runs when the async delete completes, and so reads the cache
                                // field at that time, not when the delete was requested; after
                                // onDestroy it is null.
                                if (cache != null) {
                                    cache.setDownloaded(url, false);
                                    cache.setStatus(url, CacheItem.EntryStatus.READY);
                                }
                                broadcastDeleted(url, filePath);
                                return;
                            }
                            broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(new String[]{filePath});
                    return true;
                }
                // The file is already gone, so the entry is reset to not downloaded and READY
                // without a broadcast.
                this.cache.setDownloaded(url, false);
                this.cache.setStatus(url, CacheItem.EntryStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * The set is created lazily. Adding a URL already present has no effect.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    private void removePendingUrl(String url) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    // Leaves the foreground state and saves the cache once no downloads remain.
    private void finishDownload() {
        // Clamped at zero, so a completion reported for an uncounted URL cannot leave the count
        // negative.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the cache.
     */
    public final CacheItem getCacheItem(String url) {
        if (this.cache != null) {
            return this.cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String url) {
        if (this.cache != null) {
            return this.cache.hasEntry(url);
        }
        return false;
    }

    public final boolean containsFile(String url) {
        if (this.cache != null) {
            return this.cache.containsFile(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (this.cache != null) {
            return this.cache.getFilePath(url);
        }
        return "";
    }

    /**
     * Returns true for an already pending URL without counting it twice. Every other call raises
     * the counter and enters the foreground first; the ones that return false or ALREADY_IN_CACHE
     * count it back down through finishDownload.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        // The builder is shared, so the text left by the last progress update is cleared first.
        // startForeground runs on every counted call, not only the first.
        Notification notification = getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // The counter was already raised above, so even this early failure counts it back down.
        if (this.cache == null || url == null || url.length() <= 0) {
            finishDownload();
            return false;
        }
        if (!overwrite && this.cache.containsFile(url)) {
            String filePath = this.cache.getFilePath(url);
            // An entry whose file is missing from disk falls through and is downloaded again.
            if (new File(filePath).exists()) {
                this.cache.setStatus(url, CacheItem.EntryStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.BrimeVik.munroe.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", url);
                intent.putExtra("com.BrimeVik.munroe.extra.TO_PATH", filePath);
                this.broadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }
        if (!NetworkCheck.isAvailable()) {
            finishDownload();
            return false;
        }
        this.cache.setStatus(url, CacheItem.EntryStatus.QUEUED);
        // Makes sure the target directory exists; the result of mkdirs is not checked.
        new File(this.cache.getDirectory()).mkdirs();
        String newPath = this.cache.createFilePath(url);
        // The new path is stored before the intent is built, so TO_PATH reads it back from the
        // map.
        this.cache.setFilePath(url, newPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", url);
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.TO_PATH", this.cache.getFilePath(url));
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.AUTOPLAY", autoplay);
        // Stamps the current cache name so that the receivers can later tell whether the result
        // belongs to this cache.
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.BrimeVik.munroe.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite parameter only decides whether the in-cache check above runs; the
        // downloader always receives false.
        downloadIntent.putExtra("com.BrimeVik.munroe.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.BrimeVik.munroe.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // startService returns before the downloader runs, so the URL is already pending when its
        // DOWNLOADING broadcast arrives, and it is not counted again there.
        addPendingUrl(url);
        return true;
    }

    public final boolean startDownload(String url) {
        // Downloads without overwrite or autoplay.
        return download(url, false, false, null);
    }
}
