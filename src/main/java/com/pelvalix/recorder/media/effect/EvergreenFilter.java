/*
 * Builds a colour-matrix preset with full saturation, green gain 1.08 plus offset 0.03, red 0.95,
 * blue 0.98.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Evergreen preset: green tint.
 */
public class EvergreenFilter extends ColorMatrixFilter {

    public EvergreenFilter() {
        super(saturation(1f, 0.95f, 1.08f, 0.98f), 0f, 0.03f, 0f);
    }
}
