package com.lorrodex.sdk.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen density and the SDK's file locations, set up from a context by init.
 */
public class PathProvider {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int dpToPx(float dp) {
        float density = (appContext != null ? appContext.getResources() : Resources.getSystem())
                .getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** The directory for apps downloaded into the box. */
    public static String getAppDir() {
        return appContext.getFilesDir().getAbsolutePath() + "/apps";
    }
}
