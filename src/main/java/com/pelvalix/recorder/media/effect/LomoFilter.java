package com.pelvalix.recorder.media.effect;

/**
 * Lomo preset: saturated with darkened tones.
 */
public class LomoFilter extends ColorMatrixFilter {

    public LomoFilter() {
        super(saturation(1.3f, 1.05f, 1.05f, 0.9f), -0.03f, -0.03f, -0.02f);
    }
}
