/*
 * Shows a warning dialog saying the system UI failed while recording was starting, with the app
 * name filled into the message. The single confirm button dismisses the dialog, and each
 * dismissal, including a touch outside, finishes the activity.
 */
package com.zensavan.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zensavan.R;
import com.zensavan.view.CustomDialog;

/**
 * 失败弹窗页面
 */

public class SystemUIAlertDialogActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCrashDialog(this);
    }

    private void showCrashDialog(Context context) {
        CustomDialog customDialog = new CustomDialog(context);
        customDialog.setTitle(null);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // Null parent because the dialog attaches the view; the layout's title is hidden, so only
        // the icon and message show.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = view.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.mipmap.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = view.findViewById(R.id.emoji_message);
        messageView.setText(getString(R.string.durec_systemui_crashed_when_start_recording, getString(R.string.app_name)));

        customDialog.setView(view);
        customDialog.setPositiveButton(R.string.durec_common_confirm, onClickListener);
        customDialog.setCanceledOnTouchOutside(true);
        // Cancelling also dismisses, so this one listener covers the button, outside touches and
        // back.
        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        customDialog.show();
    }
}
