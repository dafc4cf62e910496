/*
 * Base RecyclerView holder that pairs each item view with one presenter, created once when the
 * holder is built. Binding runs the subclass hook first and then passes the container and item to
 * the presenter. Unbinding releases the presenter. The holder can also open a URI through
 * GameLauncher when the view has a context.
 */
package com.cmcm.cmgame.gamedata.holder;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.common.presenter.CardPresenter;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.launcher.GameLauncher;

/**
 * item holder的基类
 *
 */

public abstract class CubeItemHolder<T extends CardPresenter> extends RecyclerView.ViewHolder {

    private T mPresenter;

    protected CubeItemHolder(View itemView) {
        super(itemView);
        // createPresenter runs inside the superclass constructor, so a subclass's own field
        // initializers and constructor body have not run yet and its fields still hold defaults
        // here.
        mPresenter = createPresenter();
    }

    public void bind(CubeLayoutInfo item, CubeContainer container, int position) {
        // The subclass hook runs before the presenter sees the data, so view setup done in
        // onBindItem is already in place when bindData runs.
        onBindItem(item, container, position);

        // The container is handed to the presenter before bindData, and it is replaced on every
        // bind.
        mPresenter.setCubeContainer(container);
        mPresenter.bindData(item, position);
    }

    public void unbind() {
        mPresenter.release();
    }

    protected void onBindItem(CubeLayoutInfo item, CubeContainer container, int position) {
    }

    public T getPresenter() {
        return mPresenter;
    }

    protected abstract T createPresenter();

    /**
     * 外链跳转
     */
    protected void openUri(Uri uri) {
        // A null URI or a view without a context does nothing and raises no error.
        if (uri == null) {
            return;
        }
        Context context = itemView.getContext();
        if (context == null) {
            return;
        }
        GameLauncher.launch(context, uri);
    }
}
