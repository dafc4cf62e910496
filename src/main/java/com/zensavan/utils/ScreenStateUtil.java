/*
 * Asks PowerManager whether the device is interactive, and reports the screen as on when the power
 * service is unavailable.
 */
package com.zensavan.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the screen is on.
 */
public class ScreenStateUtil {
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }
}
