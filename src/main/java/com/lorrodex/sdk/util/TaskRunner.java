package com.lorrodex.sdk.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for the SDK's delayed work.
 */
public class TaskRunner {
    private static Handler handler;

    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("sdk-task");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static void runDelayed(Runnable runnable, long delayMs) {
        handler().postDelayed(runnable, delayMs);
    }
}
