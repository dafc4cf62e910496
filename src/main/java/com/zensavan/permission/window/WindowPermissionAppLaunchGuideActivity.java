/*
 * Explains the overlay permission before requesting it. onCreate requires a non-empty
 * "extra_source" string, then inflates the guide stub and wires the OK, cancel and single-OK
 * buttons plus a checkbox tied to DurecConfig's Namfpg flag. Either OK button launches
 * WindowPermissionActivity with source "page" and relays each event to the static callback when
 * one is set. Every relayed event except onRequestStart also finishes this activity, and cancel
 * and back report onRequestDenied. finish nulls the static callback after super.finish.
 */
package com.zensavan.permission.window;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;

public class WindowPermissionAppLaunchGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static and null-checked at every use; finish resets it, so it reports for one guide session
     * only.
     */
    private static WindowPermissionActivity.PermissionCallback callback;
    private String source;
    private View guideView;
    private CheckBox checkBox;

    @Override
    protected boolean isTriggerStartProcess() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_window_permission_guide_layout);
        Intent intent = getIntent();
        // With no intent or an empty source there is nothing to configure, so the activity closes
        // before its views are wired.
        if (intent == null) {
            finish();
            return;
        }
        source = intent.getStringExtra("extra_source");
        if (TextUtils.isEmpty(source)) {
            finish();
            return;
        }
        setupViews();
    }

    private void setupViews() {
        // The stub can inflate only once, so the inflated view is kept for any later call.
        if (guideView == null) {
            ViewStub mHeaderStub = (ViewStub) findViewById(R.id.guide_view);
            guideView = mHeaderStub.inflate();
        }
        TextView textView = guideView.findViewById(R.id.durec_window_permission_guide_tips);
        textView.setText(getString(R.string.durec_turn_on_pop_window_prompt, getString(R.string.app_name)));
        ImageView guide_gif = (ImageView) guideView.findViewById(R.id.durec_window_permission_guide_gif);
        loadGif(guide_gif);

        TextView durec_ok_btn = (TextView) findViewById(R.id.durec_ok_btn);
        durec_ok_btn.setOnClickListener(this);
        TextView durec_cancel_btn = (TextView) findViewById(R.id.durec_cancel_btn);
        durec_cancel_btn.setOnClickListener(this);

        TextView durec_single_ok_btn = (TextView) findViewById(R.id.durec_single_ok_btn);
        durec_single_ok_btn.setOnClickListener(this);

        View checkboxGroup = findViewById(R.id.durec_window_permission_guide_checkbox_group);
        checkBox = findViewById(R.id.durec_window_permission_guide_checkbox);
        // The checkbox starts from the stored Namfpg value rather than any saved view state.
        checkBox.setChecked(DurecConfig.getInstance(this).isNamfpg());
        checkboxGroup.setOnClickListener(v -> onCheckboxGroupClicked(v));
        // A tap on the checkbox first toggles the box itself. The forwarded group click then sets
        // the box to the negated stored flag and saves that value, so the view and the config stay
        // in step.
        checkBox.setOnClickListener(v -> clickThrough(checkboxGroup, v));

        // From "settings" only the single OK button shows. INVISIBLE keeps the space of the OK
        // button and the checkbox group, while GONE collapses the cancel button.
        if (TextUtils.equals(source, "settings")) {
            durec_ok_btn.setVisibility(View.INVISIBLE);
            durec_cancel_btn.setVisibility(View.GONE);
            checkboxGroup.setVisibility(View.INVISIBLE);
            durec_single_ok_btn.setVisibility(View.VISIBLE);
        }
    }

    private void onCheckboxGroupClicked(View v) {
        // The toggle reads the stored flag, not the checkbox. For example, a stored false makes
        // both the checkbox and the config true.
        boolean isSelected = !DurecConfig.getInstance(this).isNamfpg();
        checkBox.setChecked(isSelected);
        DurecConfig.getInstance(this).setNamfpg(isSelected);
    }

    private static void clickThrough(View clickView, View alteredPressView) {
        // Runs the group's click listener, and with it onCheckboxGroupClicked.
        clickView.performClick();
    }

    private void loadGif(ImageView view) {
        AppPermissionChecker.getInstance().loadGuideGif(this, view);
    }

    @Override
    public void onClick(View v) {
        // Both OK buttons lead to the same request; other ids are ignored.
        if (v.getId() == R.id.durec_ok_btn || v.getId() == R.id.durec_single_ok_btn) {
            startPermissionRequest();
        } else if (v.getId() == R.id.durec_cancel_btn) {
            onCancelClicked();
        }
    }

    private void startPermissionRequest() {
        WindowPermissionActivity.start(this, new WindowPermissionActivity.PermissionCallback() {
            @Override
            public void onRequestStart() {
                if (callback != null) {
                    callback.onRequestStart();
                }
                // onRequestStart fires only for a nonzero request result. The extra guide overlay
                // then appears over the permission screen when isMiui is true.
                if (AppPermissionChecker.getInstance().isMiui()) {
                    MiUIWindowPermissionFloatGuideActivity.start(WindowPermissionAppLaunchGuideActivity.this);
                }
            }

            @Override
            public void onRequestGranted() {
                if (callback != null) {
                    callback.onRequestGranted();
                }
                finish();
            }

            @Override
            public void onRequestDenied() {
                if (callback != null) {
                    callback.onRequestDenied();
                }
                finish();
            }

            @Override
            public void onRequestEnd() {
                if (callback != null) {
                    callback.onRequestEnd();
                }
                finish();
            }

            @Override
            public void onRequestError() {
                if (callback != null) {
                    callback.onRequestError();
                }
                finish();
            }
        }, "page");
    }

    private void onCancelClicked() {
        if (callback != null) {
            callback.onRequestDenied();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a denial and is reported the same way as cancel.
        RecorderLog.logInfo("WindowPermissionGuideActivity", "onBackPressed" + callback);
        if (callback != null) {
            callback.onRequestDenied();
        }
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "WindowPermissionAppLaunchGuideActivity";
    }

    @Override
    public void finish() {
        super.finish();
        callback = null;
    }
}
