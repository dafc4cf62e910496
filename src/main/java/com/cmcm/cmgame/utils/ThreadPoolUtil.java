/*
 * Runs named tasks on one shared cached pool, which creates threads as needed and reuses idle
 * ones.
 */
package com.cmcm.cmgame.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public interface NamedRunnable extends Runnable {
        String getName();
    }

    public static void execute(final NamedRunnable runnable) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                // Threads are reused, so each task renames its thread with the cmgame- prefix
                // before it runs.
                Thread.currentThread().setName("cmgame-" + runnable.getName());
                runnable.run();
            }
        });
    }
}
