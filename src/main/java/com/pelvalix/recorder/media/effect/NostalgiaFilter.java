/*
 * Builds a colour-matrix preset with saturation 0.45, where lr = 0.299*0.55 ≈ 0.164; red gain
 * 1.12, blue 0.78.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Nostalgia preset: sepia-like.
 */
public class NostalgiaFilter extends ColorMatrixFilter {

    public NostalgiaFilter() {
        super(saturation(0.45f, 1.12f, 1f, 0.78f), 0.04f, 0.02f, 0f);
    }
}
