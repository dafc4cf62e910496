package com.zensavan.util;

import android.os.SystemClock;

/**
 * Filters double taps: a click within 500 ms of the previous one counts as fast.
 */
public class FastClickChecker {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime = -MIN_INTERVAL;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_INTERVAL;
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }
}
