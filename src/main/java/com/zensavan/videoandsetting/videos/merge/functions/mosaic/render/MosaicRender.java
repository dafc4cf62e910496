/*
 * Drives the player's mosaic filter during playback. For a global progress value it finds the
 * merge item that contains it and converts it to a position inside that item. It then selects the
 * first mosaic snippet of that item whose time span covers the position, or clears the selection.
 * Any data change clears the selection until the next progress update.
 */
package com.zensavan.videoandsetting.videos.merge.functions.mosaic.render;

import com.zensavan.videoandsetting.player.filter.mosaic.VideoMosaicFilter;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class MosaicRender extends Render {
    public static final String NAME = "MosaicRender";
    private VideoMosaicFilter mMosaicWall;

    public MosaicRender(MergeMediaPlayer mediaPlayer) {
        super(mediaPlayer);
        this.mMosaicWall = mediaPlayer.getMosaicWall();
    }

    @Override
    public void renderWhenDataChanged(MergeUnit mergeInfo) {
        mMosaicWall.unSelected();
    }

    @Override
    public void renderProgress(MergeUnit mergeInfo, long progress) {
        if (!isEnable()) {
            return;
        }
        long tempProgress = progress;
        MergeItem match = null;
        // Subtracts each item's full length until the remainder fits: with lengths 5000 and 3000
        // and progress 6200, the first item is skipped and the second matches at local progress
        // 1200. Progress past the last item matches nothing and leaves the selection as it was.
        for (MergeItem mergeItem : mergeInfo.mergeItems) {
            long maxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
            if (tempProgress < maxProgress) {
                match = mergeItem;
                break;
            }
            tempProgress -= maxProgress;
        }
        if (match != null) {
            drawMosaic(tempProgress, match);
        }
    }

    private void drawMosaic(long progress, MergeItem mergeItem) {
        if (mergeItem == null) {
            return;
        }
        long targetId = -1;
        for (MosaicSnippetInfo snippetInfo : mergeItem.getMosaicInfoList()) {
            // Both ends are inclusive; with overlapping snippets the first in list order wins, and
            // a negative id is handled like no match.
            if (snippetInfo.startTime <= progress
                    && snippetInfo.endTime >= progress) {
                targetId = snippetInfo.id;
                break;
            }
        }
        if (targetId >= 0) {
            mMosaicWall.selectMosaic(targetId);
        } else {
            mMosaicWall.unSelected();
        }
    }
}
