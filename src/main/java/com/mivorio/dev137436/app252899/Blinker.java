package com.mivorio.dev137436.app252899;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, for example to blink
 * a paused time. Starting it again while it runs changes nothing.
 */
public class Blinker implements Runnable {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    }
}
