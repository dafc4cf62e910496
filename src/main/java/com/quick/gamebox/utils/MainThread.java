package com.quick.gamebox.utils;

import android.os.Handler;

public class MainThread {

    private static volatile Handler mainHandler;

    /**
     * Queues r on mainHandler's looper; r runs later, not inline.
     */
    public static void postToMain(Runnable r){
        mainHandler.post(r);
    }

}
