/*
 * Builds a colour-matrix preset with saturation 0.9, gains near 1.02, and 0.05 added equally to
 * all three channels.
 */
package com.pelvalix.recorder.media.effect;

/**
 * Tender preset: soft low-contrast.
 */
public class TenderFilter extends ColorMatrixFilter {

    public TenderFilter() {
        super(saturation(0.9f, 1.03f, 1.02f, 1.02f), 0.05f, 0.05f, 0.05f);
    }
}
