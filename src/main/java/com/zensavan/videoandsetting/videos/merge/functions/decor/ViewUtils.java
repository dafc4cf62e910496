/*
 * Tests on which side of the line through two points a given point lies, using the sign of the
 * line's equation A·x + B·y + C.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.graphics.PointF;

public class ViewUtils {
    /**
     * 判断点与直线之间的位置
     */
    public static boolean isOnLeftHand(PointF leftTopPoint, PointF rightTopPoint, float x, float y) {
        return isOnLeftHand(leftTopPoint.x, leftTopPoint.y,
                rightTopPoint.x, rightTopPoint.y,
                x, y);
    }

    /**
     * 判断点与直线之间的位置
     */
    public static boolean isOnLeftHand(float x1, float y1, float x2, float y2, float x, float y) {
        float A = y2 - y1;
        float B = x1 - x2;

        float C = y1 * (x2 - x1) - x1 * (y2 - y1);
        // The expression equals (y2-y1)(x-x1) - (x2-x1)(y-y1). For the line from (0,0) to (1,0),
        // the point (0,1) gives -1, which is true. A point exactly on the line gives false.
        return (A * x + B * y + C) < 0;
    }
}
