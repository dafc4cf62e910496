/*
 * Shows a guide dialog and then asks AppPermissionChecker for notification permission, reporting
 * the outcome to one static listener. startForResult stores the listener and starts the activity.
 * onCreate reads the extras and either shows the guide or, for type "function", asks at once. Once
 * the request returns, onActivityResult checks the real notification setting, and treats an answer
 * within 300 ms as already handled. finish clears the listener, so each start needs its own.
 */
package com.zensavan.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.view.CustomDialog;

/**
 * 跳转到管理界面授予通知权限
 */
public class RequestNotificationPermissionActivity extends BaseActivity {

    /**
     * Set just before the checker is asked, so onActivityResult can measure how long the answer
     * took.
     */
    private long startTime;

    /**
     * Static so the caller's listener survives the activity launch; each startForResult overwrites
     * it, so only one request is tracked at a time.
     */
    private static NotificationPermissionListener resultListener;

    private String permissionType;
    private String message;
    private String fromSource;

    private CheckBox checkBox;

    public static void startForResult(Activity activity, NotificationPermissionListener listener) {
        startForResult(activity, null, null, null, listener);
    }

    public static void startForResult(Activity activity, String type, NotificationPermissionListener listener) {
        startForResult(activity, type, null, null, listener);
    }

    public static void startForResult(Activity activity, String type, String message, String fromSource, NotificationPermissionListener listener) {
        resultListener = listener;
        Intent intent = new Intent(activity, RequestNotificationPermissionActivity.class);
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("type", type);
        }
        intent.putExtra("message", message);
        intent.putExtra("from", fromSource);
        // Request code 13 is also the code this activity checks in its own onActivityResult.
        activity.startActivityForResult(intent, 13);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // Type "function" skips the guide dialog and asks immediately.
        if (TextUtils.equals(permissionType, "function")) {
            finishWithPermissionResult();
        } else {
            showGuideDialog(this, message);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            permissionType = intent.getStringExtra("type");
            message = intent.getStringExtra("message");
            if (message == null) {
                // The default message is built from the app name string; fromSource falls back to
                // "noti_permission_dialog".
                message = getString(R.string.durec_allow_notification_permission_prompt, getString(R.string.app_name));
            }
            fromSource = intent.getStringExtra("from");
            if (fromSource == null) {
                fromSource = "noti_permission_dialog";
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RecorderLog.logInfo("ReqNonPermonAcity", "onActivityResult");
        if (requestCode == 13) {
            long duration = System.currentTimeMillis() - startTime;
            // Example: asked at time t and answered at t+120 gives a duration of 120, so
            // onAlreadyHandled is called. Answered at t+4000, the current notification setting
            // decides between onGranted and onDenied. A negative duration also goes to that check.
            if (duration >= 0 && duration <= 300) {
                // the result came back almost at once
                if (resultListener != null) {
                    resultListener.onAlreadyHandled();
                }
                finish();
                // Returning here keeps finish from running a second time on this path.
                return;
            } else {
                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    if (resultListener != null) {
                        resultListener.onDenied();
                    }
                } else if (resultListener != null) {
                    resultListener.onGranted();
                }
            }
        }
        // Any other request code also ends the activity.
        finish();
    }

    private void showGuideDialog(Context context, String message) {
        CustomDialog customDialog = new CustomDialog(context);
        customDialog.setTitle(null);
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            finishWithPermissionResult();
            dialog.dismiss();
        };
        View view = LayoutInflater.from(context).inflate(R.layout.durec_permission_guide_dialog_layout, null);
        ImageView iconView = view.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.mipmap.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = view.findViewById(R.id.emoji_message);
        messageView.setText(message);
        View checkboxGroup = view.findViewById(R.id.durec_noti_permission_guide_checkbox_group);
        checkBox = view.findViewById(R.id.durec_noti_permission_guide_checkbox);
        // The stored flag, not the checkbox's own toggle, sets its state; a tap on the checkbox is
        // forwarded to the group, so both routes flip the flag once.
        checkboxGroup.setOnClickListener(this::onGuideCheckboxClicked);
        checkBox.setOnClickListener(v -> clickView(checkboxGroup, v));

        customDialog.setView(view);
        customDialog.setPositiveButton(R.string.durec_common_confirm, onClickListener);
        customDialog.setCanceledOnTouchOutside(true);
        // Cancelling the guide, for example by touching outside, counts as a denial.
        customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (resultListener != null) {
                    resultListener.onDenied();
                }
                finish();
            }
        });
        customDialog.show();
    }

    private void onGuideCheckboxClicked(View v) {
        // Flips the persisted config flag and mirrors the new value into the checkbox.
        boolean isChecked = !DurecConfig.getInstance(this).isNamnpg();
        checkBox.setChecked(isChecked);
        DurecConfig.getInstance(this).setNamnpg(isChecked);
    }

    private static void clickView(View v1, View v2) {
        v1.performClick();
    }

    private void finishWithPermissionResult() {
        startTime = System.currentTimeMillis();
        // A result of 1 is reported as already handled and the activity finishes. Any other
        // positive value leaves the activity open for onActivityResult. Zero or less reports
        // onUnavailable, clears the Asnpg setting and finishes.
        int currBtnType = AppPermissionChecker.getInstance().requestNotificationPermission(this);
        RecorderLog.logInfo("ReqNonPermonAcity", "type:" + currBtnType);
        if (currBtnType > 0) {
            switch (currBtnType) {
                case 1:
                    if (resultListener != null) {
                        resultListener.onAlreadyHandled();
                    }
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            if (resultListener != null) {
                resultListener.onUnavailable();
            }
            DurecConfig.getInstance(this).setAsnpg(false);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the static listener after finishing keeps a later result from reaching a stale
        // caller and drops its reference.
        resultListener = null;
    }

    public interface NotificationPermissionListener {
        /**
         * notifications are enabled after returning from the request
         */
        void onGranted();

        /**
         * notifications are still disabled, or the guide dialog was cancelled
         */
        void onDenied();

        void onAlreadyHandled();

        void onUnavailable();
    }

    @Override
    protected boolean isTriggerStartProcess() {
        return false;
    }

    @Override
    public String getActivityAlias() {
        return "requestNotificationPermissionActivity";
    }
}
