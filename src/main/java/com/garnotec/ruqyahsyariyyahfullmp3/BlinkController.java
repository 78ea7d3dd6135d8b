package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its tick on the main thread every half second between start() and stop(); the screens use
 * it to flash the current-time label while playback is paused.
 */
public class BlinkController {

    private static final int INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once. The running flag stops a
            // second start from queuing another loop, which would double the rate.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Safe to call when not running. It also drops a loop already posted, so no tick fires
        // after stop returns on the main thread.
        handler.removeCallbacks(loop);
    }
}
