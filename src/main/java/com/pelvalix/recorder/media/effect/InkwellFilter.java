package com.pelvalix.recorder.media.effect;

/**
 * Inkwell preset: black and white.
 */
public class InkwellFilter extends ColorMatrixFilter {

    public InkwellFilter() {
        super(saturation(0f, 1f, 1f, 1f), 0f, 0f, 0f);
    }
}
