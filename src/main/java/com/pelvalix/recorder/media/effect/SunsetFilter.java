/*
 * Builds a colour-matrix preset with saturation 1.15, red gain 1.15, blue lowered to 0.85, and red
 * raised by 0.03.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Sunset preset: evening red.
 */
public class SunsetFilter extends ColorMatrixFilter {

    public SunsetFilter() {
        super(saturation(1.15f, 1.15f, 0.95f, 0.85f), 0.03f, 0f, 0f);
    }
}
