/*
 * Pushes a merge item's crop rectangle to the player. renderItem finds the item in the unit by
 * unique id and passes its rectangle to the image or the video crop setter, depending on the item
 * kind.
 */
package com.zensavan.videoandsetting.videos.merge.functions.crop.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class CropRender extends Render {
    public final static String NAME = "CropRender";

    public CropRender(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void renderItem(MergeUnit model, long uniqueId) {
        if (model == null || model.mergeItems.isEmpty())
            return;
        MergeItem itemTmp = null;
        for (MergeItem item : model.mergeItems) {
            if (item.getUniqueId() == uniqueId) {
                itemTmp = item;
                break;
            }
        }

        // A disabled render, an id not found in the unit, or an item with no crop info all fall
        // through to clearing both crops.
        if (isEnable() && itemTmp != null && itemTmp.cropInfo != null) {
            if (itemTmp.isImage()) {
                mPlayer.setImageCrop(itemTmp.cropInfo.cropRect);
            } else if (itemTmp.isVideo()) {
                mPlayer.setVideoCrop(itemTmp.cropInfo.cropRect);
            }
        } else {
            // Clearing both setters stops a crop set for an earlier item of either kind from
            // staying in effect.
            mPlayer.setVideoCrop(null);
            mPlayer.setImageCrop(null);
        }

    }
}
