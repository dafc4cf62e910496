package com.pelvalix.recorder.media.effect;

/**
 * Whitening preset: brightened skin tones.
 */
public class WhiteningFilter extends ColorMatrixFilter {

    public WhiteningFilter() {
        super(saturation(0.95f, 1.1f, 1.1f, 1.1f), 0.05f, 0.05f, 0.05f);
    }
}
