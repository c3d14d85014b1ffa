package com.elvezo.kpopmusiccollection;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable at once and then every 500 ms on the main thread, from start() until stop(). */
public class BlinkRunnable {
    /**
     * Bound to the main looper, so the target runs on the UI thread whatever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunnable(final Runnable target) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The next tick is posted only after the target returns, so an exception in the
                // target ends the blinking.
                target.run();
                handler.postDelayed(this, 500L);
            }
        };
    }

    public void start() {
        // Drops a pending tick, so calling start() twice never runs two chains.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
