/*
 * Base class for components driven by a merge player's state. Progress, item time and data changes
 * arrive through no-op hooks that subclasses override. isEnable is only stored here, for callers
 * or subclasses to check.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public abstract class Render {
    protected MergeMediaPlayer mPlayer;
    protected boolean isEnable;

    public Render(MergeMediaPlayer player) {
        mPlayer = player;
    }

    public void enable(boolean enable) {
        isEnable = enable;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void renderProgress(MergeUnit mergeUnit, long progress) {

    }

    public void renderItem(MergeUnit mergeUnit, long time) {

    }

    public void renderWhenDataChanged(MergeUnit mergeUnit) {

    }
}
