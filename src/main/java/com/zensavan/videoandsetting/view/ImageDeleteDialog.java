/*
 * Asks the user to confirm deleting a list of image files and, once confirmed, deletes them and
 * notifies the rest of the app. setInfo must be called before show, because the delete button
 * passes the stored path list to deleteImage. The deletion loop runs through ThreadHelper.execute,
 * and the per-file results, the final toast and the listener calls are posted back through
 * ThreadHelper.runOnMain. Each path counted as deleted also sends a local broadcast and has its
 * stored media and attach records removed.
 */
package com.zensavan.videoandsetting.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.R;
import com.zensavan.fileinfo.FileAttachInfoManager;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.FileUtils;
import com.zensavan.permission.DialogActivity;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 删除图片弹框
 */
public class ImageDeleteDialog {

    private Context mContext;
    private ArrayList<String> mPaths;
    private OnDeleteListener mListener;
    private int mTitleRes;
    private int mToastRes;
    public ImageDeleteDialog(Context context){
        // Only the application context is kept, so the instance holds no reference to the caller's
        // Activity.
        mContext = context.getApplicationContext();
    }

    public void setInfo(ArrayList<String> paths, OnDeleteListener listener, int titleRes, int toastRes){
        mPaths = paths;
        mListener = listener;
        mTitleRes = titleRes;
        mToastRes = toastRes;
    }

    public void show(){
        View emoji = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView icon = emoji.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_delete_dialog_icon);
        View title = emoji.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView message = emoji.findViewById(R.id.emoji_message);
        message.setText(mTitleRes);
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext)
                .setTitle(null)
                .setView(emoji)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteImage(mPaths);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.durec_common_cancel, null);
        // An Activity context shows the dialog directly; any other context hands the builder to
        // DialogActivity.
        if (mContext instanceof Activity) {
            builder.create(mContext).show();
        }else {
            DialogActivity.show(mContext, builder, true, false, null, "删除本地图片对话框");
        }
    }

    /**
     * With paths [a fails, b deleted, c fails], a gets deleteFail, b and c get deleteSuccess, and
     * the success toast shows, so the listener can receive both onFail and onSuccess for one
     * batch. An empty list gives no per-file callback and the failure toast.
     */
    private synchronized void deleteImage(ArrayList<String> imagePaths) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // 一旦有文件删除成功，之后的文件也按成功处理
                boolean success = false;
                for (String videoPath : imagePaths) {
                    if(!TextUtils.isEmpty(videoPath)
                            && FileUtils.deleteFile(new File(videoPath))){
                        success = true;
                    }

                    if (success) {
                        deleteSuccess(videoPath);
                    } else {
                        deleteFail();
                    }
                }
                // One toast per batch, posted after every path has been handled.
                showToast(success);
            }
        });
    }

    // 删除成功
    private void deleteSuccess(final String videoPath) {
        // The broadcast, the database removal, the attach-info removal and the listener call are
        // posted together through runOnMain, once for each path counted as deleted.
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                sendDeleteImageBroadcast(videoPath);
                MediaPersistence.delete(videoPath);
                // 删除文件时同时删除对应的存储信息, 字段依次是:前台应用类名，前台应用包名，前台应用名
                FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(videoPath, "attach_classname_");
                FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(videoPath, "attach_pkgname_");
                FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(videoPath, "attach_appname_");
                if (null != mListener) {
                    mListener.onSuccess();
                }
            }
        });
    }

    // 删除失败
    private void deleteFail() {
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onFail();
                }
            }
        });
    }

    /**
     * Shows the caller's toast when any file was deleted, otherwise the generic failure string.
     */
    private void showToast(final boolean isSucceed){
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isSucceed) {
                    ToastUtil.showToast(mToastRes);
                } else {
                    ToastUtil.showToast(R.string.durec_del_fail);
                }
            }
        });
    }

    /**
     * 删除图片的时候，发送广播
     */
    private void sendDeleteImageBroadcast(String videoPath) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see it; the path travels under key_image_path.
        Intent intent = new Intent("com.pelvalix.recorder.action.REMOVE_IMAGE");
        intent.putExtra("key_image_path", videoPath);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Called once per path rather than once per batch: onFail for each path before the first
     * success, onSuccess for that path and each path after it.
     */
    public interface OnDeleteListener{
        void onSuccess();
        void onFail();
    }
}
