/*
 * Keeps the player's PictureWall in step with a MergeUnit's picture snippets.
 * renderWhenDataChanged rebuilds the wall from scratch with every picture hidden and its edit
 * handles off. renderProgress then shows each snippet whose time range contains the playback
 * position and hides the rest. The wall is taken from the player once, at construction.
 */
package com.zensavan.videoandsetting.videos.merge.functions.picture.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.picture.renderview.PictureWall;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.util.List;

public class PictureRender extends Render {
    public static final String NAME = "PictureRender";

    private PictureWall mPictureWall;

    public PictureRender(MergeMediaPlayer player) {
        super(player);
        mPictureWall = player.getPictureWall();
    }

    @Override
    public void renderProgress(MergeUnit updateUnit, long progress) {
        if (!isEnable()) {
            return;
        }
        // hasData skips a null unit or an empty list, but it calls isEmpty, so pictureInfos must
        // not be null at this point.
        if (hasData(updateUnit)) {
            // The progress value is narrowed to int before it is compared with the long start and
            // end times.
            drawPicture((int) progress, updateUnit.pictureInfos);
        }
    }

    @Override
    public void renderWhenDataChanged(MergeUnit updateUnit) {
        // Clearing first keeps repeated data changes from stacking duplicate pictures on the wall.
        mPictureWall.clearPictures();
        for (PictureSnippetInfo snippet : updateUnit.pictureInfos) {
            mPictureWall.addPicture(snippet);
            // Each picture starts hidden until renderProgress finds the playback position inside
            // its range.
            mPictureWall.hidePicture(snippet.id);
        }
        mPictureWall.setEditMode(false);
    }

    private void drawPicture(int progress, List<PictureSnippetInfo> pictureInfos) {
        if (null == pictureInfos) {
            return;
        }
        for (PictureSnippetInfo snippet : pictureInfos) {
            // Both bounds are inclusive: with startTime 1000 and endTime 3000, progress values
            // 1000 and 3000 both show the picture.
            if (progress >= snippet.startTime && progress <= snippet.endTime) {
                mPictureWall.showPicture(snippet.id);
            } else {
                mPictureWall.hidePicture(snippet.id);
            }
        }
    }

    private boolean hasData(MergeUnit updateUnit) {
        return updateUnit != null && !updateUnit.pictureInfos.isEmpty();
    }
}
