/*
 * Posts delayed work to the main thread through one static Handler on the main Looper, shared by
 * every instance.
 */
package com.zensavan.andpermission.handler;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public void postDelayed(Runnable runnable , long delayMillis){
        mainHandler.postDelayed(runnable , delayMillis);
    }
}
