/*
 * Posts Runnables to the main thread through one Handler on the main Looper, created when the
 * class loads.
 */
package com.quick.gamebox.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThread {

    private static volatile Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postToMain(Runnable r){
        mainHandler.post(r);
    }

}
