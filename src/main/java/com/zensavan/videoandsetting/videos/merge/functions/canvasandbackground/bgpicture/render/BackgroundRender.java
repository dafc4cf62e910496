/*
 * Sends one merge item's background to the player: either the video itself or a bitmap, plus its
 * blur level. When the render is disabled, both methods clear the background bitmap instead.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.render;

import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.toolview.PicturesShowView;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class BackgroundRender extends Render {
    public static final String NAME = "BackgroundRender";

    public BackgroundRender(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void renderWhenDataChanged(final MergeUnit mergeUnit) {
        // A data change only clears the background when disabled; the chosen background is drawn
        // later by renderItem.
        if( !isEnable ) {
            mPlayer.setBackgroundBitmap(null);
        }
    }

    @Override
    public void renderItem(final MergeUnit mergeUnit, final long uniqueId) {
        if( !isEnable ) {
            mPlayer.setBackgroundBitmap(null);
            return;
        }
        MergeItem item = null;
        // The loop does not stop at a match, so if uniqueIds repeat, the last matching item wins.
        for (MergeItem mergeItem : mergeUnit.mergeItems) {
            if (mergeItem.uniqueId == uniqueId) {
                item = mergeItem;
            }
        }

        if (item != null && item.bgImageInfo != null) {
            // type 1: 使用视频本身作为背景
            if(item.bgImageInfo.type == PicturesShowView.PICTURE_TYPE_FIRST_FRAME) {
                mPlayer.setBackgroundVideo();
            } else {
                mPlayer.setBackgroundBitmap(item.bgImageInfo.bitmap);
            }
            // Blur is applied after either source is chosen, so the video background is blurred
            // the same way as a bitmap.
            mPlayer.setBackgroundBlur(item.bgImageInfo.blur);
        } else {
            // An unknown uniqueId or an item with no background both clear the bitmap.
            mPlayer.setBackgroundBitmap(null);
        }
    }

}
