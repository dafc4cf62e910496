/*
 * Only passes fixed arguments to the ColorMatrixFilter constructor and adds no behavior of its
 * own.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Antique preset: faded yellowish.
 */
public class AntiqueFilter extends ColorMatrixFilter {

    public AntiqueFilter() {
        super(saturation(0.5f, 1.1f, 1f, 0.8f), 0.05f, 0.03f, 0f);
    }
}
