/*
 * Builds a colour-matrix preset with saturation 0.8, blue gain 0.88, and offsets 0.05, 0.03, 0.01
 * for red, green, blue.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Latte preset: creamy brown.
 */
public class LatteFilter extends ColorMatrixFilter {

    public LatteFilter() {
        super(saturation(0.8f, 1.06f, 1f, 0.88f), 0.05f, 0.03f, 0.01f);
    }
}
