/*
 * Reads MediaFormat values with a default for a null format or a missing key, and accepts a number
 * stored as the other of int and long.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaFormat;

/**
 * MediaFormat reads that fall back to a default when the key is missing.
 */
public final class MediaFormatUtil {

    private MediaFormatUtil() {
    }

    public static int getInt(MediaFormat format, String key, int defaultValue) {
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            // getInteger throws ClassCastException when the key holds a long, so the long is read
            // and narrowed; a value outside the int range loses its high bits.
            return format.getInteger(key);
        } catch (ClassCastException e) {
            return (int) format.getLong(key);
        }
    }

    public static int getInteger(MediaFormat format, String key, int defaultValue) {
        return getInt(format, key, defaultValue);
    }

    /** -1 when the key is missing. */
    public static int getInteger(MediaFormat format, String key) {
        return getInt(format, key, -1);
    }

    public static long getLong(MediaFormat format, String key, long defaultValue) {
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getLong(key);
        } catch (ClassCastException e) {
            // The reverse case: an int value widens to long without loss.
            return format.getInteger(key);
        }
    }

    public static String getString(MediaFormat format, String key) {
        if (format == null || !format.containsKey(key)) {
            return null;
        }
        return format.getString(key);
    }
}
