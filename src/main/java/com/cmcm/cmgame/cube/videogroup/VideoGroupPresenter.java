/*
 * Presenter for the video-group row. Its onBind does nothing, because the holder's bind fills the
 * grid itself from cached card data.
 */
package com.cmcm.cmgame.cube.videogroup;

import com.cmcm.cmgame.common.presenter.CardPresenter;
import com.cmcm.cmgame.cube.CubeItemView;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;

class VideoGroupPresenter extends CardPresenter<CubeItemView> {

    public VideoGroupPresenter(CubeItemView cubeItemView) {
        super(cubeItemView);
    }

    @Override
    public void onBind(CubeLayoutInfo layoutInfo, int position) {

    }
}
