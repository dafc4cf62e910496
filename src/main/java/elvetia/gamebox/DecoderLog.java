/*
 * A static logging front for the player, using one tag. verbose through warn check the volatile
 * flag, so a switch made on any thread takes effect at once. error always logs.
 */
package elvetia.gamebox;

import android.util.Log;

/**
 * Log of the player and decoder. setEnabled(false) silences everything but errors.
 */
public class DecoderLog {
    private static final String TAG = "BriviTorPlay";
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void verbose(String msg) {
        if (enabled) {
            Log.v(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Logs at debug level, exactly like debug.
     */
    public static void log(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
