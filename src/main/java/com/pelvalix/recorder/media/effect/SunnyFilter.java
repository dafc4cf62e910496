/*
 * Builds a colour-matrix preset with saturation 1.15, gains 1.08, 1.05, 0.95, and red and green
 * raised by 0.03.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Sunny preset: bright yellowish.
 */
public class SunnyFilter extends ColorMatrixFilter {

    public SunnyFilter() {
        super(saturation(1.15f, 1.08f, 1.05f, 0.95f), 0.03f, 0.03f, 0f);
    }
}
