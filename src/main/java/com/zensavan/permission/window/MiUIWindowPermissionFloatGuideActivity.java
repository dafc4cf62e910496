/*
 * Shows a short-lived guidance overlay on top of the permission screen. onCreate sets the layout
 * and, half a second later, inflates the stubbed guide view. It wires the close button and root
 * view to finish, and arms both a timed finish and a home-key listener that also finishes. Every
 * exit goes through the overridden finish, which drops the exit animation.
 */
package com.zensavan.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.util.HomeKeyMonitor;
import com.zensavan.threading.ThreadHelper;

public class MiUIWindowPermissionFloatGuideActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, MiUIWindowPermissionFloatGuideActivity.class);
        // A non-Activity context has no task of its own, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private View guideView;

    @Override
    protected boolean isTriggerStartProcess() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_window_permission_guide_layout);
        scheduleGuideShow();
    }

    private void scheduleGuideShow() {
        ThreadHelper.postDelayed(() -> showGuidance(), 500L);
    }

    private void showGuidance() {
        // A ViewStub can be inflated only once, so the inflated view is kept and reused if
        // showGuidance runs again.
        if(guideView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.miui_guidance_view);
            guideView = viewStub.inflate();
        }
        View rootView = guideView.findViewById(R.id.miui_guidance_root_view);
        TextView hint = guideView.findViewById(R.id.hint);
        hint.setText(R.string.durec_guide_open_popup_window_permission_text);
        guideView.findViewById(R.id.close).setOnClickListener(v -> onCloseClicked(v));
        rootView.setOnClickListener(v -> onRootClicked(v));
        // the guide closes itself after five seconds
        ThreadHelper.postDelayed(this::finish, 5000L);
        // The listener's callback is onWindowCheckDone, which finishes the activity and returns
        // true.
        registerWindowCheck();
    }

    @Override
    public String getActivityAlias() {
        return "MiUIWindowPermissionFloatGuideActivity";
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onRootClicked(View view) {
        finish();
    }

    private void registerWindowCheck() {
        HomeKeyMonitor.registerListener(this, "MiUIWindowPermissionFloatGuideActivity", () -> onWindowCheckDone());
    }

    /**
     * Reports true to HomeKeyMonitor after finishing the activity.
     */
    private boolean onWindowCheckDone() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the overlay vanish with no transition, whichever
        // path called finish.
        overridePendingTransition(0, 0);
    }
}
