/*
 * Holds the crop rectangle picked for a merge item and the aspect preset it was made with. update
 * copies another instance's values into this one, and equals compares both fields, so the same
 * rectangle with a different preset is unequal.
 */
package com.zensavan.videoandsetting.videos.merge.functions.crop.model;

import android.graphics.RectF;

import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 裁剪信息,只包含裁剪部分
 */
public class CropInfo {
    /*裁剪区域坐标*/
    public RectF cropRect;
    public static final int TYPE_FREE = 1; // 自由
    public static final int TYPE_1To1 = 2; // 1:1
    public static final int TYPE_4To3 = 3; // 4:3
    public static final int TYPE_3To4 = 4; // 3:4
    public static final int TYPE_16To9 = 5; // 16:9
    public static final int TYPE_9To16 = 6; // 9:16
    @Retention(RetentionPolicy.SOURCE)
    @interface CropRatioType {
    }
    public int typeRatio = TYPE_FREE;

    /**
     * A null source rectangle clears this one and sets typeRatio to 0, which matches none of the
     * TYPE_ constants. An existing RectF is reused through set, so holders of that object see the
     * new coordinates. The argument itself must be non-null.
     */
    public void update(CropInfo cropInfo) {
        if (cropInfo.cropRect == null) {
            cropRect = null;
            typeRatio = 0;
        } else {
            if (cropRect == null)
                cropRect = new RectF(cropInfo.cropRect);
            else
                cropRect.set(cropInfo.cropRect);
            typeRatio = cropInfo.typeRatio;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CropInfo))
            return false;
        return EqualsUtil.objectEquals(cropRect, ((CropInfo) obj).cropRect)
                && typeRatio == ((CropInfo) obj).typeRatio;
    }

    @Override
    public String toString() {
        return ">>CropInfo" +
                "crop \n" + cropRect + "\n"
                + "typeRatio = " + typeRatio;
    }
}
