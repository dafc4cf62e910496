/*
 * Applies the original audio volume of the item being rendered to the main player. renderItem
 * finds the MergeItem with the given unique id and, for a video item, passes its audioVolume to
 * setVideoVolume. isEnable is overridden to return true, so the full-volume branch is not taken in
 * this class.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

/**
 * 视频原声音渲染
 */
public class VideoAudioRender extends Render {

    public static final String NAME = "VideoAudioRender";

    public VideoAudioRender(MergeMediaPlayer mPlayer) {
        super(mPlayer);
    }

    @Override
    public void renderItem(MergeUnit mergeUnit, long uniqueId) {
        MergeItem currentItem = null;
        // Linear search in which the first matching id wins. If nothing matches, or the match is
        // not a video, the current volume is left unchanged.
        for(MergeItem item : mergeUnit.mergeItems){
            if (item.getUniqueId() == uniqueId) {
                currentItem = item;
                break;
            }
        }
        if(currentItem == null || !currentItem.isVideo()){
            return;
        }
        if(!isEnable()){
            mPlayer.setVideoVolume(1f);
            return;
        }
        mPlayer.setVideoVolume(currentItem.audioVolume);
    }

    @Override
    public boolean isEnable() {
        return true;
    }
}
