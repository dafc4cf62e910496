package com.pelvalix.recorder.media.effect;

/**
 * BlackCat preset: dark and muted.
 */
public class BlackCatFilter extends ColorMatrixFilter {

    public BlackCatFilter() {
        super(saturation(0.6f, 1.05f, 1f, 1f), -0.05f, -0.05f, -0.05f);
    }
}
