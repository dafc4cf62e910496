/*
 * Shows a one-button warning dialog with a caller-supplied message. The message comes from a
 * string resource or a plain string at construction; the title defaults to a fixed string, can be
 * replaced with setTitle before show, and is passed only as the last argument to
 * DialogActivity.show, never placed in the dialog view, whose title control is hidden.
 */
package com.zensavan.floatingwindow.other;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.permission.DialogActivity;
import com.zensavan.view.CustomDialog;

public class WarningDialog {
    private Context context;
    private String message;
    private String title;

    public WarningDialog(Context context, int messageId){
        title = "低电量提示";
        this.context = context;
        // Resolved once here, so later changes to the context's resources do not alter the
        // message.
        this.message = context.getString(messageId);
    }

    public WarningDialog(Context context, String message){
        title = "低电量提示";
        this.context = context;
        this.message = message;
    }

    /**
     * Returns this so it can be chained before show.
     */
    public WarningDialog setTitle(String title){
        this.title = title;
        return this;
    }

    public void show(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        //没有标题，隐藏标题控件
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView msg = (TextView)v.findViewById(R.id.emoji_message);
        ImageView icon = (ImageView)v.findViewById(R.id.emoji_icon);
        msg.setText(message);
        icon.setImageResource(R.mipmap.durec_emoji_dialog_warn);


        CustomDialog.Builder b = new CustomDialog.Builder(context)
                .setTitle((String) null).setCancelable(true).setView(v)
                .setPositiveButton(R.string.durec_record_disable_btn_text,
                        (dialog, which) -> dismissDialog(dialog, which));


        DialogActivity.show(context, b, true, true, null, title);
    }

    /**
     * Static target of the positive button lambda; dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
