/*
 * Runs on the IntentService worker thread to make one track a default sound. It picks a public
 * folder by ringtone type, streams the track into it, registers the file in MediaStore and hands
 * the new uri to RingtoneManager. On Q and later MediaStore creates the entry first and the bytes
 * are written through it. Earlier releases write a file and then register its path. The outcome
 * goes out as a local broadcast: RingtoneManager's uri on success, or the IOException's message on
 * failure.
 */
package com.lannerel.lilxan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * folder of that kind, adds it to MediaStore and sets it. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.lannerel.lilxan.SetRingtoneService.";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // For example, TYPE_NOTIFICATION picks the Notifications folder. Any type other than
            // alarm or notification falls back to Ringtones.
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name comes from the track's uri, so the MIME type is guessed from its
            // extension. A name with an unknown extension leaves the type null.
            String name = AudioCacheMap.lastSegment(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true, matching the chosen type, and IS_MUSIC is
            // false, so the sound is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore writes the file into the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                // The entry exists before any bytes are written, so a failed copy must remove it.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                try {
                    copy(item, folder, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // Deletes the half-made entry so no empty sound is left in MediaStore, then
                    // rethrows so the ERROR broadcast is still sent.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folderName);
                File sound = new File(directory, name);
                // The folder is created only when missing. A failed mkdirs stops the service here,
                // before any file is opened.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot make " + directory);
                }
                copy(item, folder, new FileOutputStream(sound));
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                // The uri is chosen from the file's path, so the entry lands in the matching
                // volume. DATA must point at the file already written.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + sound);
                }
            }
            // This is reached only after the copy and the MediaStore insert have both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(PREFIX + "RINGTONE_SET");
            broadcast.putExtra(PREFIX + "URI", uri);
        } catch (IOException e) {
            broadcast = new Intent(PREFIX + "ERROR");
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Both outcomes carry this category, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT for the broadcast to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Takes ownership of target. Because target is opened before open() is called, the
     * try-with-resources still closes it when open() throws.
     */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        try (OutputStream out = target; InputStream in = open(item, folder)) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks until read returns -1. Only count bytes are written, so a
            // short final read adds no stale data.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * The track's sound: an asset from the playlist's folder, the downloaded file of the shared
     * cache, or else a download.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "podcasts" and uri "a.mp3" the asset read is "podcasts/a.mp3". A null or
            // empty folder reads the uri from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A copy the shared cache already holds is read from disk, avoiding a second download.
        String downloaded = AudioService.downloadedFile(item.uri);
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Any code other than 200, redirects included, fails the copy, and the message names the
        // code and the uri.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
