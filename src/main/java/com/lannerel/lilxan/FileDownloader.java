/*
 * Downloads one address per queued intent on the service's worker thread, writing to a sibling
 * .part file and renaming it onto the target only after a complete read. Each step (DOWNLOADING,
 * PROGRESS, CANCELLED, DOWNLOADED, ERROR) goes out as a local broadcast that copies the request's
 * extras. Cancelling uses shared state: onStartCommand, on the main thread, records the address in
 * a concurrent set while the cancel intent waits in the queue. The read loop checks that set, and
 * onHandleIntent drops the address when the cancel intent itself comes up.
 */
package com.lannerel.lilxan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address into one file per intent, through a ".part" file that takes the final
 * name only when complete. Every broadcast carries the request's extras, so AudioCacheService
 * knows the cache file and the autoplay intent of each download.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.lannerel.lilxan.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.lannerel.lilxan.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.lannerel.lilxan.extra.";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Addresses whose download is to stop. A cancel is noted on the main thread as it arrives,
     * and forgotten once the worker reaches the queued cancel intent.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is noted here rather than in onHandleIntent because the worker may be busy
        // with the very download being cancelled, and a queued cancel would only be seen after
        // that download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Any earlier download of this address has ended by now, so the mark is cleared and a
            // later request for it runs normally.
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Writing beside the target keeps a half-written file from ever having the final name.
        File part = new File(target.getPath() + ".part");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type is compared, without parameters: "text/html; charset=utf-8" is
            // checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Not audio (" + type + "): " + fromUri);
            }
            // total is -1 when the server sends no length; a lastReport of 0 makes the first chunk
            // report at once.
            long total = connection.getContentLengthLong(), done = 0, lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked before writing, so the chunk read after a cancel is dropped.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = message(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // A cancel that arrives after the last read still discards the finished file.
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException("Cannot write " + target);
            }
        } catch (IOException e) {
            // Covers network, HTTP status, content type and rename failures; the partial file is
            // removed and ERROR carries the exception message.
            part.delete();
            Intent error = message(intent, "ERROR");
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast named after the step, with the request's extras.
     */
    private static Intent message(Intent request, String step) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + step);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which request the broadcast belongs
        // to.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String step) {
        send(message(request, step));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
