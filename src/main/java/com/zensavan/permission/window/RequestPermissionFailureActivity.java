/*
 * Shows a one-button dialog explaining a failed permission request, with the text chosen by the
 * "type" extra. Type 2 takes its message from AppPermissionChecker, and type 1 builds a
 * notification-permission message containing the app name. Any other type finishes at once. The
 * activity lives only as long as its dialog, because the dismiss listener finishes it. A callback
 * passed to startWithCallback is kept in a static field and run from finish, so the callback from
 * the most recent start is the one that fires.
 */
package com.zensavan.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.view.CustomDialog;

public class RequestPermissionFailureActivity extends BaseActivity {

    /**
     * Static, so it outlives any single instance; each startWithCallback overwrites it, and start
     * sets it to null.
     */
    private static Runnable finishCallback;

    public static void start(Context context, int requestPermissionAction) {
        startWithCallback(context, requestPermissionAction, null);
    }

    public static void startWithCallback(Context context, int requestPermissionAction, Runnable callback) {
        finishCallback = callback;
        Intent intent = new Intent(context, RequestPermissionFailureActivity.class);
        intent.putExtra("type", requestPermissionAction);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or an unknown type, including the default of -1, leaves no message, so
        // the activity closes before any dialog is built.
        if (!loadMessage()) {
            finish();
            return;
        }
        showFailureDialog(this);
    }

    /**
     * Returns whether a message was set; for example, type 1 formats the notification guide string
     * with app_name.
     */
    private boolean loadMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra("type", -1);
            if (type == 2) {
                message = AppPermissionChecker.getInstance().getFailureMessage(this);
                return true;
            } else if (type == 1) {
                message = getString(R.string.durec_allow_notification_permission_guide, getString(R.string.app_name));
                return true;
            }
        }
        return false;
    }

    private void showFailureDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(null);
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emojiIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.mipmap.durec_emoji_smile);
        // The title is hidden so that only the smile icon and the message show.
        View emojiTitle = view.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);

        TextView messageView = view.findViewById(R.id.emoji_message);
        messageView.setText(message);
        dialog.setView(view);

        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // The confirm button, a touch outside and any other dismissal all end here, which ties the
        // activity's lifetime to the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RequestPermissionFailureActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // The callback runs after super.finish on each finish call, including the early exit in
        // onCreate when no message was found.
        if (finishCallback != null) {
            finishCallback.run();
        }
    }

    @Override
    public String getActivityAlias() {
        return "requestPermissionFailureActivity";
    }
}
