/*
 * Shows the recording result dialog for one saved file and keeps this activity alive only while
 * that dialog is up. start launches it with a path and type 0, using a new-task, clear-top intent.
 * onCreate finishes at once if the intent or path is missing; otherwise it builds the dialog,
 * finishes the activity when the dialog is dismissed, and registers a local broadcast receiver
 * that sets a flag on the share action. onDestroy detaches the dismiss listener, dismisses and
 * drops the dialog, then unregisters the receiver.
 */
package com.zensavan.scene.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.base.BaseActivity;

/**
 * 录制结果页
 */
public class RecordResultActivity extends BaseActivity {
    private static final String KEY_PATH = "path";
    private static final String KEY_TYPE = "type";
    private static final String ACTION_SHARE_VIDEO_TO_YTB = "action_share_video_to_ytb";

    /**
     * Set by shareReceiver when the share broadcast arrives and cleared again in onResume.
     */
    private boolean shareToYoutubeFlag = false;
    private RecordResultDialog resultDialog;
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ACTION_SHARE_VIDEO_TO_YTB)) {
                shareToYoutubeFlag = true;
            }
        }
    };

    /**
     * @param path    视频文件路径
     */
    public static void start(Context context, String path) {
        // Type 0 equals the dialog's video type, so this entry point always opens the video
        // variant.
        launch(context, path, 0);
    }

    private static void launch(Context context, String path, int type) {
        Intent intent = new Intent(context, RecordResultActivity.class);
        intent.putExtra(KEY_PATH, path);
        intent.putExtra(KEY_TYPE, type);
        // NEW_TASK lets callers start this from a context that is not an activity; CLEAR_TOP
        // removes activities stacked above an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both early exits run before the dialog is built, because its constructor throws
        // IllegalArgumentException on an empty path.
        if (intent == null) {
            finish();
            return;
        }

        String path = intent.getStringExtra(KEY_PATH);
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        // A missing extra falls back to 0 (video); the dialog rejects any value other than 0 or 1.
        int type = intent.getIntExtra(KEY_TYPE, 0);

        RecordResultDialog dialog = new RecordResultDialog(this, path, type);
        // Kept so onDestroy can detach the listener and dismiss the dialog if the activity goes
        // away first.
        resultDialog = dialog;
        // dismiss 的时候把页面退出
        dialog.setOnDismissListener(dialog1 -> onDialogDismissed(dialog1));
        dialog.show();
        // Registered after the dialog is shown and paired with unregisterShareReceiver in
        // onDestroy.
        registerShareReceiver();
    }

    private void onDialogDismissed(DialogInterface dialog1) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shareToYoutubeFlag) {
            shareToYoutubeFlag = false;
        }
    }

    @Override
    public String getActivityAlias() {
        return "RecordResultActivity";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resultDialog != null) {
            // The listener is cleared before dismiss is requested, so tearing down the dialog here
            // is not meant to route back into finish.
            resultDialog.setOnDismissListener(null);
            resultDialog.dismiss();
            resultDialog = null;
        }
        unregisterShareReceiver();
    }

    private void registerShareReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SHARE_VIDEO_TO_YTB);
        LocalBroadcastManager.getInstance(this).registerReceiver(shareReceiver, intentFilter);
    }

    private void unregisterShareReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareReceiver);
    }
}
