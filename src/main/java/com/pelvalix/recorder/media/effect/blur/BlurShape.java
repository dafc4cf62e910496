/*
 * The three mosaic shapes for which BlurFilter builds and caches a filter.
 */
package com.pelvalix.recorder.media.effect.blur;

/**
 * Blur shape
 */
public enum BlurShape {
    RECT, BLUR, HEXAGON
}
