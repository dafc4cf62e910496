/*
 * At application start, creates the stored device id if it is missing and records the device
 * description.
 */
package com.cmcm.cmgame.utils;

import android.app.Application;

public class UtilsInitializer {
    public static void init(Application application) {
        StorageUtils.getXaid(application);
        StorageUtils.initDeviceInfo(application);
    }
}
