package com.lannerel.lilxan;

/**
 * The cache keeps the files it limits itself to, and downloads a track only when asked.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    static boolean isCacheLimited() {
        return true;
    }

    static boolean isDownloadAll() {
        return false;
    }
}
