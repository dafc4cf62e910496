package com.zensavan.util;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Display measures: dp conversion, status bar and display-cutout insets.
 */
public class DisplayUtils {

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dp(float dp) {
        return (int) (dp2px(AppContextHolder.getContext(), dp) + 0.5f);
    }

    /** True when the view exists and is attached to a window. */
    public static boolean isViewValid(View view) {
        return view != null && view.isAttachedToWindow();
    }

    public static int getStatusBarHeight(View view) {
        return DeviceInfo2.getStatusBarHeight(view.getContext());
    }

    /** Height of the display cutout at the top of the window's view, 0 without one. */
    public static int getTopInset(View decorView) {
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
}
