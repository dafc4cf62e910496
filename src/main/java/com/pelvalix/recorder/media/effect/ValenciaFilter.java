/*
 * Builds a colour-matrix preset with saturation 1.05, red gain 1.08, blue 0.9, and offsets 0.04
 * red, 0.02 green.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Valencia preset: golden fade.
 */
public class ValenciaFilter extends ColorMatrixFilter {

    public ValenciaFilter() {
        super(saturation(1.05f, 1.08f, 1f, 0.9f), 0.04f, 0.02f, 0f);
    }
}
