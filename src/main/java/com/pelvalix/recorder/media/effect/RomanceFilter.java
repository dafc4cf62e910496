package com.pelvalix.recorder.media.effect;

/**
 * Romance preset: warm pink tint.
 */
public class RomanceFilter extends ColorMatrixFilter {

    public RomanceFilter() {
        super(saturation(1.05f, 1.1f, 0.97f, 1.02f), 0.04f, 0f, 0.02f);
    }
}
