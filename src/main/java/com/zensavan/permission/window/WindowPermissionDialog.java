/*
 * Full-screen, transparent DialogFragment that asks for the overlay permission and cannot be
 * cancelled by a touch outside. The confirm button starts WindowPermissionActivity and a
 * ConditionPoller together. The notification button only dismisses. The notice layout toggles its
 * selected state, and the CacheFlags key showWindowPermissionDialogKey mirrors that state. The
 * float window is launched with true from the grant callback, from the poller's completion, or
 * from a recheck 500 ms after a denial that finds the permission.
 */
package com.zensavan.permission.window;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import cache.flags.CacheFlags;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.RecorderLauncher;
import com.zensavan.WindowPermissionConfig;
import com.zensavan.util.ConditionPoller;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.threading.ThreadHelper;

public class WindowPermissionDialog extends DialogFragment implements View.OnClickListener {

    private ConstraintLayout noticeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must be called before the dialog's content is set, so all window setup
        // happens here, before the view is inflated.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        //去除padding
        window.getDecorView().setPadding(0, 0, 0, 0);
        // MATCH_PARENT on both sides together with the transparent background lets the inflated
        // layout cover the whole screen.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.window_permission_dialog, null);
        bindViews(view);
        // Logged each time the view is created, including when the fragment is recreated.
        Analytics.getInstance().logEvent("window_dialog_perssion_show");
        return view;
    }

    private void bindViews(View rootView) {
        TextView tvSure = rootView.findViewById(R.id.dialog_perssion_sure);
        TextView tvNotification = rootView.findViewById(R.id.dialog_perssion_notification);
        noticeLayout = rootView.findViewById(R.id.dialog_permission_notice);
        tvSure.setOnClickListener(this);
        tvNotification.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialog_perssion_sure) {
            Analytics.getInstance().logEvent("window_dialog_perssion_sure_click");
            // Confirming with the notice selected sets the flag again; the flag is cleared only by
            // the notice toggle.
            if(noticeLayout.isSelected()){
                  CacheFlags.setFlag(WindowPermissionConfig.showWindowPermissionDialogKey);
            }
            WindowPermissionActivity.start(getActivity(), new WindowPermissionActivity.PermissionCallback() {
                @Override
                public void onRequestStart() {
                    // Reached only when the request started, so the guide overlay is shown over
                    // the permission screen.
                    if (AppPermissionChecker.getInstance().isMiui()) {
                        MiUIWindowPermissionFloatGuideActivity.start(getActivity());
                    }
                }

                @Override
                public void onRequestGranted() {
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    RecorderLauncher.launchFloatWindow(getContext(), true);
                }

                @Override
                public void onRequestDenied() {
                     // The permission is read again 500 ms after the denial report, and the float
                     // window launches if the permission is present by then.
                     ThreadHelper.postDelayed(()->recheckPermission(),500L);
                }

                private void recheckPermission() {
                    // The fragment may have been detached within the delay, and getContext would
                    // then have no context to give.
                    if (!isAdded()) {
                        return;
                    }
                    boolean hasWindowPermission = AppPermissionChecker.getInstance().hasWindowPermission(getContext());
                    if(hasWindowPermission) {
                        RecorderLauncher.launchFloatWindow(getContext(), true);
                    }
                }

                @Override
                public void onRequestEnd() {

                }

                @Override
                public void onRequestError() {

                }
            }, "page");
            // Runs alongside the permission request. When the poller completes, it dismisses the
            // dialog and launches the float window with true.
            ConditionPoller.start(getContext(), new ConditionPoller.Callback() {
                @Override
                public void onCompleted() {
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    RecorderLauncher.launchFloatWindow(getContext(), true);
                }
            });
        } else if (id == R.id.dialog_perssion_notification) {
            if(noticeLayout.isSelected()){
                CacheFlags.setFlag(WindowPermissionConfig.showWindowPermissionDialogKey);
            }
            getDialog().dismiss();
        } else if(id==R.id.dialog_permission_notice) {
            // The flag follows the new selection state: set when selected, cleared otherwise.
            noticeLayout.setSelected(!noticeLayout.isSelected());
            if(noticeLayout.isSelected()){
                CacheFlags.setFlag(WindowPermissionConfig.showWindowPermissionDialogKey);
            }else{
                CacheFlags.clear(WindowPermissionConfig.showWindowPermissionDialogKey);
            }
        }
    }


}
