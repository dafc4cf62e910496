/*
 * Holds one background item for the renderers: a payload of type T, its size, rotation, opacity,
 * crop and scale mode, and the time pair that SourceQueue checks when picking frames.
 */
package com.pelvalix.recorder.media.encode.background;

import android.graphics.RectF;
import android.util.Pair;

import com.pelvalix.recorder.media.util.ScaleUtil;

public class BackgroundSource<T> {
    public boolean isTextureSource = false;
    public int width;
    public int height;
    public int rotation;
    public int opacity;
    public Pair<Long,Long> timestamps;
    public RectF cropRect;
    public ScaleUtil.ScaleType scaleMode = ScaleUtil.ScaleType.CENTER_CROP;
    public T source;
}
