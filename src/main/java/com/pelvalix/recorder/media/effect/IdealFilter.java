package com.pelvalix.recorder.media.effect;

/**
 * Ideal preset: slightly saturated and bright.
 */
public class IdealFilter extends ColorMatrixFilter {

    public IdealFilter() {
        super(saturation(1.1f, 1.03f, 1.03f, 1f), 0.02f, 0.02f, 0f);
    }
}
