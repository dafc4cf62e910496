/*
 * Base for presenters of cube cards. The view is fixed at construction, the container is attached
 * later, and bindData hands each layout entry and its position to the subclass's onBind.
 */
package com.cmcm.cmgame.common.presenter;

import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.cube.CubeItemView;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;

/**
 * Binds one cube card's data to its view.
 */
public abstract class CardPresenter<V extends CubeItemView> {
    private V view;
    /**
     * Null until setCubeContainer is called, so onBind code must not assume it is set.
     */
    private CubeContainer cubeContainer;

    public CardPresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public CubeContainer getCubeContainer() {
        return cubeContainer;
    }

    public void setCubeContainer(CubeContainer container) {
        this.cubeContainer = container;
    }

    public void bindData(CubeLayoutInfo layoutInfo, int position) {
        onBind(layoutInfo, position);
    }

    public abstract void onBind(CubeLayoutInfo layoutInfo, int position);

    public void release() {
    }
}
