/*
 * Pairs one speed multiplier with the (start, end) time range it applies to, a range that toString
 * labels as microseconds.
 */
package com.pelvalix.recorder.media.speed;

import android.util.Pair;

public class SpeedConfig {
    public Pair<Long, Long> range;
    public float speed;

    /**
     *
     * @param range 加/减速的时间(start, end)范围
     * @param speed  速度倍率
     */
    public SpeedConfig(Pair<Long, Long> range, float speed) {
        this.range = range;
        this.speed = speed;
    }

    @Override
    public String toString() {
        // A null range prints as null instead of failing.
        return "SpeedConfig"
                + " rangeUs:<" + (range != null ? (range.first +"~"+ range.second) : null) + ">"
                + " speed:" + speed;
    }
}
