package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel;

/**
 * Called each time the user moves a wheel from one item to the next.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
