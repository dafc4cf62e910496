/*
 * Applies the focused clip's rotation to the player: renderItem finds the MergeItem whose unique
 * id equals focusedItem and hands its rotation value to setRotate.
 */
package com.zensavan.videoandsetting.videos.merge.functions.rotation.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class RotationRender extends Render {
    public final static String NAME = "RotationRender";
    public RotationRender(MergeMediaPlayer player) {
        super(player);
    }


    @Override
    public void renderItem(MergeUnit mergeUnit, long focusedItem) {
        // A null or empty unit returns without touching the player, so the previous rotation stays
        // in effect.
        if (mergeUnit == null || mergeUnit.mergeItems.isEmpty()) {
            return;
        }
        MergeItem rotateMergeItem = null;
        for (MergeItem mergeItem : mergeUnit.mergeItems) {
            if (mergeItem.getUniqueId() == focusedItem) {
                rotateMergeItem = mergeItem;
                break;
            }
        }

        // A disabled render, no clip with that id, or a clip without rotation info resets the
        // player to 0.
        if (!isEnable() || rotateMergeItem == null || rotateMergeItem.rotationInfo == null) {
            mPlayer.setRotate(0);
            return;
        }
        mPlayer.setRotate(rotateMergeItem.rotationInfo.rotation);
    }
}
