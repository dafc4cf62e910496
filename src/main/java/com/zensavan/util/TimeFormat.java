/*
 * Formats millisecond durations as clock strings, and groups the digits of large numbers using a
 * language code taken from a string resource. The number formatter is cached in static fields and
 * rebuilt whenever that language string changes.
 */
package com.zensavan.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TimeFormat {

    private static DecimalFormat numberFormat;
    private static String language;
    private static int[] digitBuffer = new int[10];

    public static String formatDurationForced(long duration, boolean forceHour) {
        long hour, minute, second;

        hour = duration / (1000 * 3600);
        minute = (duration / 60000) % 60;
        second = (duration / 1000) % 60;
        StringBuilder sb = new StringBuilder();
        // forceHour always adds the hour field: 65000 ms gives "00:01:05" when forced and "01:05"
        // otherwise, and 3723000 ms gives "01:02:03".
        if (hour > 0 || forceHour) {
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
        }
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);

        sb.append(':');

        if (second < 10) {
            sb.append('0');
        }
        sb.append(second);

        return sb.toString();
    }

    public static String formatDuration(long duration) {
        return formatDurationForced(duration, false);
    }

    public static String formatNumberWithDelimiter(long number, int stringId) {
        // The resource's text serves as the Locale language code; a different code discards the
        // cached formatter.
        String language = AppContextHolder.getContext().getString(stringId);
        if (TimeFormat.language == null || !TextUtils.equals(language, TimeFormat.language)) {
            RecorderLog.logInfo("TimeUtil", "[formatNumberWithDelimiter] language changed from " + TimeFormat.language
                    + " to " + language);
            numberFormat = null;
            TimeFormat.language = language;
        }
        if (numberFormat == null) {
            DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(new Locale(TimeFormat.language));
            // "#,###" groups digits in threes with the locale's separator, so 1234567 becomes
            // "1,234,567" for English.
            numberFormat = new DecimalFormat("#,###", decimalSymbols);
        }
        return numberFormat.format(number);
    }

}
