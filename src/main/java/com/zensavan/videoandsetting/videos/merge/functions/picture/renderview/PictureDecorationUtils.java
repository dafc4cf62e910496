/*
 * Recomputes each picture snippet's center against a width-by-height frame. Each fractional
 * snippet becomes a pixel rectangle. DecorationUtils.adjustDecorPosIfNecessary may then move it,
 * given the snippet's rotation and the frame bounds. The resulting center is written back as
 * fractions, while width, aspectRatio and rotate stay unchanged.
 */
package com.zensavan.videoandsetting.videos.merge.functions.picture.renderview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zensavan.videoandsetting.videos.merge.functions.decor.DecorationUtils;
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;

import java.util.List;

public class PictureDecorationUtils {
    public static final int MIN_ADD_SNIPPET_TIME = 1000; // the least snippet time

    public static void updatePictureInfo(Context context, List<PictureSnippetInfo> decorInfoList,
            int width, int height) {
        if (null == decorInfoList || decorInfoList.isEmpty()) {
            return;
        }
        // One bounds rect and one scratch RectF are reused for every snippet in the list.
        Rect parentBounds = new Rect(0, 0, width, height);
        RectF workingRectF = new RectF();
        for (PictureSnippetInfo decorInfo : decorInfoList) {
            float centerX = decorInfo.centerX * width;
            float centerY = decorInfo.centerY * height;
            float workWidth = decorInfo.width * width;
            // Height comes from the aspect ratio: width 0.4 of 1000 pixels is 400, and aspectRatio
            // 2 gives 200, so a center at (500, 300) yields the rect 300,200 to 700,400.
            float workHeight = workWidth / decorInfo.aspectRatio;
            workingRectF.set(centerX - workWidth / 2, centerY - workHeight / 2, centerX
                    + workWidth / 2, centerY + workHeight / 2);
            DecorationUtils.adjustDecorPosIfNecessary(context, workingRectF, decorInfo.rotate,
                    parentBounds);
            // Only the center is written back, divided by the same frame size so it stays a
            // fraction.
            decorInfo.centerX = workingRectF.centerX() / width;
            decorInfo.centerY = workingRectF.centerY() / height;
        }
    }
}
