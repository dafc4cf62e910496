/*
 * Card factory for flow-ad rows in the cube list. A row whose layout info has view type "flow_ad"
 * is matched, inflated from the flow-ad item layout and wrapped in a FlowAdHolder.
 */
package com.cmcm.cmgame.cube.flowad;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.adapter.factory.CardFactory;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;

public class FlowAdFactory extends CardFactory {

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return createHolder(itemView);
    }

    @Override
    public boolean isMatch(Object data, int position) {
        // The cast requires every item offered to this factory to be a CubeLayoutInfo; any other
        // type throws ClassCastException.
        return isFlowAd((CubeLayoutInfo) data, position);
    }

    public FlowAdFactory(CubeContainer cubeContainer) {
        super(cubeContainer);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cmgame_sdk_item_view_flow_ad;
    }

    public boolean isFlowAd(CubeLayoutInfo data, int position) {
        // Calling equals on the constant means a null view type simply does not match instead of
        // throwing.
        return "flow_ad".equals(data.getView());
    }

    public FlowAdHolder createHolder(View itemView) {
        return new FlowAdHolder(itemView);
    }
}
