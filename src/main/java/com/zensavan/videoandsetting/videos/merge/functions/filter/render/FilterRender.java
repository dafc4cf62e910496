/*
 * Applies one merge item's filter to the player preview. renderItem looks up the item in the unit
 * by uniqueId and passes its FilterType to the player. A disabled render sets NONE instead, and an
 * unmatched uniqueId leaves the player's current filter as it was.
 */
package com.zensavan.videoandsetting.videos.merge.functions.filter.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.filter.model.FilterInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.pelvalix.recorder.media.effect.preset.FilterType;

public class FilterRender extends Render {

    public static final String NAME = "Filter";

    private MergeMediaPlayer mMediaPlayer;

    private MergeItem mMergeItem;

    public FilterRender(MergeMediaPlayer player) {
        super(player);
        mMediaPlayer = player;
    }

    @Override
    public void renderItem(MergeUnit mergeUnit, long uniqueId) {
        if (!isEnable()) {
            mMediaPlayer.setMagicFilter(FilterType.NONE);
            return;
        }

        // The match is stored in a field, so it is cleared first and an item found by an earlier
        // call is not kept when no item has this uniqueId.
        mMergeItem = null;
        for (MergeItem item : mergeUnit.mergeItems) {
            if (item.uniqueId == uniqueId) {
                mMergeItem = item;
                break;
            }
        }
        if(mMergeItem == null){
            return;
        }

        // An item without filterInfo falls back to NONE, so a filter set while rendering an
        // earlier item does not stay on this one.
        FilterType filterType = FilterType.NONE;
        if(mMergeItem.filterInfo != null){
            filterType = mMergeItem.filterInfo.filterType;
        }
        mMediaPlayer.setMagicFilter(filterType);
    }
}
