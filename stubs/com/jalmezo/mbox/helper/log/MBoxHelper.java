// Stand-in for the mbox SDK's log helper (not served; also imported as helper.utils/helper.config
// MBoxHelper and HelperLog): writes to android.util.Log while enabled.
package com.jalmezo.mbox.helper.log;

import android.util.Log;

public class MBoxHelper {
    public static boolean enabled = true;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
