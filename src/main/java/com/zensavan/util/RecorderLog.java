/*
 * Thin wrapper over android.util.Log that writes every level under one fixed tag and moves the
 * caller's tag into the message, prefixed by the thread name. Each method logs only while the
 * DEBUG flag is true.
 */
package com.zensavan.util;

import android.util.Log;

public class RecorderLog {
    /**
     * Checked by every method; it starts true and nothing in this class changes it.
     */
    private static boolean DEBUG = true;

    public static void logInfo(String tag, String logMessage) {
        if (DEBUG) {
            Log.i("DURecorder", formatMessage(tag, logMessage));
        }
    }

    public static void logWarning(String tag, String logMessage) {
        if (DEBUG) {
            Log.w("DURecorder", formatMessage(tag, logMessage));
        }
    }

    public static void logWarningThrowable(String tag, String logMessage, Throwable throwable) {
        if (DEBUG) {
            Log.w("DURecorder", formatMessage(tag, logMessage), throwable);
        }
    }

    @Deprecated
    public static void logDebug(String tag, String logMessage) {
        if (DEBUG) {
            Log.d("DURecorder", formatMessage(tag, logMessage));
        }
    }

    public static void logError(String tag, String logMessage) {
        if (DEBUG) {
            Log.e("DURecorder", formatMessage(tag, logMessage));
        }
    }

    public static void logErrorThrowable(String tag, String logMessage, Throwable throwable) {
        if (DEBUG) {
            Log.e("DURecorder", formatMessage(tag, logMessage), throwable);
        }
    }

    /**
     * Builds "{thread}[tag] message"; for example, tag "Player" and message "start" on the main
     * thread give "{main}[Player] start".
     */
    private static String formatMessage(String tag, String logMessage) {
        StringBuffer sb = new StringBuffer();

        sb.append("{").append(Thread.currentThread().getName()).append("}");
        sb.append("[").append(tag).append("]");
        sb.append(" ").append(logMessage);

        return sb.toString();
    }

}
