/*
 * Applies speed changes to timestamps and durations, using the configs sorted by range start.
 * getSpeedAt gives the speed of the first range that holds a time, or 1. mapTime builds a running
 * output clock from one call to the next. getScaledDuration splits a span into parts at normal
 * speed and parts inside speed ranges, and isSpeedUpRange compares that result with the raw
 * length.
 */
package com.pelvalix.recorder.media.speed;

import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the speed configs by their time range.
 */
public class SpeedHelper {

    public SpeedHelper(List<SpeedConfig> configs) {
        if (configs == null || configs.isEmpty()) {
            this.configs = null;
            return;
        }
        this.configs = new ArrayList<>(configs.size());
        this.configs.addAll(configs);
        Collections.sort(this.configs, new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                return compareRange((SpeedConfig) left, (SpeedConfig) right);
            }

            public int compareRange(SpeedConfig leftConfig, SpeedConfig rightConfig) {
                // The start difference is clamped to -1..1 before the int cast, so a gap longer
                // than an int does not flip its sign.
                return (int) Math.max(Math.min(TimeUtil.getRangeStart(leftConfig.range) - TimeUtil.getRangeStart(rightConfig.range), 1L), -1L);
            }
        });
    }

    public float getSpeedAt(long timestampUs) {
        if (configs == null)
            return 1f;
        // Ranges are sorted by start, so where ranges overlap the one that starts earliest wins.
        for (SpeedConfig config : configs) {
            if (TimeUtil.isInRange(timestampUs, config.range)) {
                return config.speed;
            }
        }
        return 1f;
    }


    private long outputUs;
    private long lastTimeUs;
    public long mapTime(long timeUs) {
        float speed = getSpeedAt(timeUs);
        // The output clock moves by the absolute gap since the last call divided by the speed:
        // going from 0 to 1,000,000 µs at speed 2 adds 500,000. lastTimeUs starts at 0, so the
        // first call measures from 0.
        outputUs = (long) (outputUs + Math.abs(timeUs - lastTimeUs) / speed);
        lastTimeUs = timeUs;
        return outputUs;
    }

    public long getScaledDuration(long startUs, long endUs) {
        if (startUs >= endUs) return 0;
        if (configs == null || configs.isEmpty()) {
            return endUs - startUs;
        }
        long duration = 0;
        for (SpeedConfig config : configs) {
            if (config.range == null) {
                // A config with no range applies its speed to all of the rest of the span.
                duration += (long) ((endUs - startUs) / config.speed);
                startUs = endUs;
                break;
            }
            long rangeEnd = Math.min(config.range.second, endUs);
            if (TimeUtil.isInRange(startUs, config.range)) {
                duration += (long) ((rangeEnd - startUs) / config.speed);
                startUs = rangeEnd;
            } else if (config.range.first >= startUs && config.range.first < endUs) {
                duration += config.range.first - startUs;
                duration += (long) ((rangeEnd - config.range.first) / config.speed);
                startUs = rangeEnd;

            } else if (config.range.first >= endUs) {
                duration += endUs -startUs;
                startUs = rangeEnd;
            }
            if (rangeEnd >= endUs) {
                break;
            }
        }
        if (startUs < endUs) {
            duration += endUs - startUs;
        }
        return duration;
    }

    /**
     * @return true 表示加速区间
     */
    public boolean isSpeedUpRange(long startUs, long endUs) {
        if (startUs >= endUs) return false;
        long oriDur = endUs - startUs;
        long pitchDur = getScaledDuration(startUs, endUs);

        Logger.d("SpeedHelper", "oriDur:" + oriDur + " speedDur:" + pitchDur);
        // Counts as sped up only when the scaled length is under two thirds of the raw one: 3 s
        // out of 4 s is not, since 3 is not under 2.67.
        return (pitchDur < 2 * oriDur /3) ? true : false;
    }


    /**
     * Null when no configs were given, and every method then behaves as speed 1.
     */
    private final List<SpeedConfig> configs;
}
