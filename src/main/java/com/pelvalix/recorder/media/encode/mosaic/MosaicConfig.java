/*
 * Holds one mosaic entry: a time range in microseconds, a mask bitmap and a blur shape. The
 * constructor stores its own immutable ARGB_8888 copy of the given bitmap.
 */
package com.pelvalix.recorder.media.encode.mosaic;

import android.graphics.Bitmap;
import android.util.Pair;

import com.pelvalix.recorder.media.effect.blur.BlurShape;

/**
 * 马赛克配置
 */
public class MosaicConfig {
    public Pair<Long, Long> range; // us
    public Bitmap bitmap;
    public BlurShape style;

    /**
     * bmp must not be null, because copy is called on it right away.
     */
    public MosaicConfig(Pair<Long, Long> r, Bitmap bmp, BlurShape st) {
        this.range = r;
        // 生成ARGB_8888的不可变副本
        this.bitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);
        this.style = st;
    }

    @Override
    public String toString() {
        return "MosaicConfig{" +
                "rangeUs=" + range +
                ", bitmap=" + bitmap +
                ", style=" + style +
                '}';
    }
}
