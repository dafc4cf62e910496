package com.pelvalix.recorder.media.effect;

/**
 * Air preset: light, airy and slightly cool.
 */
public class AirFilter extends ColorMatrixFilter {

    public AirFilter() {
        super(saturation(0.9f, 0.98f, 1.02f, 1.08f), 0.03f, 0.03f, 0.04f);
    }
}
