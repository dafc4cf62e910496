/*
 * Keeps the SDK's device id and a device description in preferences, and measures the free data
 * space.
 */
package com.cmcm.cmgame.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.UUID;

public class StorageUtils {
    /** A random device id kept in the SDK's preferences. */
    public static String getXaid(Context context) {
        String xaid = PreferenceUtils.getString("key_xaid", "");
        // The id is created once: the first call stores a new UUID, and later calls return the
        // stored value.
        if (xaid.isEmpty()) {
            // Removing the dashes leaves 32 hex characters.
            xaid = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtils.putString("key_xaid", xaid);
        }
        return xaid;
    }

    public static void initDeviceInfo(Context context) {
        // Stored as manufacturer, model and API level, separated by spaces.
        PreferenceUtils.putString("key_device_info", Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT);
    }

    /** Free space of the data partition in MB. */
    public static long getAvailableSpace() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Whole megabytes, rounded down: 1,572,864 bytes gives 1.
            return stat.getAvailableBytes() / (1024 * 1024);
        } catch (Exception e) {
            // A failed lookup reports unlimited space, so a comparison such as space > needed
            // passes.
            return Long.MAX_VALUE;
        }
    }
}
