/*
 * Runs each save request on the IntentService worker thread. It looks up the map that
 * AudioCacheService has registered under the requested file name and writes it back to the app's
 * private file of that name. While it works, the service keeps itself in the foreground with the
 * notification built by startForeground, which AudioCacheUpdater reuses.
 */
package com.lannerel.lilxan;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.lannerel.lilxan.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows the cache's notification while it
     * works.
     */
    static void startForeground(Service service) {
        // The saver and AudioCacheUpdater post under the same notification id and the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A name with no registered map gets the same ERROR answer as a failed write.
            if (cacheMap == null) {
                throw new IOException("No cache registered as " + filename);
            }
            cacheMap.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lannerel.lilxan.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
