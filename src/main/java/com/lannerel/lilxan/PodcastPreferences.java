package com.lannerel.lilxan;

import android.content.Context;

/**
 * The listener's podcast settings. The app has no settings screen, so every screen streams.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
