package com.lannerel.lilxan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager: no ad network is reachable here, so it shows no ad and
 * the ad layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
