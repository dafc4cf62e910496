/*
 * Sends all app logging to logcat under one fixed tag and puts the caller's tag in brackets at the
 * front of each message, so debug("Net", "ok") logs "[Net] ok" under GameBox.
 */
package com.quick.gamebox.game.dialog;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * for get easy log tag
 */
public class LogHelper {

    private static final String LOG_TAG = "GameBox";

    public static void debug(String tag, String log) {
        Log.d(LOG_TAG, format(tag, log));
    }

    public static void info(String tag, String log) {
        Log.i(LOG_TAG, format(tag, log));
    }

    public static void error(String tag, String error) {
        Log.e(LOG_TAG, format(tag, error));
    }

    /**
     * The full stack trace text follows the message, so the whole trace lands in one log entry.
     */
    public static void error(String tag, String error, Throwable e) {
        Log.e(LOG_TAG, format(tag, error + " Exception: "
                + stackTraceToString(e)));
    }

    private static String format(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    private static String stackTraceToString(Throwable e) {
        StringWriter s = new StringWriter(1024);
        PrintWriter p = new PrintWriter(s);
        e.printStackTrace(p);
        // Closing the PrintWriter flushes the printed trace into the StringWriter before it is
        // read.
        p.close();
        return s.toString();
    }

}
