package com.lannerel.lilxan;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks a track up in the background and tells the handler on the main thread: the metadata, a
 * status other than 200 with the body, or the IOException that stopped it.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A server answered with another status than 200.
     */
    static final class BadStatusException extends IOException {
        final String body;

        BadStatusException(int code, String body) {
            super("HTTP " + code);
            this.body = body;
        }
    }

    private final IcecastInfo.StatusHandler handler;
    private IOException failure;

    TrackInfoTask(IcecastInfo.StatusHandler handler) {
        this.handler = handler;
    }

    protected abstract StreamMetadata lookUp(Source source) throws IOException;

    @Override
    @SafeVarargs
    protected final StreamMetadata doInBackground(Source... sources) {
        try {
            return lookUp(sources[0]);
        } catch (IOException e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (failure instanceof BadStatusException) {
            handler.onBadStatusCode(((BadStatusException) failure).body);
        } else if (failure != null) {
            handler.onIOException(failure);
        } else {
            handler.onPostExecute(metadata);
        }
    }

    /**
     * The body of a GET, or of a HEAD when the method says so; any status but 200 throws
     * BadStatusException with the body sent.
     */
    static String fetch(String address, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, count);
                    }
                }
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new BadStatusException(code, body.toString(StandardCharsets.UTF_8.name()));
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
