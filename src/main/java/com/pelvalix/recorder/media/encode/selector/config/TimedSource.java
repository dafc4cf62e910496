/*
 * A named source value with a microsecond time range; the name selects FilterRenderer's filter.
 */
package com.pelvalix.recorder.media.encode.selector.config;

import android.util.Pair;

public class TimedSource<T> {
    public String name;
    public T src;
    public Pair<Long, Long> rangeUs;
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
