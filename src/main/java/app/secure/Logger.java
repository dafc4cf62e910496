/*
 * Writes info messages to the Android log under tag SS, but only while DebugFlags.enabled is set.
 */
package app.secure;

import android.util.Log;

@SuppressWarnings("unused")
public class Logger {

    public static void info(String message) {
        if (DebugFlags.enabled) {
            Log.i("SS", message);
        }
    }
}
