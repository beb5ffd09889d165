package com.mivorio.dev62321.app247539;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop(); the screens use it
 * to blink the current time while playback is paused.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    /**
     * The handler is bound to the main looper, so ticks run on the UI thread whichever thread
     * calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // Checked again here because tick may call stop(). The repost below still happens
            // once, and this check then ends the chain.
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts blinking; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start(), not at once.
            handler.postDelayed(repeater, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
