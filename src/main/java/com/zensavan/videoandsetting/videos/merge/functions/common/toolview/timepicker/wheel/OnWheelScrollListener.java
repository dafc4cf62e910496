package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel;

/**
 * Called when the user starts and stops dragging a wheel.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
