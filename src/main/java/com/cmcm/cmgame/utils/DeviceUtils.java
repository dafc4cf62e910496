/*
 * Answers device questions for the SDK: a stable device id taken from the stored SDK id, a low-RAM
 * check, a fixed no-X5 answer, and a way to bring back the host app's launcher screen.
 */
package com.cmcm.cmgame.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class DeviceUtils {
    public static String getDeviceId() {
        return StorageUtils.getXaid(AppContext.getContext());
    }

    /** Devices with little memory pause their WebView more deeply. */
    public static boolean isLowEndDevice() {
        Context context = AppContext.getContext();
        // With no SDK context the device counts as not low-end.
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** The SDK's WebView is the system one. */
    public static boolean isX5Supported() {
        return false;
    }

    public static void startLauncherActivity(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK lets a context that is not an activity start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
