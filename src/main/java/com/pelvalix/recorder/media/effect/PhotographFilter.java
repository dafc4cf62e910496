package com.pelvalix.recorder.media.effect;

/**
 * Photograph preset: print-like muted colours.
 */
public class PhotographFilter extends ColorMatrixFilter {

    public PhotographFilter() {
        super(saturation(0.85f, 1.02f, 1f, 0.95f), 0.02f, 0.02f, 0f);
    }
}
