package com.zensavan.util;

import android.app.Notification;

/**
 * Reports a service that could not go to the foreground; the service then runs on in the
 * background.
 */
public class ForegroundNotifier {
    private static final String TAG = "ForegroundNotifier";

    public static void onStartForegroundFailed(int id, Notification notification, RuntimeException e) {
        RecorderLog.logError(TAG, "startForeground(" + id + ") failed: " + e.getMessage());
    }

    public static void handleForegroundFailure(int id, Notification notification, RuntimeException e) {
        onStartForegroundFailed(id, notification, e);
    }
}
