package com.lannerel.lilxan;

import java.io.IOException;

/**
 * What a track info lookup reports back to the screen, on the main thread.
 */
public final class IcecastInfo {
    private IcecastInfo() {
    }

    public interface StatusHandler {
        void onPostExecute(StreamMetadata metadata);

        /**
         * The server answered with another status than 200; body is what it sent.
         */
        void onBadStatusCode(String body);

        void onIOException(IOException e);
    }
}
