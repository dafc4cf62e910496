/*
 * Converts between dp and pixels and reads the status bar height and the top display-cutout inset.
 * Screen width and density come from the default display, through the application context, and are
 * cached in static fields where 0 means not yet read. The dp methods add 0.5 before truncating, so
 * positive results round to the nearest whole value.
 */
package com.zensavan.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Display measures: dp conversion, status bar and display-cutout insets.
 */
public class DisplayUtils {

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dp(float dp) {
        // Example: 1.25 dp at density 2.0 gives 2.5 px, plus 0.5 is 3.0, so 3.
        return (int) (dp2px(AppContextHolder.getContext(), dp) + 0.5f);
    }

    /** True when the view exists and is attached to a window. */
    public static boolean isViewValid(View view) {
        return view != null && view.isAttachedToWindow();
    }

    public static int getStatusBarHeight(View view) {
        return DeviceInfo.getStatusBarHeight(view.getContext());
    }

    /** Height of the display cutout at the top of the window's view, 0 without one. */
    public static int getTopInset(View decorView) {
        // The cutout API needs Android P. getRootWindowInsets returns null for a view that is not
        // attached, so such a view also gets 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && decorView != null) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    return cutout.getSafeInsetTop();
                }
            }
        }
        return 0;
    }

    public static int getCutoutHeight(View decorView) {
        return getTopInset(decorView);
    }

    /** Before Android P no cutout API exists, so no safe inset is known. */
    public static boolean isSafeInsetAvailable(Context context) {
        return getSafeInset(context) > 0;
    }

    public static int getSafeInset(Context context) {
        return 0;
    }

    private static int screenWidth;

    private static int cachedScreenHeight;

    private static int cachedScreenDensityDpi;

    private static float density;

    private static Rect tmpRect = new Rect();

    public static int dpToPx(int dp) {
        // Unlike dp(), this uses the cached density, not the context's current resources.
        return (int) (dp * getDensity() + 0.5f);
    }

    public static int getScreenWidth() {
        // The width is read once. Later calls return that first value even after the screen
        // rotates.
        if (screenWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) AppContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }
        return screenWidth;
    }
    
    public static float getDensity() {
        // Zero marks the density as unread, as with the width. The first value read is kept for
        // the life of the process.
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
        // Example: 50 px at density 3.0 is 16.67 dp, plus 0.5 is 17.17, so 17.
        int dps = (int) (px / scale + 0.5f);
        return dps;  
    } 
}
