/*
 * Reports whether external storage is mounted, and names the audio cache folder under the app's
 * data path there.
 */
package com.lannerel.lilxan;

import android.os.Environment;

import java.io.File;

/**
 * Downloads go to the app's folder on external storage.
 */
final class CacheStorage {
    private CacheStorage() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the path only; the folder is not created here.
     */
    static File getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lannerel.lilxan/files/audio_cache");
    }
}
