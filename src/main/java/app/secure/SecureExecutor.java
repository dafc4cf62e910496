/*
 * Runs work on a single background HandlerThread created when the class loads, and checks threads
 * against the main looper. The three post methods queue work on that worker at the front, at the
 * back or after a delay. When DebugFlags.enabled is set, each task is wrapped in SafeRunnable so
 * that a throw is printed instead of escaping.
 */
package app.secure;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class SecureExecutor {

    private static Handler mainHandler;

    private static HandlerThread workerThread;

    private static Handler workerHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("secure");
        // Priority 3 sits below the normal thread priority of 5.
        workerThread.setPriority(3);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public static void assertNotUiThread() {
        if (isUiThread()) {
            throw new IllegalStateException("ensureNonUiThread: thread check failed");
        }
    }

    public static boolean isUiThread() {
        Looper looper = Looper.myLooper();
        // A thread without a looper gets null here, which compares unequal, so it counts as
        // non-UI.
        return Looper.getMainLooper().equals(looper);
    }

    public static void postFront(Runnable command) {
        if (DebugFlags.enabled) {
            workerHandler.postAtFrontOfQueue(new SafeRunnable(command));
        } else {
            workerHandler.postAtFrontOfQueue(command);
        }
    }

    public static void post(Runnable command) {
        if (DebugFlags.enabled) {
            workerHandler.post(new SafeRunnable(command));
        } else {
            workerHandler.post(command);
        }
    }

    public static void postDelayed(Runnable r, int delayMillis) {
        if (DebugFlags.enabled) {
            workerHandler.postDelayed(new SafeRunnable(r), delayMillis);
        } else {
            workerHandler.postDelayed(r, delayMillis);
        }
    }
}
