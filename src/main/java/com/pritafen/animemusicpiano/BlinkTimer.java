package com.pritafen.animemusicpiano;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second until stopped; start() while running does nothing. */
public class BlinkTimer implements Runnable {
    /**
     * Ticks come every 500 ms, and the first one comes 500 ms after start().
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // If stop() cleared the flag while this run was already queued, the run does nothing and
        // does not post itself again.
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
