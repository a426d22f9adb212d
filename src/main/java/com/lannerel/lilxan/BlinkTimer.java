/*
 * Repeats an action on the main thread every half second: start queues the first tick one interval
 * later, and each tick runs the action and queues itself again while the running flag holds.
 */
package com.lannerel.lilxan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start and stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    void start() {
        // Guards against queuing a second tick chain, which would double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
