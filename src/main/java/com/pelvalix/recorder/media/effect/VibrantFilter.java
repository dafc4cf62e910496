/*
 * Builds an untinted colour-matrix preset with saturation 1.4: lr = 0.299*(1-1.4) = -0.1196, so
 * red's own weight is 1.2804.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Vibrant preset: strongly saturated.
 */
public class VibrantFilter extends ColorMatrixFilter {

    public VibrantFilter() {
        super(saturation(1.4f, 1f, 1f, 1f), 0f, 0f, 0f);
    }
}
