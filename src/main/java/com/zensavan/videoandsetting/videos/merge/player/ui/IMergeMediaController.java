/*
 * Contract for a progress control that is bound to a MergeRender and then follows playback
 * progress through seekTo.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;

public interface IMergeMediaController {

    void bind(MergeRender mergeRender);

    /**
     * 播放进度发生改变，跟随拖动到指定进度
     * @param progress 当前播放内容进度
     */
    void seekTo(int progress);

}
