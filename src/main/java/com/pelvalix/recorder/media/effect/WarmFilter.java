/*
 * Builds a colour-matrix preset with saturation 1.05, red gain 1.1, blue 0.9, and red raised by
 * 0.02.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Warm preset: orange tint.
 */
public class WarmFilter extends ColorMatrixFilter {

    public WarmFilter() {
        super(saturation(1.05f, 1.1f, 1f, 0.9f), 0.02f, 0f, 0f);
    }
}
