/*
 * Builds a colour-matrix preset with full saturation, red gain 0.92, blue gain 1.1 and 0.03 added
 * to blue.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Cool preset: blue tint.
 */
public class CoolFilter extends ColorMatrixFilter {

    public CoolFilter() {
        super(saturation(1f, 0.92f, 1f, 1.1f), 0f, 0f, 0.03f);
    }
}
