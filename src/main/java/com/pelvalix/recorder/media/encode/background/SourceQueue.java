/*
 * Hands out background sources by timestamp. takeFrame scans the list in order, drops sources
 * whose time pair TimeUtil.isAfter reports as passed, and returns the first source whose pair
 * contains the time. hasFrame answers the same question for an interval without changing the list.
 * A queue built from a null source has a null list, and every method then returns null or false or
 * does nothing.
 */
package com.pelvalix.recorder.media.encode.background;

import android.util.Pair;

import com.pelvalix.recorder.media.util.ScaleUtil;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class SourceQueue {
    private final List<BackgroundSource> sources;
    private ScaleUtil.ScaleType mode = ScaleUtil.ScaleType.UNKNOWN;

    public SourceQueue(BackgroundSource src) {
        if (src != null) {
            sources = new ArrayList<>(1);
            sources.add(src);
        } else {
            sources = null;
        }
    }

    public void setMode(ScaleUtil.ScaleType type) {
        mode = type;
    }

    /**
     * Passed sources are collected first and removed after the loop, because removing inside the
     * for-each would throw ConcurrentModificationException; the scan stops at the first matching
     * source, so sources after it are not checked.
     */
    public BackgroundSource takeFrame(long time) {
        if (null == sources) {
            return null;
        }
        List<BackgroundSource> objects = new ArrayList<>();
        BackgroundSource result = null;
        for (BackgroundSource source : sources) {
            if (TimeUtil.isAfter(time, source.timestamps)) {
                objects.add(source);
            } else if (TimeUtil.isWithin(time, source.timestamps)) {
                result = source;
                break;
            }
        }
        sources.removeAll(objects);
        return result;
    }

    public boolean hasFrame(Pair<Long, Long> time) {
        if (null == sources) {
            return false;
        }
        for (BackgroundSource source : sources) {
            if (TimeUtil.overlaps(time, source.timestamps)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        if (sources != null) {
            sources.clear();
        }
    }
}
