/*
 * Holds the app's shared executors: a DynamicThreadPool for background tasks, a Handler on the
 * main thread, and a Handler on a dedicated HandlerThread. init() must run on the UI thread before
 * any use. Until then, execute, runOnMain and postDelayed drop their tasks, and
 * postInternalDelayed has no handler.
 */
package com.zensavan.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ThreadHelper {

    /**
     * Read by init(): 1 gives a core of 2 and a maximum of 6 threads, and 3 gives 3 and 14; a
     * change after init() has no effect.
     */
    public static int threadScale = 1;

    /**
     * a simple thread that using a queue to handle tasks
     */
    private static DynamicThreadPool pool;

    /**
     * 用于执行延时任务的线程池
     */
    private static ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    private static Handler mainHandler = null;

    private static HandlerThread internalThread = null;
    private static Handler internalHandler = null;

    public static void execute(Runnable task) {
        if (pool == null) {
            Log.d("dypm","OOOOOOOOO");
            return;
        }
        pool.execute(task);
    }

    public static void runOnMain(Runnable r) {
        if(mainHandler == null || r == null){
            return;
        }
        // On the main thread the task runs inline, before runOnMain returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }


    public static void postDelayed(Runnable r, long delay) {
        if (mainHandler == null)
            return;

        mainHandler.postDelayed(r, delay);
    }

    public static void postInternalDelayed(Runnable r, int delayMillis) {
        internalHandler.postDelayed(r, delayMillis);
    }

    public static void init() {
        ensureUiThread();

        int baseThreadCount = Math.max(2, threadScale);
        int maxThreadCount = threadScale * 4 + 2;

        // With a spawn threshold of 0, a submit adds a worker whenever the queue is non-empty or
        // no worker is alive, up to the maximum.
        pool = new DynamicThreadPool(new LinkedBlockingQueue<Runnable>(), baseThreadCount, maxThreadCount, 0, 2);
        // new Handler() binds to the current looper, which ensureUiThread has just checked is the
        // main one.
        mainHandler = new Handler();


        // background thread backing internalHandler
        internalThread = new HandlerThread("internal");
        // A Java thread priority of 4 is one step below normal.
        internalThread.setPriority(4);
        internalThread.start();
        internalHandler = new Handler(internalThread.getLooper());

    }

    public static void ensureUiThread() throws IllegalStateException {
        if (!isUiThread()) {
            throw new IllegalStateException("ensureUiThread: thread check failed");
        }
    }

    public static boolean isUiThread() {
        // myLooper() is null on a thread without a looper, so such a thread counts as not the UI
        // thread.
        Looper myLooper = Looper.myLooper();
        if (Looper.getMainLooper().equals(myLooper)) {
            return true;
        }
        return false;
    }
}
