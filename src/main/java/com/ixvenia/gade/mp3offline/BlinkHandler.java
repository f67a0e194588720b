/*
 * Repeats a caller's Runnable every 500 ms on the main looper: start schedules a self-rescheduling
 * loop after one interval, and stop removes it.
 */
package com.ixvenia.gade.mp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped; the screens use it to make the
 * current-time label blink while paused.
 */
public class BlinkHandler extends Handler {

    private static final long INTERVAL_MS = 500;

    private final Runnable loop;

    public BlinkHandler(final Runnable tick) {
        super(Looper.getMainLooper());
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The loop is rescheduled after the tick runs, so a stop() called from inside the
                // tick does not end it.
                postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts ticking; a running loop is restarted, never doubled. */
    public void start() {
        removeCallbacks(loop);
        postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        removeCallbacks(loop);
    }
}
