/*
 * Calls the given step repeatedly on the main thread, once every half second, from start() until
 * stop(); the first step runs half a second after start(), not at once.
 */
package com.dorvezo.everglow.adios;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every half second between start() and stop().
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    /**
     * Posts itself again after each step, so one tick keeps the cycle going; once running is false
     * it stops without posting again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        // The guard keeps a second start() from posting a second tick, which would double the
        // blink rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the cycle at once instead of waiting for one more delayed
        // run.
        handler.removeCallbacks(tick);
    }
}
