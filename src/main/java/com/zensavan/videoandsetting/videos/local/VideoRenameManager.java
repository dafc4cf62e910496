/*
 * Renames a local video file through a dialog and keeps the in-memory list, attached file info and
 * media database in step with the disk. On confirm, the typed name becomes a ".mp4" file in the
 * same folder. The VideoInfo of the matching card is updated in place and the listener gets its
 * list index. Attached info keys are moved from the old path to the new one, and the stored media
 * path is updated. The numeric result picks a toast, and only a name clash leaves the dialog
 * undismissed.
 */
package com.zensavan.videoandsetting.videos.local;

import android.content.Context;
import android.text.TextUtils;

import com.zensavan.R;
import com.zensavan.fileinfo.FileAttachInfoManager;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.FileUtils;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfoManager;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class VideoRenameManager {
    /**
     * Result codes returned by rename and mapped to toasts in the dialog's confirm callback.
     */
    private static final int SAVE_SUCCESS = 0;
    private static final int SAVE_FAILED = 1;
    private static final int SAVE_FAILED_NAME_EXIST = 2;

    public interface OnVideoRenameListener {
        void onRenameSuccess(int position);
    }

    public static void renameVideo(Context context, final VideoInfo info, final ArrayList<CardInfo> cardInfoList, final OnVideoRenameListener listener) {
        showRenameDialog(context, info, cardInfoList, listener);
    }

    private static void showRenameDialog(Context context, final VideoInfo info, final ArrayList<CardInfo> cardInfoList, final OnVideoRenameListener listener) {
        final VideoRenameDialog dialog = new VideoRenameDialog(context);
        dialog.setVideoInfo(info.getFileTitle());
        dialog.setOnRenameClickListener(new VideoRenameDialog.OnRenameClickListener() {
            @Override
            public void onRenameConfirm(String content) {
                int result = rename(info.getPath(), content, cardInfoList, listener);
                // The dialog is not dismissed on a name clash, so the user can edit the name and
                // confirm again.
                if (result == SAVE_FAILED_NAME_EXIST) {
                    ToastUtil.showToast(R.string.durec_rename_video_name_exist);
                } else {
                    if (result == SAVE_FAILED) {
                        ToastUtil.showToast(R.string.durec_rename_video_failed);
                    } else if (result == SAVE_SUCCESS) {
                        ToastUtil.showToast(R.string.durec_rename_video_success);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns SAVE_SUCCESS after a disk rename only when the old path matches a video card in the
     * list; otherwise SAVE_FAILED. Example: oldPath "/v/a.mp4" with newName "b" gives newPath
     * "/v/b.mp4", while newName "a" matches "a.mp4" and returns SAVE_SUCCESS without touching
     * anything.
     */
    private static int rename(String oldPath, String newName, ArrayList<CardInfo> cardInfoList, OnVideoRenameListener onVideoRenameListener) {
        File oldFile = new File(oldPath);
        //与原名字相同，不需要重命名
        if (TextUtils.equals(oldFile.getName(), newName + ".mp4")) {
            return SAVE_SUCCESS;
        }
        // The ".mp4" extension is always appended, whatever the old file's extension was.
        String newPath = oldFile.getParent() + File.separator + newName + ".mp4";
        //名字已存在
        if (isNameExist(newPath, cardInfoList)) {
            return SAVE_FAILED_NAME_EXIST;
        }
        //修改实际文件名（重命名）
        if (FileUtils.renameFile(oldPath, newPath)) {
            //获取重命名的数据在列表中的下标
            int position = getPositionWithPath(oldPath, cardInfoList);
            if (position != -1) {
                CardInfo cardInfo = cardInfoList.get(position);
                if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                    VideoInfo videoInfo = (VideoInfo) cardInfo.getData();
                    //更改列表中的数据
                    videoInfo.setFileName(newName + ".mp4");
                    videoInfo.setFileTitle(newName);
                    videoInfo.setPath(newPath);
                    //更新页面数据
                    if (onVideoRenameListener != null) {
                        onVideoRenameListener.onRenameSuccess(position);
                    }

                    Context context = AppContextHolder.getContext();
                    //删除原视频相关属性
                    FileAttachInfoManager.getInstance(context).removeInfo(oldPath, "attach_classname_");
                    FileAttachInfoManager.getInstance(context).removeInfo(oldPath, "attach_pkgname_");
                    FileAttachInfoManager.getInstance(context).removeInfo(oldPath, "attach_appname_");
                    //把附加信息复制到新路径
                    FileAttachInfoManager.getInstance(context).copyInfo(
                            oldPath,
                            newPath, "attach_app_first");
                    FileAttachInfoManager.getInstance(context).copyInfo(
                            oldPath,
                            newPath, "attach_app_last");
                    //删除原视频的附加信息
                    FileAttachInfoManager.getInstance(context).removeInfo(oldPath, "attach_app_first");
                    FileAttachInfoManager.getInstance(context).removeInfo(oldPath, "attach_app_last");

                    //更新数据库
                    MediaPersistence.update(oldPath, newPath);
                    return SAVE_SUCCESS;
                }
            }
        }
        return SAVE_FAILED;
    }

    /**
     * Linear scan that returns the index of the first video card whose path equals the given path,
     * or -1 for a null list or no match.
     */
    private static int getPositionWithPath(String path, ArrayList<CardInfo> cardInfoList) {
        if (cardInfoList == null) {
            return -1;
        }
        for (int i = 0; i < cardInfoList.size(); i++) {
            CardInfo cardInfo = cardInfoList.get(i);
            if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                if (TextUtils.equals(path, ((VideoInfo) cardInfo.getData()).getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as getPositionWithPath but only reports whether a match exists; a null list counts
     * as no clash.
     */
    private static boolean isNameExist(String path, ArrayList<CardInfo> cardInfoList) {
        if (cardInfoList == null) {
            return false;
        }
        for (CardInfo cardInfo : cardInfoList) {
            if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                if (TextUtils.equals(path, ((VideoInfo) cardInfo.getData()).getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

}
