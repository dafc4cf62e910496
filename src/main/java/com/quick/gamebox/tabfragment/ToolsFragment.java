/*
 * Embeds a HomeActivity inside this fragment through LocalActivityManager: onCreateView starts it
 * and adds its decor view to parent_fl, and resume, pause and view destroy are passed on to the
 * manager. Becoming visible posts "checkWelcomeAndUpdate" on EventBus.
 */
package com.quick.gamebox.tabfragment;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.HomeActivity;

import org.greenrobot.eventbus.EventBus;

public class ToolsFragment extends BaseFragment{

    private FrameLayout parentLayout;
    private View rootView;
    /**
     * Owns the embedded activity; it is set to null in onDestroyView, so the null checks in
     * onResume and onPause skip it after the view is gone.
     */
    private LocalActivityManager localActivityManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        parentLayout = rootView.findViewById(R.id.parent_fl);

        // The true argument puts the manager in single-activity mode.
        localActivityManager = new LocalActivityManager(getActivity(), true);
        localActivityManager.dispatchCreate(savedInstanceState);

        // Cleared first, so only one decor view is attached.
        parentLayout.removeAllViews();

        Intent intent = new Intent();
        intent.setClass(getActivity(), HomeActivity.class);
        parentLayout.addView(embedActivity("HomeActivity", intent));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (localActivityManager != null) {
            localActivityManager.dispatchResume();
        }
    }

    @Override
    public void onPause() {
        if (localActivityManager != null) {
            // Passes whether the host is finishing, so the embedded activity can treat this pause
            // as final.
            localActivityManager.dispatchPause(getActivity() != null && getActivity().isFinishing());
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (localActivityManager != null) {
            localActivityManager.dispatchDestroy(true);
            localActivityManager = null;
        }
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tools;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            EventBus.getDefault().post("checkWelcomeAndUpdate");
        }
    }

    /**
     * id is the key the manager files the started activity under; the decor view of that
     * activity's window is returned for embedding.
     */
    private View embedActivity(String id, Intent intent) {
        return localActivityManager.startActivity(id, intent).getDecorView();
    }
}
