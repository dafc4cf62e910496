/*
 * Builds a colour-matrix preset with saturation 0.9 and blue gain 0.9, lifting red by 0.08 and
 * green by 0.05.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Nashville preset: washed-out warm.
 */
public class NashvilleFilter extends ColorMatrixFilter {

    public NashvilleFilter() {
        super(saturation(0.9f, 1.05f, 0.98f, 0.9f), 0.08f, 0.05f, 0f);
    }
}
