/*
 * Converts dp to pixels and reads the screen width.
 */
package com.cmcm.cmgame.utils;

import android.content.Context;
import android.content.res.Resources;

public class DisplayUtils {
    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dp(int dp) {
        // Uses the system resources, so no context is needed. Adding 0.5 rounds the result: 10 dp
        // at density 2.75 gives 28 instead of 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
