package com.pelvalix.recorder.media.render.filter.type;

/**
 * Where a filter sits in the preview chain: before the video, on the video layer, or after it.
 */
public enum FilterLayer {
    BEFORE, VIDEO, AFTER
}
