/*
 * An activity that only hosts a confirm dialog explaining the overlay permission; any dismissal of
 * the dialog finishes the activity. Confirm launches WindowPermissionActivity with source "dialog"
 * and then dismisses the dialog, so this activity closes while the request runs. Grant launches
 * the float window with false and shows a retry toast, and end shows the same toast. Error opens
 * RequestPermissionFailureActivity with type 2 and sets Afwpg to false, and denial does nothing.
 * The message text depends on the device manufacturer.
 */
package com.zensavan.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.RecorderLauncher;
import com.zensavan.base.BaseActivity;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

public class WindowPermissionFunctionGuideActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, WindowPermissionFunctionGuideActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_window_permission_guide_layout);
        // Clearing FLAG_FULLSCREEN keeps the status bar visible behind the dialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showGuideDialog();
    }

    @Override
    public String getActivityAlias() {
        return "WindowPermissionFunctionGuideActivity";
    }

    private void showGuideDialog() {
        new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setView(createGuideView(this))
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // These callbacks arrive after this activity has finished, because
                        // dialog.dismiss below ends it; they still use it as their Context.
                        WindowPermissionActivity.start(WindowPermissionFunctionGuideActivity.this, new WindowPermissionActivity.PermissionCallback() {
                            @Override
                            public void onRequestStart() {
                                if (AppPermissionChecker.getInstance().isMiui()) {
                                    MiUIWindowPermissionFloatGuideActivity.start(WindowPermissionFunctionGuideActivity.this);
                                }
                            }

                            @Override
                            public void onRequestGranted() {
                                RecorderLauncher.launchFloatWindow(WindowPermissionFunctionGuideActivity.this, false);
                                ToastUtil.showLongToast(R.string.durec_enable_pop_window_retry_feature);
                            }

                            @Override
                            public void onRequestDenied() {

                            }

                            @Override
                            public void onRequestEnd() {
                                ToastUtil.showLongToast(R.string.durec_enable_pop_window_retry_feature);
                            }

                            @Override
                            public void onRequestError() {
                                // Type 2 makes RequestPermissionFailureActivity take its message
                                // from AppPermissionChecker.getFailureMessage.
                                RequestPermissionFailureActivity.start(WindowPermissionFunctionGuideActivity.this, 2);
                                DurecConfig.getInstance(WindowPermissionFunctionGuideActivity.this).setAfwpg(false);
                            }
                        }, "dialog");
                        // The dismissal triggers onDialogDismissed, which finishes this activity
                        // right after the request activity is started.
                        dialog.dismiss();
                    }

                })
                .setOnDismissListener(dialog -> onDialogDismissed(dialog))
                .create().show();

    }

    /**
     * Confirm, cancel and any other dismissal all end the activity here.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }


    private View createGuideView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emojiIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.mipmap.durec_emoji_smile);
        View emojiTitle = view.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);

        TextView messageView = view.findViewById(R.id.emoji_message);
        messageView.setText(getAlertMessage(context));
        return view;
    }

    private String getAlertMessage(Context context) {
        String appName = context.getString(R.string.app_name);
        String manufacturer = AppPermissionChecker.getInstance().getManufacturer();
        // A manufacturer equal to either of the two strings gets its own message. Any other value,
        // including null, gets the generic draw-overlay prompt, since TextUtils.equals returns
        // false for null.
        if (TextUtils.equals(manufacturer, "xiaomi")) {
            return context.getString(R.string.durec_miui_alert_perm_msg, appName);
        } else if (TextUtils.equals(manufacturer, "oppo")) {
            return context.getString(R.string.durec_turn_on_float_window_permission_prompt, appName);
        } else {
            return context.getString(R.string.durec_request_draw_overlay_permission_new_tip, appName);
        }
    }
}
