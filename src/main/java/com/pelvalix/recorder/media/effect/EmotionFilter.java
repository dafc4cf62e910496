/*
 * Builds a colour-matrix preset with saturation 1.15, red gain 1.08, green and blue 0.95, and no
 * offset.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Emotion preset: warm contrasty.
 */
public class EmotionFilter extends ColorMatrixFilter {

    public EmotionFilter() {
        super(saturation(1.15f, 1.08f, 0.95f, 0.95f), 0f, 0f, 0f);
    }
}
