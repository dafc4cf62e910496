package com.zensavan.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils2 {

    private static int screenWidth;

    private static int cachedScreenHeight;

    private static int cachedScreenDensityDpi;

    private static float density;

    private static Rect tmpRect = new Rect();

    /**
     * Rounds to the nearest pixel: 10dp at density 2.625 gives (int)(26.25 + 0.5) = 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * getDensity() + 0.5f);
    }

    public static int getScreenWidth() {
        // Zero means not yet read; the width of the default display is read once and then cached
        // in the static field.
        if (screenWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) AppContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }
        return screenWidth;
    }
    
    public static float getDensity() {
        // Density is likewise read once from the default display and cached.
        if (density == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) AppContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        }
        return density;

    }
    
    public static int pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Rounds to the nearest dp: 27px at density 2 gives 14.
        int dps = (int) (px / scale + 0.5f);
        return dps;  
    } 
}
