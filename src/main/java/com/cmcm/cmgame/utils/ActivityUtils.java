/*
 * Treats a null, finishing or destroyed activity alike as gone, so callers can skip UI work on it.
 */
package com.cmcm.cmgame.utils;

import android.app.Activity;

public class ActivityUtils {
    public static boolean isDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
