/*
 * Abstract FrameLayout base for playback progress controls. Subclasses supply bind and seekTo from
 * IMergeMediaController and may override two hooks that do nothing by default.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 统一定制封装播放进度控件
 */
public abstract class MergeMediaController extends FrameLayout implements IMergeMediaController {

    public MergeMediaController(Context context) {
        super(context);
    }

    public MergeMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MergeMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MergeMediaController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * No-op by default; override to react to enable changes.
     */
    public void setControllerEnable(boolean enabled) {

    }

    /**
     * No-op by default; override to update the maximum progress when the duration changes.
     */
    public void updateControllerMaxProgressWhenDurationChange() {

    }

}
