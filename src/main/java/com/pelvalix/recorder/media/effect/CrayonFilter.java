/*
 * Builds a colour-matrix preset with saturation 1.3, every gain 1.02, and 0.02 added to each
 * channel.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Crayon preset: flat saturated.
 */
public class CrayonFilter extends ColorMatrixFilter {

    public CrayonFilter() {
        super(saturation(1.3f, 1.02f, 1.02f, 1.02f), 0.02f, 0.02f, 0.02f);
    }
}
