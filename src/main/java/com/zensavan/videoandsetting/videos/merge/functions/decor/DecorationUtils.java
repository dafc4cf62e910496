/*
 * Moves a decoration's rectangle so that its rotated bounds overlap a shrunken render area,
 * keeping its size. The area is shrunk by a margin first. When the rotated bounds miss it, the
 * center shifts on each axis just far enough to touch it.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;

public class DecorationUtils {
    private static final String TAG = "dus";

    public static void adjustDecorPosIfNecessary(Context context, RectF pos, float rotate, Rect renderArea) {
        // The margin is eight times the default decoration space, capped at five pixels under half
        // the smaller side; a 1000 by 600 area caps it at 295.
        int space = 8 * context.getResources().getDimensionPixelSize(R.dimen.durec_text_decor_default_space_size);
        int smallSidePixels = Math.min(renderArea.width(), renderArea.height()) / 2;
        space = Math.min(smallSidePixels - 5, space);
        //将area按空间收缩
        renderArea.left += space;
        renderArea.top += space;
        renderArea.right -= space;
        renderArea.bottom -= space;

        RecorderLog.logInfo(TAG, "pos:" + pos.toString());
        RecorderLog.logInfo(TAG, "area:" + renderArea.toString());


        RectF rotateRect = new RectF();

        float cx = pos.centerX();
        float cy = pos.centerY();
        Matrix t = new Matrix();
        t.setRotate(rotate, cx, cy);
        t.mapRect(rotateRect, pos);
        cx = rotateRect.centerX();
        cy = rotateRect.centerY();
        RecorderLog.logInfo(TAG, "rotate:" + rotateRect.toString());
        boolean intersect = rotateRect.intersect(renderArea.left, renderArea.top, renderArea.right,
                renderArea.bottom);
        if (!intersect) {
            RecorderLog.logInfo(TAG, "not intersect");
            if (rotateRect.right < renderArea.left) {
                cx += renderArea.left - rotateRect.right;
            }
            if (rotateRect.bottom < renderArea.top) {
                cy += renderArea.top - rotateRect.bottom;
            }
            if (rotateRect.left > renderArea.right) {
                cx -= rotateRect.left - renderArea.right;
            }

            if (rotateRect.top > renderArea.bottom) {
                cy -= rotateRect.top - renderArea.bottom;
            }
        }
        // Rebuilds pos around the center with its old width and height; with no shift, pos stays
        // where it was.
        pos.left = cx - pos.width() / 2;
        pos.right = cx * 2 - pos.left;
        pos.top = cy - pos.height() / 2;
        pos.bottom = cy * 2 - pos.top;

        RecorderLog.logInfo(TAG, "final pos:" + pos.toString());

    }
}
