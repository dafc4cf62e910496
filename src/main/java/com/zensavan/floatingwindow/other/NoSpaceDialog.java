/*
 * Shows a one-button warning dialog carrying the durec_no_space message and a warning icon. show
 * fills a shared emoji dialog layout, wraps it in a CustomDialog builder whose only button
 * dismisses the dialog, and hands the builder to DialogActivity to display.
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

public class NoSpaceDialog {
    private Context context;
	
    public NoSpaceDialog(Context context){
        this.context = context;
    }

    public void show(){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; the dialog builder receives it through setView.
        View v = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        //没有标题，隐藏标题控件
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView msg = (TextView)v.findViewById(R.id.emoji_message);
        ImageView icon = (ImageView)v.findViewById(R.id.emoji_icon);
        msg.setText(R.string.durec_no_space);
        icon.setImageResource(R.mipmap.durec_emoji_dialog_warn);


        // The builder title is null because the layout's own title view is hidden, leaving the
        // dialog with no visible title.
        CustomDialog.Builder b = new CustomDialog.Builder(context)
                .setTitle((String) null).setCancelable(true).setView(v)
                .setPositiveButton(R.string.durec_record_disable_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
        });


        DialogActivity.show(context, b, true, true, null, "录制存储空间不足提示对话框");

    }
}
