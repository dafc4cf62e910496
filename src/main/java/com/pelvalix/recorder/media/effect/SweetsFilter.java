/*
 * Builds a colour-matrix preset with saturation 1.15, red 1.08 and blue 1.05 over green 0.96, both
 * raised 0.03.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Sweets preset: candy pink.
 */
public class SweetsFilter extends ColorMatrixFilter {

    public SweetsFilter() {
        super(saturation(1.15f, 1.08f, 0.96f, 1.05f), 0.03f, 0f, 0.03f);
    }
}
