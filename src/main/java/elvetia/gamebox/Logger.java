/*
 * Writes log lines under one fixed tag and prefixes each message with the caller-supplied class
 * name in brackets. The exception variants append the throwable's full printed stack trace at
 * error or warn level.
 */
package elvetia.gamebox;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具类，输出格式：<br>
 * [Class Name] message.
 */
public class Logger {

    private static final String TAG = "GameBoxSDK";

    public static void info(String clazz, String msg) {
        Log.i(TAG, formatMessage(clazz, msg));
    }

    public static void errorWithException(String clazz, String msg, Throwable throwable) {
        Log.e(TAG, formatMessage(clazz, msg + " Exception: " + stackTraceToString(throwable)));
    }

    public static void error(String clazz, String msg) {
        Log.e(TAG, formatMessage(clazz, msg));
    }

    public static void warn(String clazz, String msg) {
        Log.w(TAG, formatMessage(clazz, msg));
    }

    public static void warnWithException(String clazz, String msg, Throwable throwable) {
        Log.w(TAG, formatMessage(clazz, msg + " Exception: " + stackTraceToString(throwable)));
    }

    private static String formatMessage(String clazz, String msg) {
        return "[" + clazz + "] " + msg;
    }

    /**
     * Closing the PrintWriter flushes it, so the StringWriter holds the whole trace; a null
     * throwable throws NullPointerException here.
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter(1024);
        PrintWriter writer = new PrintWriter(sw);
        throwable.printStackTrace(writer);
        writer.close();
        return sw.toString();
    }
}
