/*
 * Posts runnables to the main thread's looper for UI work.
 */
package com.cmcm.cmgame.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) { MAIN.post(r); }
}
