/*
 * Builds a colour-matrix preset with saturation 1.05, blue gain 1.08 and the largest offset, 0.06.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Fairy preset: dreamy violet.
 */
public class FairyFilter extends ColorMatrixFilter {

    public FairyFilter() {
        super(saturation(1.05f, 1.03f, 0.98f, 1.08f), 0.04f, 0.02f, 0.06f);
    }
}
