package com.pelvalix.recorder.media.effect;

/**
 * Sakura preset: soft pink highlights.
 */
public class SakuraFilter extends ColorMatrixFilter {

    public SakuraFilter() {
        super(saturation(1f, 1.08f, 0.98f, 1.04f), 0.05f, 0.02f, 0.04f);
    }
}
