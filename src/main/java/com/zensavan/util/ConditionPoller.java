/*
 * Watches for a permission to be granted by checking AppPermissionChecker on a Handler every 400
 * ms, for at most 20 seconds after start. When the check passes, the callback fires once and
 * polling stops. All state is static, so only one watch runs at a time. A start call made while a
 * watch is running is ignored.
 */
package com.zensavan.util;

import android.content.Context;
import android.os.Handler;

import com.zensavan.util.permission.AppPermissionChecker;

public class ConditionPoller {
    private static Handler handler;
    private static Runnable pendingTask;

    private static boolean running;
    private static long startTime;

    public static void createWatcher(Context context, final Callback callback) {
        pendingTask = new Runnable() {
            @Override
            public void run() {
                // Guards against a run that was already queued when stop cleared the flag.
                if (!running) {
                    return;
                }
                if (AppPermissionChecker.getInstance().isPermitted(context)) {
                    callback.onCompleted();
                    stop();
                } else {
                    // Elapsed time is measured from startTime, which start sets just before the
                    // first post.
                    if (System.currentTimeMillis() - startTime > 20000) {
                        stop();
                    } else {
                        handler.postDelayed(this, 400);
                    }
                }
            }
        };
    }

    public static void stop() {
        ConditionPoller.running = false;
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    public static void start(Context context, Callback callback) {
        if (running) {
            return;
        }
        // A new Handler binds to the calling thread's Looper, so start must be called on a thread
        // that has one, such as the main thread.
        handler = new Handler();
        if (callback == null) {
            return;
        }
        createWatcher(context, callback);
        startTime = System.currentTimeMillis();
        running = true;
        handler.post(pendingTask);
    }

    public interface Callback {
        void onCompleted();
    }
}
