/*
 * Confirms and carries out deletion of either one recorded video file or a list of them. show()
 * builds a confirm dialog whose delete button picks a single-file or batch path and runs it on a
 * worker thread through ThreadHelper. Each deleted file loses its MediaPersistence record and its
 * attach-info keys. Results then hop to the main thread, which broadcasts the path locally, shows
 * a toast and notifies a listener. Single deletions report through OnVideoDeleteListener and batch
 * deletions through OnBatchDeleteListener; listeners are read when the callbacks run, so set them
 * before show().
 */
package com.zensavan.videoandsetting.videos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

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

public class VideoDeleteDialog{

    /**
     * Set only by the single-path constructor; when non-empty it takes priority over mPaths.
     */
    private String mPath;
    /**
     * Set only by the list constructor; the batch job iterates over a copy of it.
     */
    private ArrayList<String> mPaths;
    private Context mContext;
    private OnVideoDeleteListener mListener;
    private OnBatchDeleteListener mBatchListener;

    public VideoDeleteDialog(Context context, String path) {
        mContext = context;
        mPath = path;
    }

    public VideoDeleteDialog(Context context, ArrayList<String> paths) {
        mContext = context;
        mPaths = paths;
    }

    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.video_del_dialog, null);

        CustomDialog.Builder builder = new CustomDialog.Builder(mContext)
                .setTitle((String)null)
                .setView(view)
                .setCancelable(true)
                .setPositiveBtnBg(mContext.getDrawable(R.drawable.shape_video_del_btn))
                .setNegativeBtnBg(mContext.getDrawable(R.drawable.bg_white_nostroke))
                .setPositiveButton(R.string.durec_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteBtnClick();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.durec_common_cancel, null);
        // An Activity context can host the dialog directly; any other context is handed to
        // DialogActivity, which shows the builder for it.
        if (mContext instanceof Activity) {
            builder.create(mContext).show();
        } else {
            DialogActivity.show(mContext, builder, true, false, null, "删除本地视频对话框");
        }

    }

    /**
     * Chooses the mode from whichever field holds data: a non-empty mPath wins, otherwise a
     * non-empty mPaths list. If both are empty it fails through the single-video path, so only
     * mListener.onFail fires, never the batch listener.
     */
    private void onDeleteBtnClick() {
        if (!TextUtils.isEmpty(mPath)) {
            deleteVideo();
        } else if(mPaths!=null && mPaths.size()>0){
            deleteVideos();
        } else{
            deleteFail();
        }
    }

    private synchronized void deleteVideo() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(mPath);
                // A file that is already gone counts as deleted, so its database record and attach
                // info are still cleared.
                if (!file.exists() || FileUtils.deleteFile(file)) {
                    MediaPersistence.delete(mPath);
                    removeFileAttachInfo(mPath);
                    deleteSuccess(mPath);
                } else {
                    deleteFail();
                }
            }
        });
    }

    /**
     * onStart runs on the calling thread, here the dialog click, before any background work
     * begins.
     */
    private synchronized void deleteVideos() {
        if(mBatchListener != null){
            mBatchListener.onStart();
        }
        // Snapshot taken so that later changes to the caller's list do not affect the loop running
        // on the worker thread.
        final ArrayList<String> paths = new ArrayList<>(mPaths);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                //如果path不为空，且删除成功
                boolean isSuccess = false;
                //遍历文件
                for (String path: paths) {
                    // Empty entries are skipped and count as neither success nor failure.
                    if(!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        //原来已经不存在了则认为删除成功,或者删除发回true，都标记为成功
                        if (!file.exists() || FileUtils.deleteFile(file)) {
                            isSuccess = true;
                            removeFileAttachInfo(path);
                            MediaPersistence.delete(path);
                            // Each posted runnable captures its own loop variable, so one
                            // broadcast is sent per deleted path.
                            ThreadHelper.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    sendDeleteVideoBroadcast(path);
                                }
                            });
                        }
                    }
                }
                // isSuccess is true once any entry was deleted or already absent: with three paths
                // where one deletion fails and two succeed, the success toast and onComplete(true)
                // still follow, and false is reported only when none succeed.
                if(isSuccess){
                    ThreadHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(R.string.durec_del_success);
                            if(mBatchListener != null){
                                mBatchListener.onComplete(true);
                            }
                        }
                    });
                }else{
                    ThreadHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(R.string.durec_del_fail);
                            if(mBatchListener != null){
                                mBatchListener.onComplete(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Broadcast, toast and listener are posted to the main thread because this is called from the
     * worker thread.
     */
    private void deleteSuccess(final String videoPath) {
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                sendDeleteVideoBroadcast(videoPath);
                ToastUtil.showToast(R.string.durec_del_success);
                if (mListener != null) {
                    mListener.onSuccess();
                }
            }
        });
    }

    /**
     * Clears the five per-file attach keys stored for the path, using the application context so
     * the call does not depend on the dialog's context.
     */
    private void removeFileAttachInfo(String path) {
        FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(path, "attach_classname_");
        FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(path, "attach_pkgname_");
        FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(path, "attach_appname_");
        FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(path, "attach_app_first");
        FileAttachInfoManager.getInstance(AppContextHolder.getAppContext()).removeInfo(path, "attach_app_last");
    }

    private void deleteFail() {
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(R.string.durec_del_fail);
                if (mListener != null) {
                    mListener.onFail();
                }
            }
        });
    }

    /**
     * Receivers registered with LocalBroadcastManager for this action get the deleted path under
     * key_video_path.
     */
    private void sendDeleteVideoBroadcast(String videoPath) {
        Intent intent = new Intent("com.pelvalix.recorder.action.DELETE_VIDEO");
        intent.putExtra("key_video_path", videoPath);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void setOnVideoDeleteListener(OnVideoDeleteListener listener) {
        mListener = listener;
    }

    public void setOnBatchDeleteListener(OnBatchDeleteListener listener){
        mBatchListener = listener;
    }

    public interface OnVideoDeleteListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Both callbacks run on the main thread; onComplete follows after every path has been
     * processed.
     */
    public interface OnBatchDeleteListener{
        void onStart();
        void onComplete(boolean isAllSuccess);
    }
}
