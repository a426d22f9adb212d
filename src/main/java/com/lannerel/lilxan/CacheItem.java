package com.lannerel.lilxan;

/**
 * One entry of the audio cache, keyed by the track's address. available means its downloaded
 * file may be played.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    public String fileName;
    public String extension = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean available;
    public int progress;

    CacheItem(String key) {
        this.key = key;
        this.fileName = AudioCacheMap.lastSegment(key);
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
