package com.pelvalix.recorder.media.render.filter.type;

/**
 * How a filter draws: PARAM reads a texture and renders offscreen, OVERLAY draws over the current target.
 */
public enum DrawType {
    PARAM, OVERLAY
}
