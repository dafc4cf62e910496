package com.quick.gamebox.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker pool and the main-thread handler. The callers name the same two operations in
 * several ways: execute/post/postToWorker/runInBackground/runOnBackground run on the pool,
 * postOnMainThread/postToMain/runOnMain/runOnMainThread/runOnUiThread on the main thread.
 */
public class ThreadUtils {
    private static final ThreadUtils INSTANCE = new ThreadUtils();

    private final ExecutorService worker = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThreadUtils getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        worker.execute(task);
    }

    public void post(Runnable task) {
        execute(task);
    }

    public void postToWorker(Runnable task) {
        execute(task);
    }

    public void runInBackground(Runnable task) {
        execute(task);
    }

    public void runOnBackground(Runnable task) {
        execute(task);
    }

    /** Runs at once when already on the main thread, else posts to it. */
    public void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public void postOnMainThread(Runnable task) {
        mainHandler.post(task);
    }

    public void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    public void runOnMainThread(Runnable task) {
        runOnMain(task);
    }

    public void runOnUiThread(Runnable task) {
        runOnMain(task);
    }
}
