/*
 * A java.text.Format that renders a millisecond count as "MM:SS" or "HH:MM:SS" and parses
 * colon-separated fields back into milliseconds. format reduces the count to whole seconds through
 * fromMillis before splitting it into fields. parseObject sums the fields as seconds and converts
 * back with toMillis.
 */
package com.zensavan.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class DurationFormat extends Format {

    public enum DurationUnit {
        MS;
    }

    private DurationUnit unit = DurationUnit.MS;

    public DurationFormat(DurationUnit unit) {
        this.unit = unit;
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
        // Non-numbers are ignored, and the buffer is returned unchanged.
        if (object instanceof Number) {
            return appendDuration(((Number) object).longValue(), buffer);
        }
        return buffer;
    }

    @Override
    public Object parseObject(String input, ParsePosition position) {

        // split drops trailing empty strings, so input made only of colons yields no fields.
        String[] fields = input.substring(position.getIndex()).split(":");
        if (fields.length <= 0) {
            position.setErrorIndex(position.getIndex());
            return null;
        }

        // count starts at the end index: the start position, plus one per separating colon, plus
        // each field's length. The loop walks it back, so a field that fails to parse reports its
        // own start as the error index.
        int count = position.getIndex() + fields.length - 1;
        for (String field : fields) {
            count += field.length();
        }
        int end = count;

        long ret = 0;
        long factor = 1;
        try {
            for (int i = fields.length - 1; i >= 0; i--) {
                count -= fields[i].length();
                // Fields are weighted right to left by powers of 60: "01:02:03" gives 3 + 2*60 +
                // 1*3600 = 3723 seconds, returned as 3723000 ms.
                ret += Long.parseLong(fields[i]) * factor;
                factor *= 60;
                count--;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            position.setErrorIndex(count);
            return null;
        }
        position.setIndex(end);
        return toMillis(ret, unit);
    }

    private StringBuffer appendDuration(long duration, StringBuffer buffer) {
        duration = fromMillis(duration, unit);
        long hour, minute, second;

        hour = duration / 3600;
        minute = (duration / 60) % 60;
        second = duration % 60;
        // Hours appear only when nonzero: 3723000 ms formats as "01:02:03" and 65000 ms as
        // "01:05".
        if (hour > 0) {
            if (hour < 10) {
                buffer.append('0');
            }
            buffer.append(hour);
            buffer.append(":");
        }
        if (minute < 10) {
            buffer.append('0');
        }
        buffer.append(minute);
        buffer.append(":");

        if (second < 10) {
            buffer.append('0');
        }
        buffer.append(second);
        return buffer;
    }

    private static long toMillis(long duration, DurationUnit unit) {
        // With MS, seconds are multiplied by 1000; a null unit leaves the value as it is.
        if (DurationUnit.MS.equals(unit)) {
            return duration * 1000;
        }
        return duration;
    }

    private static long fromMillis(long duration, DurationUnit unit) {
        if (DurationUnit.MS.equals(unit)) {
            return duration / 1000;
        }
        return duration;
    }
}
