/*
 * Runs lazyInit once per view, and only after the fragment is both resumed and visible. Visibility
 * comes from either setUserVisibleHint or onHiddenChanged. Each of the three triggers updates one
 * flag and then calls tryLazyInit. Because of that, resume and visibility events may arrive in
 * either order.
 */
package com.zensavan.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zensavan.util.RecorderLog;

/**
 * 处理有懒加载的fragment
 */
public abstract class LayzBaseFragment extends Fragment {
    private String tag = LayzBaseFragment.class.getSimpleName();
    private boolean lazyinit = false;
    /**
     * Starts false, so a fragment that never gets a hint or a hidden change never runs lazyInit.
     */
    private boolean isVisibleToUser = false;
    private boolean isResumed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        tryLazyInit();
    }

    private void tryLazyInit() {
        // Example: a true hint before onResume finds isResumed false and waits; onResume then
        // calls again with both flags true, and lazyInit runs.
        if (!lazyinit && isVisibleToUser && isResumed) {
            lazyInit();
            // Set only after lazyInit returns, so an exception thrown there leaves the flag false.
            lazyinit = true;
            RecorderLog.logDebug(tag, "lazyinit is run");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isVisibleToUser = !hidden;
        tryLazyInit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these flags lets lazyInit run again for a recreated view. Visibility is kept:
        // losing the view does not hide the fragment, and a view recreated from the back stack
        // gets no new hint.
        lazyinit = false;
        isResumed = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        tryLazyInit();
    }

    protected abstract void lazyInit();
}
