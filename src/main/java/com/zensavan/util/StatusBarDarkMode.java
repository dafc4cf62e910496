/*
 * Switches the status bar of an Activity's window between dark and light icons. setStatusBarDark
 * tries the MIUI extra flag first, then the Meizu layout flag, and on Android M and later falls
 * back to the standard light-status-bar system UI flag. Each vendor setter reports through its
 * return value whether the reflection worked. applyDarkStatusBar and clearDarkStatusBar pick one
 * of three routes by number: 1 for MIUI, 2 for Meizu, 3 for system UI visibility.
 */
package com.zensavan.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarDarkMode {

    /**
     * The last value passed to setStatusBarDark; only that method reads it.
     */
    private static boolean statusBarDark;

    public static boolean setMeizuDarkStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit is a static constant, so getInt takes null, while meizuFlags is read
                // from the window's current attributes instance.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The changed flags take effect only after the params are passed back through
                // setAttributes.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
            }
        }

        return result;

    }

    public static boolean setMiuiDarkStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class<?> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                // setExtraFlags takes a value and a mask. The dark case passes the flag as both,
                // which sets the bit; the light case passes 0 with the flag as mask, which clears
                // only that bit.
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    //status bar dark，icon to dark
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //status bar light，icon to light
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static void setStatusBarDark(Activity activity, boolean dark) {

        statusBarDark = dark;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarDark) {
            // A successful MIUI call has already set the flag. On Lollipop and later the system UI
            // light-status-bar flag is added as well, while earlier versions repeat the MIUI call.
            if (setMiuiDarkStatusBar(activity.getWindow(), true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    applyDarkStatusBar(activity, 3);
                } else {
                    applyDarkStatusBar(activity, 1);
                }
            } else if(setMeizuDarkStatusBar(activity.getWindow(), true)) {
                applyDarkStatusBar(activity, 2);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                applyDarkStatusBar(activity, 3);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !statusBarDark) {
            if (setMiuiDarkStatusBar(activity.getWindow(), false)) {
                clearDarkStatusBar(activity, 1);
            } else if(setMeizuDarkStatusBar(activity.getWindow(), false)) {
                clearDarkStatusBar(activity, 2);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                clearDarkStatusBar(activity, 3);
            }
        }
    }

    //display dark status bar, 3 kinds of method
    public static void applyDarkStatusBar(Activity activity, int type){
        if (type == 1){
            setMiuiDarkStatusBar(activity.getWindow(), true);
        } else if (type == 2){
            setMeizuDarkStatusBar(activity.getWindow(), true);
        } else if (type == 3) {
            // LIGHT_STATUS_BAR gives dark icons from M on, and LAYOUT_FULLSCREEN lets content draw
            // behind the status bar.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    //clear the dark status bar
    public static void clearDarkStatusBar(Activity activity, int type){
        if (type == 1){
            setMiuiDarkStatusBar(activity.getWindow(), false);
        } else if (type == 2){
            setMeizuDarkStatusBar(activity.getWindow(), false);
        } else if (type == 3) {
            // Replacing the visibility flags drops LIGHT_STATUS_BAR, so the icons turn light again
            // while the layout still extends behind the status bar.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
