/*
 * Presenter for a flow-ad row: each bind asks the view to load an ad for the row's position and
 * ignores the layout info.
 */
package com.cmcm.cmgame.cube.flowad;

import com.cmcm.cmgame.common.presenter.CardPresenter;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;

class FlowAdPresenter extends CardPresenter<FlowAdView> {

    FlowAdPresenter(FlowAdView view) {
        super(view);
    }

    @Override
    public void onBind(CubeLayoutInfo layoutInfo, int position) {
        getView().loadAd(position);
    }
}
