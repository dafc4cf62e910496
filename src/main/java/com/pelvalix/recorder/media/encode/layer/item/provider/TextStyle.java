/*
 * Mutable settings for drawing text: the string, size, color, typeface, an optional shadow with
 * its radius, and a flag for sizing relative to the screen; toString prints every field except the
 * typeface on one line.
 */
package com.pelvalix.recorder.media.encode.layer.item.provider;

import android.graphics.Typeface;

public class TextStyle {
    public String text;
    public float size;
    public int color;
    public Typeface typeface;
    public boolean hasShadow;
    public float shadowRadius;

    public boolean ratioToScreen;

    public TextStyle() {

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Text(").append(text).append(" size:")
                .append(size).append(" color:")
                .append(color).append(" hasShadow:")
                .append(hasShadow).append(" shadowRadius:")
                .append(shadowRadius).append(" ratio:")
                .append(ratioToScreen).append(")");
        return builder.toString();
    }
}
