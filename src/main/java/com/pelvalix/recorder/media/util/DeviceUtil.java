/*
 * Reads the device manufacturer and model from Build, returning an empty string and logging an
 * error if that throws. Also checks whether a file's directory has room for a given byte count.
 */
package com.pelvalix.recorder.media.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    public static String getManufacturer() {
        String Manufacturer;
        try {
            Manufacturer = Build.MANUFACTURER;
        } catch (Exception e) {
            Manufacturer = "";
            Logger.error(TAG, "Failed to get the hw info.", e);
        }
        return Manufacturer;
    }

    public static String getModel() {
        String model;
        try {
            model = Build.MODEL;
        } catch (Exception e) {
            model = "";
            Logger.error(TAG, "failed to get the model info.", e);
        }
        return model;
    }

    /**
     * The parent directory must already exist; an empty path, a name with no parent, or a missing
     * directory give false. The test is strictly greater than, against usable space; free space is
     * only logged. Sizes are logged in MiB, e.g. 1048576 bytes as 1.0M.
     */
    public static boolean hasEnoughSpace(String file, long needByteSize) {
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        File mediaFile = new File(file);
        File parent = mediaFile.getParentFile();
        if (parent != null && parent.exists()) {
            long freeSpace = parent.getUsableSpace();
            Logger.debug(TAG, "need space " + needByteSize / 1024f / 1024f + "M");
            Logger.debug(TAG, "the available space of " + file + " is " + freeSpace / 1024f / 1024f + "M");
            Logger.debug(TAG, "the free space of " + file + " is " + parent.getFreeSpace() / 1024f / 1024f + "M");
            return freeSpace > needByteSize;
        } else {
            return false;
        }
    }
}
