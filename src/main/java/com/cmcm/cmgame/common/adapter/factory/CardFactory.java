package com.cmcm.cmgame.common.adapter.factory;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.cube.CubeContainer;

/**
 * Makes the holders of one kind of cube card: which layout entries it takes, its layout, its holder.
 */
public abstract class CardFactory {
    private final CubeContainer cubeContainer;

    public CardFactory(CubeContainer cubeContainer) {
        this.cubeContainer = cubeContainer;
    }

    public CubeContainer getCubeContainer() {
        return cubeContainer;
    }

    public abstract boolean isMatch(Object data, int position);

    public abstract int getLayoutId();

    public abstract RecyclerView.ViewHolder createViewHolder(View itemView);
}
