/*
 * Builds a colour-matrix preset with saturation 1.1, red gain 1.1, blue 0.92, and offsets 0.05
 * red, 0.02 green.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Sunrise preset: morning orange.
 */
public class SunriseFilter extends ColorMatrixFilter {

    public SunriseFilter() {
        super(saturation(1.1f, 1.1f, 1f, 0.92f), 0.05f, 0.02f, 0f);
    }
}
