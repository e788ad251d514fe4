package com.dalletro.prayer_times;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Waiting for the app's background work (threads, Volley, AsyncTask) under Robolectric's paused main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper (advancing its clock) until the condition holds or about five seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 50 rounds of 100 ms give about five seconds.
        for (int i = 0; i < 50; i++) {
            // Idle first, so work already posted is checked before any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One last check after the final round.
        return condition.getAsBoolean();
    }
}
