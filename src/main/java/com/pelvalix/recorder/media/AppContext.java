package com.pelvalix.recorder.media;

import android.app.Application;
import android.content.Context;

/**
 * The application context the media engine loads resources with.
 */
public final class AppContext {

    private static Context context;

    private AppContext() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * The context given to init, else the current application of the process.
     */
    public static Context getContext() {
        if (context == null) {
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) {
                    context = app;
                }
            } catch (Exception ignored) {
            }
        }
        return context;
    }
}
