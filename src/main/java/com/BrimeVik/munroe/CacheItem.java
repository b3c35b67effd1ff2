package com.BrimeVik.munroe;

/**
 * One entry of an AudioCacheMap: the cached file of a url, its download and playback status, the
 * downloaded flag and the stored playback progress.
 */
public class CacheItem {
    /**
     * Download and playback states of a cache entry.
     */
    public enum EntryStatus {
        /**
         * One field holds both the download states (QUEUED to ERROR) and the playback states
         * (PLAYING to STOPPED).
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Name of the file inside the cache folder, "" when the entry has no file.
     */
    String fileName = "";
    EntryStatus status = EntryStatus.NONE;
    /**
     * True once the file is known to be downloaded completely.
     */
    boolean pinned;
    /**
     * Stored playback position of the item.
     */
    int progress;

    CacheItem() {
    }

    /**
     * Copies every field of the other item.
     */
    CacheItem(CacheItem other) {
        // Strings are immutable and the other fields are primitives or enums, so changing the copy
        // never changes the original.
        this.fileName = other.fileName;
        this.status = other.status;
        this.pinned = other.pinned;
        this.progress = other.progress;
    }

    /**
     * A new item without file, with status NONE, not downloaded and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public String toString() {
        return "CacheItem{" + fileName + ", " + status + (pinned ? ", pinned" : "") + ", " + progress + "}";
    }
}
