/*
 * Reads and writes integer values in Settings.System through the application context's
 * ContentResolver and swallows errors. Reads fall back to the given default, writes report false,
 * and a write is attempted only after canWriteSettings passes.
 */
package com.zensavan.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SystemSettings {

    public static int getSystemInt(Context context, String key, int defaultValue) {
        try {
            // The default is returned both when the key is absent and when the lookup throws.
            return Settings.System.getInt(
                    context.getApplicationContext().getContentResolver(), key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean putSystemInt(Context context, String key, int value) {
        if (!canWriteSettings(context)) {
            return false;
        }
        
        try {
            Settings.System.putInt(
                    context.getApplicationContext().getContentResolver(), key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // From Android M on, writing system settings needs a runtime check.
    public static boolean canWriteSettings(Context context) {
        // A null context returns false; below M, true is returned without any check.
        if (context == null) {
            return false;
        }
        
        Context appContext = context;
        
        if (!(context instanceof Application)) {
            appContext = context.getApplicationContext();
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(appContext);
        } else {
            return true;
        }
    }

}
