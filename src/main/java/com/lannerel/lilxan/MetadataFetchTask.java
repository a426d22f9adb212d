/*
 * Turns a stream address into its host's status page address, fetches that page with GET through
 * the inherited fetch, and parses it into stream metadata.
 */
package com.lannerel.lilxan;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a stream's status from 7.html on the stream's host.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String html, int errorType);
    }

    public MetadataFetchTask(IcecastInfo.StatusHandler handler) {
        super(handler);
    }

    @Override
    protected StreamMetadata lookUp(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        return StreamMetadata.fromSevenHtml(fetch(new URL(stream, "/7.html").toString(), "GET"));
    }
}
