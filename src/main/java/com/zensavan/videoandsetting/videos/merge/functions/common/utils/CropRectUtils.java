/*
 * Maps a crop rectangle, given in fractions of the frame from 0 to 1, from one rotation to another
 * in steps of a quarter turn.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

import android.graphics.RectF;

public class CropRectUtils {

    /**
     *
     * @param previousRotation 上一帧的旋转角度
     * @param rotation         当前帧的旋转角度
     * @param cropRect         上一帧上裁剪的矩形
     */
    public static RectF updateCropRectBy(int previousRotation, int rotation, RectF cropRect) {
        // The net turn is brought into the range 0–359: going from 90 to 0 gives -90, which
        // becomes 270.
        int rotate = rotation - previousRotation;
        if (rotate < 0) {
            rotate = rotate + 360;
        }
        rotate = rotate % 360;
        // With a null rectangle or no net turn, the same object is returned. Otherwise a copy is
        // changed, so the input stays intact. A turn that is not a multiple of 90 returns an
        // unchanged copy.
        if (cropRect == null || rotate == 0) {
            return cropRect;
        }
        RectF rectF = new RectF(cropRect);
        float left = rectF.left;
        float top = rectF.top;

        float width = rectF.width();
        float height = rectF.height();
        if (rotate == 90) {
            // 90 maps each point (x, y) to (1-y, x), and width and height swap. For example, (0.1,
            // 0.2, 0.5, 0.4) becomes (0.6, 0.1, 0.8, 0.5).
            rectF.left = 1 - top - height;
            rectF.top = left;
            rectF.right = rectF.left + height;
            rectF.bottom = rectF.top + width;
        } else if (rotate == 180) {
            rectF.left = 1 - left - width;
            rectF.top = 1 - top - height;
            rectF.right = rectF.left + width;
            rectF.bottom = rectF.top + height;
        } else if (rotate == 270) {
            // 270 is the inverse mapping, from (x, y) to (y, 1-x).
            rectF.left = top;
            rectF.top = 1 - left - width;
            rectF.right = rectF.left + height;
            rectF.bottom = rectF.top + width;
        }
        return rectF;
    }
}
