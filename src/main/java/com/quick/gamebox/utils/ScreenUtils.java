/*
 * Reads display metrics of the default display through the application's WindowManager and caches
 * each value in a static field on first call, with 0 meaning not yet read.
 */
package com.quick.gamebox.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.quick.gamebox.MyApplication;

public class ScreenUtils {


    /**
     * Dp转Px
     *
     * @return
     */
    public static int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to nearest: 10 dp at density 2.75 is 27.5, giving 28
        // px.
        return (int) (dp * getDensity() + 0.5f);
    }

    public static float getDensity() {
        if (density == 0f) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) MyApplication.initMainProcess().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
            density = dm.density;
        }
        return density;
    }
    private static int minSide;
    /**
     * The shorter of width and height in pixels, which does not change when the device rotates.
     */
    public static int getMinSide() {
        if (minSide == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) MyApplication.initMainProcess().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            minSide = width > height ? height : width;
        }
        return minSide;
    }

    private static float density;
    private static int screenWidth;
    /**
     * Cached on first call, so later calls return the height for the orientation in effect at that
     * time.
     */
    public static int getScreenHeight() {
        if (screenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) MyApplication.initMainProcess().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
            screenHeight = dm.heightPixels;
        }
        return screenHeight;
    }

    private static int screenHeight;
}
