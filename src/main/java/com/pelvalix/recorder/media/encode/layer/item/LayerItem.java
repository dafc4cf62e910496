/*
 * Mutable data for one overlay layer: size, aspect ratio, center, rotation, a generic source
 * object, a microsecond time range and a layer index that LayerManager assigns from list position
 * and uses for draw order; needSkip returns false here.
 */
package com.pelvalix.recorder.media.encode.layer.item;

import android.util.Pair;

public class LayerItem<T> {
    public float width;
    public float height;
    public float aspectRatio;
    public float centerX;
    public float centerY;
    public T src;
    public float rotation;
    public Pair<Long, Long> rangeUs;
    public boolean ratioToScreen;

    /**
     * 用来区别是第几个层。
     */
    public int layer;

    public boolean needSkip() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // One field per line; rangeUs prints as first/second or null, and ratioToScreen and layer
        // are left out.
        builder.append("width:").append(width).append("\n")
                .append("height:").append(height).append("\n")
                .append("aspectRatio:").append(aspectRatio).append("\n")
                .append("centerX:").append(centerX).append("\n")
                .append("centerY:").append(centerY).append("\n")
                .append("src:").append(src).append("\n")
                .append("rotation:").append(rotation).append("\n")
                .append("rangeUs:").append(rangeUs == null ? "null" : (rangeUs.first + "/" + rangeUs.second));
        return builder.toString();
    }
}
