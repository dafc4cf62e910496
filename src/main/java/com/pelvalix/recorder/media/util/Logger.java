/*
 * Forwards to android.util.Log under the caller's tag, with several names per level: d, debug and
 * log write debug, w and warn write warning, and error and logException write error.
 */
package com.pelvalix.recorder.media.util;

import android.util.Log;

/**
 * Log output of the media engine, tagged by its callers.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logException(String tag, Throwable tr) {
        // Uses the throwable's text as the message; String.valueOf turns a null throwable into the
        // text null rather than throwing.
        Log.e(tag, String.valueOf(tr), tr);
    }
}
