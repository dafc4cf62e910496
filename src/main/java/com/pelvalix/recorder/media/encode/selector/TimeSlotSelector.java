/*
 * Returns its single TimedSource while the time since the first non-negative timestamp lies within
 * that source's range, inclusive at both ends.
 */
package com.pelvalix.recorder.media.encode.selector;

import com.pelvalix.recorder.media.encode.selector.config.TimedSource;

public class TimeSlotSelector {
    private long startUs;
    private TimedSource config;

    public TimeSlotSelector(TimedSource config) {
        this.config = config;
        this.startUs = -1;
    }

    public TimedSource select(long presentationTimeUs) {
        if (presentationTimeUs < 0) { // then skip
            return null;
        }
        // The first valid timestamp becomes the origin of the configured range
        if (startUs < 0) {
            startUs = presentationTimeUs;
        }
        long offsetUs = presentationTimeUs - startUs;
        // For example, with a first call at 5,000,000 and range (0, 2,000,000), calls up to
        // 7,000,000 return config and 7,000,001 returns null.
        if (offsetUs >= (Long) config.rangeUs.first && offsetUs <= (Long) config.rangeUs.second) {
            return config;
        }
        return null;
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public void clear() {
        if (config != null) {
            // With src null, FilterRenderer.render treats the source as absent and returns -2.
            config.src = null;
        }
    }
}
