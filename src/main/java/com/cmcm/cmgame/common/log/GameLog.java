/*
 * Static wrappers over android.util.Log that pass tag, message and throwable straight through.
 * Several names share a level: info and log write at info, debug and d write at debug, and error
 * and exception write at error.
 */
package com.cmcm.cmgame.common.log;

import android.util.Log;

/** The SDK's log. */
public class GameLog {
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void warn(String tag, String msg) { Log.w(tag, msg); }
    public static void debug(String tag, String msg) { Log.d(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void log(String tag, String msg) { Log.i(tag, msg); }
    public static void log(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
    public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
}
