/*
 * Sets playback speed from per-clip speed segments: renderProgress walks the clips in order, finds
 * the one holding the overall progress, converts that progress into the clip's own time, and
 * applies the speed of the segment covering it, or 1 when no segment matches.
 */
package com.zensavan.videoandsetting.videos.merge.functions.speed.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class SpeedRender extends Render {
    public final static String NAME = "SpeedRender";

    public SpeedRender(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void renderWhenDataChanged(MergeUnit mergeUnit) {
        // When enabled nothing happens here; when disabled the player is reset to normal speed.
        if (isEnable()) {
            return;
        }
        mPlayer.setVideoSpeed(1.0f);
    }

    @Override
    public void renderProgress(MergeUnit mergeUnit, long mergeVideoProgress) {
        if (!isEnable()) {
            return;
        }

        float speed = -1f;
        long videoDuration = 0;
        for (MergeItem mergeItem : mergeUnit.mergeItems) {
            long currentDuration = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
            videoDuration += currentDuration;

            // videoDuration is the cumulative end of the current clip; example: with clips of 5000
            // and 8000 and progress 6000, the first ends at 5000 and is skipped, and the second
            // gets local progress 6000 - 5000 = 1000.
            if (!mergeItem.isVideo() || mergeItem.speedInfos.isEmpty() || videoDuration <= mergeVideoProgress) {
                continue;
            }

            long videoProgress= MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem, (int)(mergeVideoProgress- (videoDuration - currentDuration)));
            for (SpeedSnippetInfo speedSnippetInfo : mergeItem.speedInfos) {
                // Both bounds are inclusive, so a time equal to startTime or endTime matches.
                if (videoProgress < speedSnippetInfo.startTime ||  videoProgress> speedSnippetInfo.endTime) {
                    continue;
                }
                speed = speedSnippetInfo.speed;
                break;
            }
            // The search ends at the first clip reached here, whether or not a segment matched.
            break;

        }

        // The initial -1, or any non-positive snippet speed, falls back to 1.
        if (!(speed > 0)) {
            speed = 1;
        }
        mPlayer.setVideoSpeed(speed);
    }
}
