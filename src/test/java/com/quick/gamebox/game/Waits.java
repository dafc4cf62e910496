/*
 * Polling helpers for tests. until drains the main looper and checks a condition every 20 ms for
 * up to 10 s, and fails the test on timeout. offMain runs a Callable on a new thread, waits up to
 * 10 s for it, and rethrows any exception from it as an AssertionError.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Waiting for replies from the 127.0.0.1 backend and for work of the app's worker threads. */
final class Waits {
    private Waits() {
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Results that worker threads post to the main looper only land after a drain, so the
            // drain comes before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs work off the main thread (Room refuses main-thread queries) and returns its result. */
    static <T> T offMain(Callable<T> work) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        t.start();
        try {
            // join returns after 10 s even if the work is still running; the result is then still
            // null.
            t.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error.get() != null) {
            // The original exception is kept as the cause of the failure.
            throw new AssertionError(error.get());
        }
        return result.get();
    }
}
