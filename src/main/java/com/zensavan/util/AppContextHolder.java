package com.zensavan.util;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. The application sets it
 * with init(); before that, the current application of the process is looked up.
 */
public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        if (sContext == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app != null) {
                    sContext = (Context) app;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sContext;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Context get() {
        return getContext();
    }
}
