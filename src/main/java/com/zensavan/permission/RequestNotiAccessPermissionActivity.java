/*
 * Asks the user to turn on notification listener access, with the message text taken from the
 * "text" extra. A blank or missing text finishes the activity at once; otherwise a dialog is
 * shown. OK registers a one-shot DuNotificationListenerService callback that closes the floating
 * guide, opens the listener settings if needed, and arms a home-key check. It also posts a
 * floating guide window, finishes, and calls onAccessGranted. Cancel shows a failure toast, calls
 * onAccessLost and finishes.
 */
package com.zensavan.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.DuNotificationListenerService;
import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.floatingwindow.PermissionGuidanceWindow;
import com.zensavan.util.HomeKeyMonitor;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

public class RequestNotiAccessPermissionActivity extends BaseActivity {

    private PermissionGuidanceWindow guideWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String text = intent.getStringExtra("text");
            boolean lowmem = intent.getBooleanExtra("lowmem", false);
            // Whitespace-only text counts as missing, so it also falls through to finish().
            if (text != null && text.trim().length() > 0) {
                showPermissionDialog(text, lowmem);
                return;
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // listener is static, so clearing it here keeps a callback from outliving this activity
        // instance.
        listener = null;
    }

    private void showFloatingGuide() {
        // The guide window is posted 200 ms later on the main handler and is built with the
        // application context, because the activity has already finished by then. Nothing is
        // posted if ThreadHelper.init() has not run.
        ThreadHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
                guideWindow = new PermissionGuidanceWindow(getApplicationContext());
                guideWindow.setGravity(Gravity.BOTTOM);
                guideWindow.setContentView(createGuideView(RequestNotiAccessPermissionActivity.this));
                guideWindow.setHint(getString(R.string.durec_usage_permission_guide_hint, getString(R.string.app_name)));
                guideWindow.show();
            }
        }, 200L);
    }

    private View createGuideView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance, null);
        view.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
        view.findViewById(R.id.text_state).setVisibility(View.GONE);
        return view;
    }

    /**
     * On home press, a failure toast is shown if access is still off, and the guide is closed
     * either way.
     */
    private void registerHomeListener() {
        HomeKeyMonitor.registerListener(RequestNotiAccessPermissionActivity.this, "rnapa", new HomeKeyMonitor.OnHomePressedListener() {
            @Override
            public boolean onHomePressed() {
                if (!DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(RequestNotiAccessPermissionActivity.this)){
                    ToastUtil.showLongToast(RequestNotiAccessPermissionActivity.this,
                            getString(R.string.durec_open_notification_access_fail, getString(R.string.app_name)));
                }
                if (guideWindow != null) {
                    guideWindow.dismiss();
                }
                return true;
            }
        });
    }

    private void requestNotificationAccess(){
        final DuNotificationListenerService.ListenerCreatedCallback callback
                = new DuNotificationListenerService.ListenerCreatedCallback() {
            @Override
            public void onCreated() {
                // The callback unregisters itself first, so it acts only once.
                DuNotificationListenerService.setCallback(null);
                if (guideWindow != null) {
                    guideWindow.dismiss();
                }
            }
        };
        DuNotificationListenerService.setCallback(callback);
        // The callback is set before settings open, so a listener created while settings are
        // showing still reaches it.
        DuNotificationListenerService.NotificationAccessHelper.openListenerSettingsIfNeeded(RequestNotiAccessPermissionActivity.this);
        registerHomeListener();
        showFloatingGuide();
    }

    private static AccessCallback listener;

    private void showPermissionDialog(String text, boolean lowmem) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.mipmap.durec_notification_perm_guidance_icon);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(text);
        new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setCancelable(true)
                .setView(contentView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToastUtil.showLongToast(getString(R.string.durec_open_notification_access_fail, getString(R.string.app_name)));
                        RequestNotiAccessPermissionActivity.this.finish();
                    }
                })
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order of the OK steps: the settings are opened and the guide is
                        // scheduled before finish(). onAccessGranted fires as soon as settings are
                        // requested, not when the listener is actually created.
                        dialog.dismiss();
                        requestNotificationAccess();
                        finish();
                        if (listener != null) {
                            listener.onAccessGranted();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // A cancel comes from back or an outside touch, since the dialog is
                    // cancelable.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToastUtil.showLongToast(getString(R.string.durec_open_notification_access_fail, getString(R.string.app_name)));
                        if (listener != null) {
                            listener.onAccessLost();
                        }
                        finish();
                    }
                }).create().show();
    }

    @Override
    public String getActivityAlias() {
        return "rnapa";
    }

    /**
     * Callers learn whether the user agreed in the dialog or backed out of it.
     */
    public interface AccessCallback{
        void onAccessGranted();
        void onAccessLost();
    }
}
