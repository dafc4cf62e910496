/*
 * Shows a dialog that invites the user to share a download link to QQ or WeChat, limiting how
 * often it appears with counters kept in MMKV. show2 adds the dialog only when the activity is
 * alive and shouldShow allows it, recording the show as a side effect. onCreateView removes the
 * title, makes the window transparent, centered and full width, and wires the close, QQ and WeChat
 * buttons to onClick. Sharing checks storage permissions first, then builds a UMWeb link and hands
 * it to UMeng's ShareAction, whose result shareListener reports by toast.
 */
package com.quick.gamebox.game;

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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.game.permission.PermissionUtils;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ToastUtils;
import com.zensavan.R;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareGudieDialogFragment extends DialogFragment implements View.OnClickListener {
    private static String logTag = "ShareGudieDialogFragment";
    private ImageView closeButton;
    private ImageView wxButton;
    private ImageView qqButton;

    private UMShareListener shareListener;
    {
        // Built in an instance initializer, so each dialog gets its own listener before any view
        // exists.
        shareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                //分享成功的回调
                Toast.makeText(MyApplication.getAppContext(), "成功了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                //分享失败的回调
                if (share_media.equals(SHARE_MEDIA.QQ)|| share_media.equals(SHARE_MEDIA.QZONE)){
                    Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getResources().getText(R.string.share_no_qq), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getResources().getText(R.string.share_no_wx), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                //分享取消的回调
                Toast.makeText(MyApplication.getAppContext(), "取消了", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

        };
    }




    public static void show2(FragmentActivity activity, boolean forceShow) {
        // A null or finishing activity gets no dialog, and shouldShow is not called, so no show is
        // counted.
        if (activity != null && !activity.isFinishing()) {
            if (ShareGudieDialogFragment.shouldShow(forceShow)) {
                ShareGudieDialogFragment dialog = new ShareGudieDialogFragment();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(dialog, "showGuide");
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, where a plain commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before content is added to the dialog window, which is why it comes before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(com.quick.gamebox.cloudgame.streaming.R.layout.layout_shate_guide_dialog, container);
        final Window win = getDialog().getWindow();
        win.setBackgroundDrawableResource(R.color.color_transparent);
        win.setGravity(Gravity.CENTER);
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        // Full screen width with height fitted to content; with the decor padding set to zero the
        // layout reaches both screen edges.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        win.setAttributes(lp);
        // Outside taps do not close the dialog; only the close button or starting a share
        // dismisses it.
        getDialog().setCanceledOnTouchOutside(false);
        bindViews(v);
        EventReporter.getInstance().reportEvent("share_gudie_dialog_show");
        return v;
    }

    private void bindViews(View v) {
        closeButton = v.findViewById(com.quick.gamebox.cloudgame.streaming.R.id.share_dialog_close);
        wxButton = v.findViewById(com.quick.gamebox.cloudgame.streaming.R.id.share_dialog_wx);
        qqButton = v.findViewById(com.quick.gamebox.cloudgame.streaming.R.id.share_dialog_qq);
        closeButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);

    }


    /**
     * Example with the defaults of a 24-hour interval and 3 shows: with no stored last time, the
     * elapsed time exceeds 24 × 3600000 ms, the local count goes from 0 to 1, now is stored and it
     * returns true. Calls within 24 hours return false without writes. After the third show, the
     * next call past the interval finds 3 not below 3, sets share_guide_have_show_all and returns
     * false, and every later call returns false at once. The 3600000L literal makes the product a
     * long.
     */
    private static boolean shouldShow(boolean forceShow) {
        boolean haveShowAll = MMKV.defaultMMKV().getBoolean("share_guide_have_show_all", false);
        if (haveShowAll) {
            return false;
        }
        int time_interval = MMKV.defaultMMKV().getInt("share_guide_time_interval", 24);
        int showCount = MMKV.defaultMMKV().getInt("share_guide_show_count",3);
        Logger.logDebug(logTag, "time_interval == " + time_interval + " showCount == " + showCount);
        long now = System.currentTimeMillis();
        int localShowCount = MMKV.defaultMMKV().getInt("share_guide_show_local_count", 0);
        if ((now - MMKV.defaultMMKV().getLong("share_guide_show_last_time", 0L)) > time_interval * 3600000L) {
            if (localShowCount < showCount) {
                MMKV.defaultMMKV().putInt("share_guide_show_local_count", localShowCount+1);
                MMKV.defaultMMKV().putLong("share_guide_show_last_time", System.currentTimeMillis());
                return true;
            } else {
                MMKV.defaultMMKV().putBoolean("share_guide_have_show_all", true);
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.quick.gamebox.cloudgame.streaming.R.id.share_dialog_close:
                // Dismisses through the dialog directly; nothing is shared or reported.
                getDialog().dismiss();
                break;
            case com.quick.gamebox.cloudgame.streaming.R.id.share_dialog_qq:
                //分享到qq
                share(SHARE_MEDIA.QQ);
                EventReporter.getInstance().reportEvent("share_gudie_dialog_qq_click");
                break;
            case com.quick.gamebox.cloudgame.streaming.R.id.share_dialog_wx:
                share(SHARE_MEDIA.WEIXIN);
                EventReporter.getInstance().reportEvent("share_gudie_dialog_wx_click");
                break;
            default:
                break;
        }
    }

    /**
     * Without both storage permissions it only requests them with request code 100 and returns, so
     * the user must tap again after granting.
     */
    private void share(SHARE_MEDIA channel) {
        if (null == getActivity()) {
            ToastUtils.showToast("分享失败，请稍后重试");
            return;
        }
        String[] PERMISSIONS_STORAGE = {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
        };
        boolean has = PermissionUtils.hasPermissions(getActivity(), PERMISSIONS_STORAGE);
        if (!has) {
            PermissionUtils.requestPermissions(getActivity(), 100, PERMISSIONS_STORAGE);

        }else {
            // The link is RequestManager.SHARE_URL with AppUtils.getShareParams appended.
            UMWeb web = new UMWeb(RequestManager.SHARE_URL+ AppUtils.getShareParams(MyApplication.getAppContext()));
            //标题
            web.setTitle(getActivity().getResources().getString(com.quick.gamebox.cloudgame.streaming.R.string.download_share_title));
            //缩略图
            UMImage image = new UMImage(getActivity(), com.quick.gamebox.cloudgame.streaming.R.mipmap.icon_rec);
            web.setThumb(image);
            //描述
            web.setDescription(getActivity().getResources().getString(com.quick.gamebox.cloudgame.streaming.R.string.download_share_content));
            new ShareAction(getActivity())
                    .setPlatform(channel)
                    .withMedia(web)
                    .setCallback(shareListener)
                    .share();
            // The dialog closes right after the share is started, so shareListener's toasts use
            // the application context rather than this fragment.
            getDialog().dismiss();
        }

    }
}
