/*
 * Converts between a long array and an underscore-joined string of its decimal values, so [3, 10,
 * 7] becomes "3_10_7" and back; a null or empty array joins to an empty string.
 */
package com.zensavan.media;

import android.text.TextUtils;

public class LongArrayCodec {
    public static long[] parseLongArray(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                String[] parts = str.split("_");
                long[] values = new long[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    // A part that is not a valid long, such as the empty middle of "3__7", makes
                    // the parse return null, as does null or empty input.
                    values[i] = Long.valueOf(parts[i]).longValue();
                }
                return values;
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String joinLongArray(long[] values) {
        StringBuilder stringBuilder = new StringBuilder();
        if (values != null) {
            for (long value : values) {
                stringBuilder.append(String.valueOf(value));
                stringBuilder.append("_");
            }
            // Drop the trailing separator, if anything was appended
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.lastIndexOf("_"), stringBuilder.length());
            }
        }
        return stringBuilder.toString();
    }
}
