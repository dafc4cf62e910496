package com.pelvalix.recorder.media.effect;

/**
 * Calm preset: desaturated and cool.
 */
public class CalmFilter extends ColorMatrixFilter {

    public CalmFilter() {
        super(saturation(0.8f, 0.95f, 1f, 1.05f), 0f, 0.01f, 0.03f);
    }
}
