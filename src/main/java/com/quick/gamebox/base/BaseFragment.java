/*
 * Base fragment that inflates a subclass layout, releases its presenter's view reference when the
 * view is destroyed, and loads data lazily. onLazyLoad runs once per created view, as soon as the
 * view exists and the user-visible hint is true, whichever of onCreateView or setUserVisibleHint
 * comes last. Back presses go first to shouldInterceptBack, then through BackHandlerUtils.
 */
package com.quick.gamebox.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.utils.fragmentBackHandler.BackHandler;
import com.quick.gamebox.utils.fragmentBackHandler.BackHandlerUtils;

public abstract class BaseFragment<T extends WeakViewHolder<? extends BaseView>> extends Fragment implements BackHandler {

    private T presenter;
    public static  String className;
    /**
     * needsLoad is set again on every onCreateView, so a recreated view loads again; viewCreated
     * ignores a visibility hint that arrives before the view exists.
     */
    private boolean needsLoad, viewCreated;

    public T getPresenter() {
        return presenter;
    }

    public void setPresenter(T presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        className = getClass().getCanonicalName();
        viewCreated = true;
        needsLoad = true;
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        loadIfVisible();
        return view;
    }

    protected void initView(View view) {

    }

    /**
     * 是否需要拦截back事件
     */
    public boolean shouldInterceptBack() {
        return false;
    }

    @Override
    public void onDestroyView() {
        if (null != presenter) {
            presenter.release();
        }
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public final boolean onBackPressed() {
        // getViewPager returns null here, so unless it is overridden the handleBackPress branch
        // runs.
        return shouldInterceptBack() || (getViewPager() == null ? BackHandlerUtils.handleBackPress(this) :
                BackHandlerUtils.handlePagerBackPress(getViewPager()));
    }

    @Deprecated
    public ViewPager getViewPager() {
        return null;
    }

    protected abstract int getLayoutId();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadIfVisible();
        }
    }

    private void loadIfVisible() {
        if (viewCreated && needsLoad && getUserVisibleHint()) {
            // Cleared before onLazyLoad, so a visibility change during loading cannot start a
            // second load.
            needsLoad = false;
            onLazyLoad();
        }
    }

    /**
     * 若添加到TabLayout, 则需要实现懒加载(即当前Fragment被选中时, 才加载对应数据), 实现此方法
     */
    protected void onLazyLoad() {
    }
}
