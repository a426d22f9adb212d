package com.lannerel.lilxan;

/**
 * Told the track info once it is known; null when there is none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
