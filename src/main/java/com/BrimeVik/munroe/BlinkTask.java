package com.BrimeVik.munroe;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delay ms on the main thread while running is set. The owner starts it by
 * posting runnable with delay and setting running, and stops it by removing runnable's callbacks
 * and clearing running.
 */
final class BlinkTask {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long delay = 500L;
    boolean running;

    BlinkTask(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Checked on each tick, so clearing running ends the loop even with a tick already
                // posted.
                if (running) {
                    action.run();
                    // Reposts itself; a changed delay applies from the next tick.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
