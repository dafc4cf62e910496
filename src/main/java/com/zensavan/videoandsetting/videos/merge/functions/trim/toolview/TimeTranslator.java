/*
 * Snaps a cursor position to the maximum time when the position sits on the last whole multiple of
 * the scale at or below that maximum.
 */
package com.zensavan.videoandsetting.videos.merge.functions.trim.toolview;

public class TimeTranslator {

    /**
     * 当裁剪的时候, 滑到最后一个刻度线应该滑到最大的时间, 怎么计算呢?
     * @param viewPos
     * @param viewMaxPos
     * @return
     */
    public static long adjustEndTime(long viewPos, long viewMaxPos) {
        return adjustEndTime(viewPos, viewMaxPos, 100);
    }

    public static long adjustEndTime(long viewPos, long viewMaxPos, int scale) {
        long maxTime = viewMaxPos;
        // For example, max 12345 with scale 100 gives ratio 123, so position 12300 returns 12345
        // and every other position is returned unchanged; a scale of 0 throws ArithmeticException.
        long ratio = maxTime / scale;
        if (viewPos == ratio * scale) {
            return maxTime;
        }
        return viewPos;
    }

}
