/*
 * Joins long arrays into underscore-separated text and splits such text back into longs, and maps
 * booleans to the longs 1 and 0 and back, so each pair of methods round-trips its own output.
 */
package com.zensavan.videoandsetting.provider.utils;

import android.text.TextUtils;

/**
 * Converts long arrays and booleans to and from their stored forms.
 */
public class DateConverter {

    /**
     * Splits on "_" and parses each piece, so "3_12" gives {3, 12}; null or empty input, or any
     * piece that fails to parse (such as "3_x" or the empty leading piece of "_3"), gives null
     * rather than a partial array.
     */
    public static long[] stringToLongArray(String array) {
        if (!TextUtils.isEmpty(array)) {
            try {
                String[] splits = array.split("_");
                long[] longs = new long[splits.length];
                for (int i = 0, N = splits.length; i < N; i++) {
                    longs[i] = Long.valueOf(splits[i]);
                }
                return longs;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Writes each value followed by "_", then cuts from the last separator to the end, so {3, 12}
     * becomes "3_12"; a null array gives "".
     */
    public static String LongArrayToString(long[] array) {
        StringBuilder builder = new StringBuilder();
        if (array != null) {
            for (long l : array) {
                builder.append(String.valueOf(l));
                builder.append("_");
            }
            // an empty array leaves no trailing separator to remove
            int lastSeparator = builder.lastIndexOf("_");
            if (lastSeparator >= 0) {
                builder.delete(lastSeparator, builder.length());
            }
        }
        return builder.toString();
    }

    public static long booleanToLong(boolean b) {
        return b ? 1 : 0;
    }

    public static boolean longToBoolean(long lon) {
        // Only exactly 1 reads as true, so 2 or -1 read as false.
        return lon == 1;
    }
}
