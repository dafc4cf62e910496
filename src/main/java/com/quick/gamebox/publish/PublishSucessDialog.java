/*
 * Centered, full-width dialog fragment with a close button and two share buttons. Each share
 * button passes its platform, QQ or WeChat, to ShareHelper.shareWeb along with a listener that
 * logs every stage and toasts the outcome. On error, QQ and QZone get the QQ message and any other
 * platform gets the WeChat one.
 */
package com.quick.gamebox.publish;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dialog.ShareHelper;
import com.quick.gamebox.utils.Logger;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class PublishSucessDialog extends DialogFragment implements View.OnClickListener {

    private ImageView closeButton, wxButton, qqButton;
    private String logTag = "PublishSucessDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content view is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_publish_sucess, container);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(com.zensavan.R.color.color_transparent);
        window.setGravity(Gravity.CENTER);
        // Zero decor padding together with the MATCH_PARENT width lets the layout span the full
        // window width.
        int padding = 0;
        window.getDecorView().setPadding(padding, padding, padding, padding);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        window.setAttributes(wlp);
        bindViews(v);
        // Outside taps do nothing, while the close button dismisses the dialog directly.
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }

    private void bindViews(View v) {
        closeButton = v.findViewById(R.id.publish_dialog_close);
        closeButton.setOnClickListener(this);
        wxButton = v.findViewById(R.id.publish_dialog_wx);
        wxButton.setOnClickListener(this);
        qqButton = v.findViewById(R.id.publish_dialog_qq);
        qqButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.publish_dialog_close:
                getDialog().dismiss();
                break;
            case R.id.publish_dialog_qq:
                shareTo(SHARE_MEDIA.QQ);
                break;
            case R.id.publish_dialog_wx:
                shareTo(SHARE_MEDIA.WEIXIN);
                break;
        }
    }

    /**
     * Toasts use the application context, which needs no attached activity when the share result
     * arrives.
     */
    private void shareTo(SHARE_MEDIA platform) {
        ShareHelper.getInstance().shareWeb(getActivity(), platform, new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                Logger.logDebug(logTag, "share is onStart " + share_media.getName());
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Logger.logDebug(logTag, "share is onResult " + share_media.getName());
                Toast.makeText(MyApplication.getAppContext(), "分享成功", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Logger.logDebug(logTag, "share is onError " + throwable.getMessage());
                // QZone is treated like QQ here, and every other platform, WeChat included, gets
                // the WeChat message.
                if (share_media.equals(SHARE_MEDIA.QQ) || share_media.equals(SHARE_MEDIA.QZONE)) {
                    Toast.makeText(MyApplication.getAppContext(),
                            MyApplication.getAppContext().getResources().getText(com.zensavan.R.string.share_no_qq),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(MyApplication.getAppContext(),
                            MyApplication.getAppContext().getResources().getText(com.zensavan.R.string.share_no_wx),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Logger.logDebug(logTag, "share is  onCancel " + share_media.getName());
                Toast.makeText(MyApplication.getAppContext(), "取消分享", Toast.LENGTH_LONG).show();
            }
        });
    }
}
