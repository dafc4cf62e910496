/*
 * A piece that knows its id and its start and end times, plus a fixed window of mSlideTime
 * milliseconds at each end. inLeftSlide and inRightSlide test whether a progress value falls
 * inside one of those edge windows.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

/**
 * 区间的表述单元，区间的起始时间，区间的结束时间，用于撑开控件，定位选区提示框位置， 区间是否有文字
 */
public class SlidePiece extends Piece {

    public SlidePiece(long id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getSlideTime() {
        return mSlideTime;
    }

    // 和一般的piece区别的是能够知道滑动窗的长度，能够知道是否在滑动窗内
    public static int PIECE_SLIDE_TIME = 700;
    private int mSlideTime = PIECE_SLIDE_TIME;

    /**
     * Both bounds are inclusive. Example: startTime 1000 with the default 700 matches progress
     * from 1000 to 1700.
     */
    public boolean inLeftSlide(long progress) {
        return progress >= startTime && progress <= startTime + mSlideTime;
    }

    public boolean inRightSlide(long progress) {
        return progress >= endTime - mSlideTime && progress <= endTime;
    }

    @Override
    public long getId() {
        return id;
    }
}
