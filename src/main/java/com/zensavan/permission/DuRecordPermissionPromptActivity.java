/*
 * Obtains screen-capture permission from MediaProjectionManager and reports the outcome to
 * RecordService through a local broadcast. On the first run, a guide dialog plays a two-step hand
 * animation, first onto a checkbox and then onto a start-now label, and dismissing that dialog
 * starts the system capture request; later runs go straight to the request. onActivityResult
 * stores the result and finishes. finishWithResult is reached from finish(), onDestroy and the
 * home key, and sends exactly one broadcast: RESULT_OK with the capture data, or RESULT_CANCELED
 * with a toast.
 */
package com.zensavan.permission;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.RecordService;
import com.zensavan.base.BaseActivity;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.HomeKeyMonitor;
import com.zensavan.util.RecorderLog;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

public class DuRecordPermissionPromptActivity extends BaseActivity {

    /**
     * This one-shot guard is needed because finishWithResult is reached from finish(), onDestroy,
     * the home key and its own finish() call.
     */
    private boolean resultHandled = false;

    private ImageView checkbox;
    private AnimatorSet checkAnimator;
    private AnimatorSet startAnimator;
    private TextView startNowText;
    private ImageView handView;

    /**
     * Pressing home ends the activity with whatever result is held; before onActivityResult this
     * takes the canceled path.
     */
    private HomeKeyMonitor.OnHomePressedListener homeKeyListener = new HomeKeyMonitor.OnHomePressedListener() {
        @Override
        public boolean onHomePressed() {
            finishWithResult();
            return true;
        }
    };

    /**
     * The defaults are canceled and null, so any exit before a capture result is reported as a
     * cancel.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFirst = DurecConfig.getInstance(this).isFirstRunPrompt();
        if (isFirst) {
            // The flag is cleared before the guide is shown, so the guide appears at most once
            // even if this run is abandoned.
            DurecConfig.getInstance(this).clearFirstRunPrompt();
            showGuideDialog();
            Analytics.getInstance().logEvent("recoder_dialog_guide_show");
        } else {
            requestScreenCapture();
        }
        RecorderLog.logError("DuRecordPermissionPromptActivity","onCreate");

        // The key "permission" must match the one passed to unregisterListener in
        // onActivityResult.
        HomeKeyMonitor.registerListener(this, "permission", homeKeyListener);
    }

    /**
     * Back is ignored, so the activity is left only through the dialogs, the capture prompt or the
     * home key.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        RecorderLog.logError("DuRecordPermissionPromptActivity","onDestroy");
        SystemUiCrashChecker.checkCrashOnResume(this);
        // This covers exits that never passed through finish(); otherwise the guard makes the call
        // a no-op.
        finishWithResult();
        super.onDestroy();
    }

    private void showGuideDialog() {
        View contentView = View.inflate(this, R.layout.durec_permission_dialog_layout, null);
        ((TextView) contentView.findViewById(R.id.durec_permission_prompt_msg))
                .setText(Html.fromHtml(getString(R.string.durec_permission_prompt_msg, getString(R.string.app_name))));
        // The dialog is cancelable, but every way of dismissing it runs the listener below, so the
        // guide always leads on to the capture request.
        final CustomDialog dialog = new CustomDialog.Builder(this)
                .setView(contentView)
                .setTitle((String) null)
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SystemUiCrashChecker.markRecordingStart();
                        DuRecordPermissionPromptActivity.this.requestScreenCapture();
                        // Stops the hand animation so that none of its end callbacks touch the
                        // views of the dismissed dialog.
                        DuRecordPermissionPromptActivity.this.cancelAnimations();
                    }
                })
                .create();
        dialog.show();
        checkbox = (ImageView) contentView.findViewById(R.id.durec_permission_prompt_checkbox);
        startNowText = (TextView) contentView.findViewById(R.id.durec_permission_prompt_start_now);
        handView = (ImageView) contentView.findViewById(R.id.durec_permission_prompt_hand);
        contentView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logEvent("recoder_dialog_guide_btn_click");
                dialog.dismiss();
            }
        });

        final View animView = contentView;

        // Screen positions are only valid after layout, so the animation waits for the first
        // global layout; the listener removes itself so it starts only once.
        animView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] checkboxLocation = new int[2];
                int[] handLocation = new int[2];
                readLocation(checkbox, checkboxLocation);
                readLocation(handView, handLocation);
                int w = checkbox.getWidth();
                int h = checkbox.getHeight();
                float startTranslationX = handView.getTranslationX();
                float startTranslationY = handView.getTranslationY();
                // getLocationOnScreen already includes the current translation, so the offset is
                // added back to get an absolute target. For example, a checkbox at x 300 with
                // width 40, and a hand at x 100 with translation 0, gives 300 - 100 + 0 + 20 =
                // 220, which puts the hand's left edge at the checkbox centre.
                float endTranslationX = checkboxLocation[0] - handLocation[0] + startTranslationX + w / 2;
                float endTranslationY = checkboxLocation[1] - handLocation[1] + startTranslationY + h / 2;

                animateHand(handView, startTranslationX, startTranslationY,
                        endTranslationX, endTranslationY);
                animView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Copies the view's on-screen x and y into outLocation[0] and [1]; the caller supplies an
     * array of length two.
     */
    private void readLocation(View view, int[] outLocation) {
        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        outLocation[0] = screenLocation[0];
        outLocation[1] = screenLocation[1];
    }

    /**
     * Waits 100 ms, then moves the hand over 800 ms; on arrival it shows the checkbox as checked
     * and chains into animateSelect. The Handler binds to the calling thread's looper, which here
     * is the UI thread of the layout callback.
     */
    private void animateHand(final View view, final float fromX, final float fromY, final float toX, final float toY) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator transXAnim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX);
                ObjectAnimator transYAnim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
                checkAnimator = new AnimatorSet();
                checkAnimator.playTogether(transXAnim, transYAnim);
                checkAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        checkbox.setImageResource(R.mipmap.durec_permission_prompt_check_icon);
                        int[] startNowLocation = new int[2];
                        int[] handLocation = new int[2];
                        readLocation(startNowText, startNowLocation);
                        readLocation(handView, handLocation);
                        int w = startNowText.getWidth();
                        int h = startNowText.getHeight();
                        float translateX = handView.getTranslationX();
                        float translateY = handView.getTranslationY();
                        // The same offset calculation as for the checkbox, aimed at the centre of
                        // the start-now label from the hand's current position.
                        float endTranslationX = startNowLocation[0] - handLocation[0] + translateX + w / 2;
                        float endTranslationY = startNowLocation[1] - handLocation[1] + translateY + h / 2;

                        animateSelect(handView, translateX, translateY, endTranslationX, endTranslationY);
                    }
                });
                checkAnimator.setDuration(800);
                checkAnimator.start();
            }
        }, 100);

    }

    /**
     * Waits 200 ms, then moves the hand to the label over 1500 ms; at the end the label is set to
     * selected.
     */
    private void animateSelect(final View view, final float fromX, final float fromY, final float toX, final float toY) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator transXAnim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX);
                ObjectAnimator transYAnim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
                startAnimator = new AnimatorSet();
                startAnimator.playTogether(transXAnim, transYAnim);
                startAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startNowText.setSelected(true);
                        super.onAnimationEnd(animation);
                    }
                });
                startAnimator.setDuration(1500);
                startAnimator.start();
            }
        }, 200);
    }

    /**
     * Listeners are removed before end(), because end() jumps to the final values and would
     * otherwise fire onAnimationEnd and start the next step.
     */
    private void cancelAnimations() {

        if (checkAnimator != null) {
            checkAnimator.removeAllListeners();
            checkAnimator.end();
            checkAnimator.cancel();
        }

        if (startAnimator != null) {
            startAnimator.removeAllListeners();
            startAnimator.end();
            startAnimator.cancel();
        }
    }

    /**
     * Request code 1 is the one onActivityResult accepts; if no activity can handle the capture
     * intent, the failure dialog is shown instead.
     */
    private void requestScreenCapture() {
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        String hw = "";
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), 1);
        } catch (ActivityNotFoundException e) {
            try {
                hw = Build.DISPLAY + "_";
            } catch (Exception ex) {
                RecorderLog.logErrorThrowable("DuRecordPermissionPromptActivity", "Failed to get the hw info.", ex);
            }
            hw += DeviceInfo.getManufacturer(this) + "_" + DeviceInfo.getModel(this);
            // Dismissing the failure dialog finishes the activity, which reports a cancel.
            showPermissionFailedDialog();
        }
    }

    @Override
    public void finish() {
        // super.finish() runs first, and finishWithResult then calls finish() again; on that
        // second pass the guard returns at once.
        super.finish();
        RecorderLog.logError("DuRecordPermissionPromptActivity","finish");
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RecorderLog.logError("DuRecordPermissionPromptActivity","onActivityResult");
        // Once the system prompt has answered, the home key no longer needs to end the flow.
        HomeKeyMonitor.unregisterListener(this, "permission");
        // A result for any other request code keeps the canceled defaults but still finishes.
        if (requestCode == 1) {
            this.resultCode = resultCode;
            this.resultData = data;
        }
        finish();
    }

    /**
     * Sends the capture Intent as "data" and the code as "result_code" through
     * LocalBroadcastManager.
     */
    private void sendResultBroadcast(int resultCode, Intent data) {
        Intent intent = new Intent(DuRecordPermissionPromptActivity.this, RecordService.class);
        intent.setAction("com.pelvalix.recorder.SCREEN_RECORD_PERMISSION");
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showPermissionFailedDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.mipmap.durec_system_lacked_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.durec_unable_to_obtain_permission_prompt);
        // Both the OK button and a cancel end in dismissal, and the dismiss listener then finishes
        // the activity.
        new CustomDialog.Builder(this)
                .setCancelable(true)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DuRecordPermissionPromptActivity.this.finish();
                    }
                })
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .createAndShow();
    }

    /**
     * 如果产生了结果, 就抛出结果. 没有产生结果, 就抛出取消
     */
    private void finishWithResult() {
        if (resultHandled) {
            return;
        }
        resultHandled = true;
        // RESULT_OK without data is reported as a cancel, with the no-permission toast.
        if (this.resultCode == Activity.RESULT_OK && resultData != null) {
            sendResultBroadcast(Activity.RESULT_OK, resultData);
            finish();
        } else {
            ToastUtil.showLongToast(this, R.string.durec_no_permission_tip);
            sendResultBroadcast(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public String getActivityAlias() {
        return "请求录制权限对话框";
    }
}
