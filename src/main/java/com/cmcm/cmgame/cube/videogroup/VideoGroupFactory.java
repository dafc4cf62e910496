/*
 * Card factory for video-group rows in the cube list. A row whose layout info has view type
 * "card_half" is matched, inflated from the group item layout and wrapped in a VideoGroupHolder.
 */
package com.cmcm.cmgame.cube.videogroup;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.adapter.factory.CardFactory;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;

public class VideoGroupFactory extends CardFactory {

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return createHolder(itemView);
    }

    @Override
    public boolean isMatch(Object data, int position) {
        // The cast requires every item offered to this factory to be a CubeLayoutInfo; any other
        // type throws ClassCastException.
        return isCardHalf((CubeLayoutInfo) data, position);
    }

    public VideoGroupFactory(CubeContainer container) {
        super(container);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cmgame_sdk_item_view_group;
    }

    public boolean isCardHalf(CubeLayoutInfo data, int position) {
        // Calling equals on the constant means a null view type simply does not match instead of
        // throwing.
        return "card_half".equals(data.getView());
    }

    public VideoGroupHolder createHolder(View itemView) {
        return new VideoGroupHolder(itemView);
    }
}
