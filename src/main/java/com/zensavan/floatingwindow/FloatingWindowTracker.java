package com.zensavan.floatingwindow;

/**
 * Tracks whether the floating record window has really been drawn since it was added: a window
 * that the system keeps from drawing (overlay blocked) is reported as blocked.
 */
public class FloatingWindowTracker {
    private static volatile boolean drawn;
    private static volatile boolean dragged;

    public static void reset() {
        drawn = false;
        dragged = false;
    }

    public static void onWindowDrawn() {
        drawn = true;
    }

    public static void onWindowDragged() {
        dragged = true;
    }

    public static boolean isDrawn() {
        return drawn;
    }

    public static boolean isDragged() {
        return dragged;
    }
}
