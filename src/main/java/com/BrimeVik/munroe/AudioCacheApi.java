package com.BrimeVik.munroe;

/**
 * The audio cache as its clients see it. AudioCacheService implements it; AudioCacheMap tells a
 * StatusCallback of every status change of its entries.
 */
public interface AudioCacheApi {
    /**
     * Told when the status of the entry for url changes.
     */
    interface StatusCallback {
        /**
         * Called outside the map's lock, so the callback may call back into the map.
         */
        void onStatusChanged(String url, CacheItem.EntryStatus status);
    }
}
