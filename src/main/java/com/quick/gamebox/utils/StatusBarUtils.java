/*
 * Sets the status bar's colour and its light or dark icons. Every public variant ends in one of
 * two paths: setStatusBar with a colour resource, or setTranslucent. Both finish with
 * setStatusBarMode, which changes only the icon flag.
 */
package com.quick.gamebox.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and icon mode. The boolean "dark" asks for dark icons on a light bar. The
 * callers name the same operations in several ways (setStatusBar, setStatusBarColor,
 * setStatusBarStyle, applyStatusBar, setStatusBarMode, setTranslucent, setup).
 */
public class StatusBarUtils {

    public static void setStatusBar(Activity activity, boolean dark, int colorRes) {
        Window window = activity.getWindow();
        // A translucent-status flag would override the colour set below, so it is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The window must draw the system bar backgrounds, or setStatusBarColor has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // colorRes is a resource id, resolved here, and not a colour value.
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
        setStatusBarMode(activity, dark);
    }

    /**
     * Changes only the icons and keeps the bar's current colour.
     */
    public static void setStatusBar(Activity activity, boolean dark) {
        setStatusBarMode(activity, dark);
    }

    public static void setStatusBar(Activity activity) {
        setTranslucent(activity, true);
    }

    public static void applyStatusBar(Activity activity, boolean dark, int colorRes) {
        setStatusBar(activity, dark, colorRes);
    }

    public static void setStatusBarColor(Activity activity, boolean dark, int colorRes) {
        setStatusBar(activity, dark, colorRes);
    }

    /**
     * Always gives light icons (dark false).
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        setStatusBar(activity, false, colorRes);
    }

    public static void setStatusBarStyle(Activity activity, boolean dark, int colorRes) {
        setStatusBar(activity, dark, colorRes);
    }

    public static void setStatusBarMode(Activity activity, boolean dark) {
        // The light status bar flag only exists on Android 6.0 and later, so below that dark is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // Read-modify-write, so that other system UI flags already set are kept.
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /** Content drawn under a transparent status bar. */
    public static void setTranslucent(Activity activity, boolean dark) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // Layout fullscreen lets the content extend under the bar, and layout stable keeps the
        // insets steady while bars show or hide.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarMode(activity, dark);
    }

    /**
     * The same as setStatusBar(Activity): a transparent bar with dark icons.
     */
    public static void setup(Activity activity) {
        setTranslucent(activity, true);
    }
}
