package com.pelvalix.recorder.media.util;

import android.util.Pair;

/**
 * Tests of a time against a range Pair(startUs, endUs), both ends in the same unit. A null range
 * has no limits (a layer such as the recording watermark sets none): it holds every time, never
 * ends and is the longest.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long getStart(Pair<Long, Long> range) {
        return range.first;
    }

    public static long getRangeStart(Pair<Long, Long> range) {
        return range.first;
    }

    public static long duration(Pair<Long, Long> range) {
        if (range == null) {
            return Long.MAX_VALUE;
        }
        return range.second - range.first;
    }

    /** A range is valid when both ends are set, the start is not negative and the end lies after it. */
    public static boolean isValid(Pair<Long, Long> range) {
        return range != null && range.first != null && range.second != null
                && range.first >= 0 && range.second > range.first;
    }

    /** The time lies past the end of the range. */
    public static boolean isAfter(long time, Pair<Long, Long> range) {
        return range != null && time > range.second;
    }

    public static boolean isExpired(long time, Pair<Long, Long> range) {
        return range != null && time > range.second;
    }

    public static boolean isStarted(long time, Pair<Long, Long> range) {
        return range == null || time >= range.first;
    }

    /** start <= time < end. */
    public static boolean isInRange(long time, Pair<Long, Long> range) {
        return range == null || time >= range.first && time < range.second;
    }

    /** start <= time <= end. */
    public static boolean isWithin(long time, Pair<Long, Long> range) {
        return contains(time, range);
    }

    public static boolean contains(long time, Pair<Long, Long> range) {
        return range == null || contains(time, range.first, range.second);
    }

    public static boolean contains(long time, long start, long end) {
        return time >= start && time <= end;
    }

    public static boolean inRange(long time, long start, long end) {
        return time >= start && time < end;
    }

    public static boolean overlaps(Pair<Long, Long> a, Pair<Long, Long> b) {
        return a == null || b == null || a.first <= b.second && b.first <= a.second;
    }
}
