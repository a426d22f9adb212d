package com.lannerel.lilxan;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told each time a cache entry changes.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
