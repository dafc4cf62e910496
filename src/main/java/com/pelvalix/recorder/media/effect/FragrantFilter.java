package com.pelvalix.recorder.media.effect;

/**
 * Fragrant preset: warm and bright.
 */
public class FragrantFilter extends ColorMatrixFilter {

    public FragrantFilter() {
        super(saturation(1.05f, 1.06f, 1.02f, 0.96f), 0.03f, 0.02f, 0f);
    }
}
