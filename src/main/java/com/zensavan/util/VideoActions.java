/*
 * Static entry points that open the share, delete, player and merge screens for a video or image
 * path. Loading and playing check fileExists first and show a not-found toast for a missing file.
 * Sharing, deleting and merging pass their paths on unchecked.
 */
package com.zensavan.util;

import android.content.Context;
import android.text.TextUtils;

import com.zensavan.R;
import com.zensavan.scene.share.ShareDialog;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.player.PlayerActivity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.VideoDeleteDialog;
import com.zensavan.videoandsetting.videos.merge.MergeVideoAndImageActivity;
import com.zensavan.videoandsetting.view.ImageDeleteDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class VideoActions {

    /**
     * Passes share type 1, and shareLongImage passes 4. Neither checks whether the file exists.
     */
    public static void shareImage(Context context, String videoFilePath, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.share(1, videoFilePath, callback);
        shareDialog.show();
    }

    public static void shareLongImage(Context context, String videoFilePath, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.share(4, videoFilePath, callback);
        shareDialog.show();
    }

    /**
     * 加載本地視頻
     *
     * @param context       activity
     * @param videoFileName 本地文件路徑
     * @param callback      回調
     */
    public static void loadVideoByPath(Context context, String videoFileName, ShareDialog.ShareCallback callback) {
        // Uses shareFile with the raw path, while loadVideo passes the whole VideoInfo to
        // shareVideo; both use share type 0 and the same existence check.
        if (fileExists(videoFileName)) {
            ShareDialog shareDialog = new ShareDialog(context);
            shareDialog.shareFile(0, videoFileName, callback);
            shareDialog.show();
        } else {
            ToastUtil.showToast(R.string.durec_video_not_found);
        }
    }

    /**
     * 加載本地視頻
     *
     * @param context   activity
     * @param videoInfo 視頻信息
     * @param callback  回調
     */
    public static void loadVideo(Context context, VideoInfo videoInfo, ShareDialog.ShareCallback callback) {
        // Only the path of videoInfo is checked on disk; the object is then handed to the dialog
        // as is.
        if (fileExists(videoInfo.getPath())) {
            ShareDialog shareDialog = new ShareDialog(context);
            shareDialog.shareVideo(0, videoInfo, callback);
            shareDialog.show();
        } else {
            ToastUtil.showToast(R.string.durec_video_not_found);
        }
    }

    /**
     * 刪除單張圖片
     *
     * @param context
     * @param path     圖片路徑
     * @param listener 刪除回調
     */
    public static void deleteImage(Context context, String path, ImageDeleteDialog.OnDeleteListener listener) {
        // Wraps the single path in a one-element list so single and multi-image deletes share one
        // dialog setup.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        deleteImages(context, paths, listener);
    }

    /**
     * 刪除多張圖片
     *
     * @param context
     * @param paths    圖片路徑
     * @param listener 刪除回調
     */
    public static void deleteImages(Context context, ArrayList<String> paths, ImageDeleteDialog.OnDeleteListener listener) {
        ImageDeleteDialog deleteDialog = new ImageDeleteDialog(context);
        // Passes the delete-prompt and delete-success string resources along with the paths and
        // listener.
        deleteDialog.setInfo(paths, listener, R.string.durec_delete_picture_prompt, R.string.durec_delete_image_success);
        deleteDialog.show();
    }

    /**
     * 播放視頻
     *
     * @param context
     * @param path    影片路徑
     */
    public static void playVideo(Context context, String path, String name) {
        // The player is started only for an existing file; name is passed through unchecked.
        if (!fileExists(path)) {
            ToastUtil.showToast(R.string.durec_video_not_found);
        } else {
            PlayerActivity.startPlayerActivity(context, path, name);
        }
    }

    /**
     * 刪除單個視頻
     *
     * @param context
     * @param path     影片路徑
     * @param listener 刪除回調
     */
    public static void deleteVideo(Context context, String path, VideoDeleteDialog.OnVideoDeleteListener listener) {
        // The single-path constructor pairs with the single-delete listener, while deleteVideos
        // uses the list constructor and the batch listener.
        VideoDeleteDialog deleteDialog = new VideoDeleteDialog(context, path);
        deleteDialog.setOnVideoDeleteListener(listener);
        deleteDialog.show();
    }

    /**
     * 刪除多個視頻
     *
     * @param context
     * @param paths    影片路徑
     * @param listener 刪除回調
     */
    public static void deleteVideos(Context context, ArrayList<String> paths, VideoDeleteDialog.OnBatchDeleteListener listener) {
        VideoDeleteDialog deleteDialog = new VideoDeleteDialog(context, paths);
        deleteDialog.setOnBatchDeleteListener(listener);
        deleteDialog.show();
    }

    /**
     * 合成視頻
     *
     * @param context
     * @param path    視頻路徑
     */
    public static void mergeVideo(Context context, String path) {
        // Builds a one-entry picker list with MIME type "video" so MergeVideoAndImageActivity
        // receives this clip as its list.
        ArrayList<NewPickerInfo> pickerInfos = new ArrayList<>();
        NewPickerInfo pickerInfo = new NewPickerInfo();
        pickerInfo.setPath(path);
        pickerInfo.setMimeType("video");
        pickerInfos.add(pickerInfo);
        MergeVideoAndImageActivity.start(context, pickerInfos);
    }

    /**
     * 刪除多個圖片
     *
     * @param context
     * @param paths    圖片路徑
     */
    public static void deleteImagesBatch(Context context, ArrayList<String> paths, ImageDeleteDialog.OnDeleteListener listener) {
        // Configures the dialog exactly as deleteImages does, with the same prompt and success
        // strings.
        ImageDeleteDialog deleteDialog = new ImageDeleteDialog(context);
        deleteDialog.setInfo(paths, listener, R.string.durec_delete_picture_prompt, R.string.durec_delete_image_success);
        deleteDialog.show();
    }

    /**
     * Returns false for a null or empty path without touching the file system. Otherwise it
     * returns File.exists for the path, which is true for directories as well as files.
     */
    public static boolean fileExists(String path) {
        boolean exists = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            exists = file.exists();
        }
        return exists;
    }

}
