/*
 * Builds the two microphone dialogs used by the permission flows, returning unshown CustomDialog
 * builders that callers finish and show. Each passes one click listener to both buttons, so the
 * caller tells them apart by the which argument. Both are cancelable and route cancellation to the
 * given cancel listener.
 */
package com.zensavan.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.view.CustomDialog;

public class PermissionDialogs {
    public static CustomDialog.Builder createTurnOnDialog(Context context,
                                                          DialogInterface.OnClickListener onDialogButtonClickedListener,
                                                          DialogInterface.OnCancelListener onCancelListener) {
        // With the close button hidden, leaving without pressing a button happens only by
        // cancelling, which reaches onCancelListener.
        return new CustomDialog.Builder(context)
                .setView(createContentView(context))
                .setShowCloseButton(false)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_turn_it_on, onDialogButtonClickedListener)
                .setNegativeButton(R.string.durec_common_cancel, onDialogButtonClickedListener)
                .setOnCancelListener(onCancelListener);
    }

    private static View createContentView(Context context) {
        // Inflated with a null parent because the dialog attaches the view itself. The shared
        // emoji layout's title is hidden, so only the warning icon and the missing microphone
        // permission message show.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = view.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.mipmap.durec_system_lacked_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = view.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_no_microphone_permission_prompt);

        return view;
    }

    public static CustomDialog.Builder createMicUnavailableDialog(Context context,
                                                                  DialogInterface.OnClickListener onDialogButtonClickedListener,
                                                                  DialogInterface.OnCancelListener onCancelListener) {
        // Uses the builder's own title and message instead of a custom view.
        return new CustomDialog.Builder(context)
                .setTitle(R.string.durec_audio_unavailable_dialog_title)
                .setMessage(R.string.durec_audio_unavailable_message)
                .setPositiveButton(R.string.durec_audio_unavailable_dialog_pos_btn, onDialogButtonClickedListener)
                .setNegativeButton(R.string.durec_common_cancel, onDialogButtonClickedListener)
                .setCancelable(true)
                .setOnCancelListener(onCancelListener);
    }
}
