/*
 * Starts media-store queries for images, MP4 videos and audio files, either across the device or
 * limited to a list of directories. Each entry point first checks the external-storage write
 * permission and, if it is missing, answers the callback at once with null. Otherwise it starts a
 * loader on the activity's LoaderManager, using an id from LoaderCreator and a Bundle of options.
 * MediaLoaderCallbacks lets LoaderCreator build the loader for that id. When the cursor arrives,
 * it is handed to the loader, cast to ICursorParser, which builds the directories and delivers
 * them to the caller's callback.
 */
package com.zensavan.videoandsetting.picker.utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zensavan.andpermission.AndPermission;
import com.zensavan.videoandsetting.picker.data.ICursorParser;
import com.zensavan.videoandsetting.picker.data.LoaderCreator;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取媒体库辅助类
 */
public class MediaStoreHelper {

    /**
     * Bundle key for the list of directory paths that limits the image, video and audio queries.
     */
    public static final String EXTRA_DIR = "IMAGE_DIR";
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";//是否显示Gif

    /**
     * The methods here pass null to this callback when the storage permission is missing.
     */
    public interface MediaResultCallback<R extends MediaItem> {
        /**
         * @param directories 扫描到的媒体文件夹集合
         */
        void onResultCallback(List<MediaDirectory<R>> directories);
    }

    private static void getPhotoDirs(FragmentActivity activity, int loaderId,
                                     Bundle args, MediaResultCallback callback) {
        // Without the permission no loader is started, and the callback runs synchronously with
        // null.
        if (!AndPermission.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onResultCallback(null);
            return;
        }
        // initLoader reuses a loader already registered under the same id and then ignores the new
        // args, so a second call for that id with other directories keeps the earlier query.
        activity.getSupportLoaderManager().initLoader(loaderId, args, new MediaLoaderCallbacks(activity, callback));
    }

    /**
     * 搜索本机中的图片文件
     *
     * @param activity   activity
     * @param showGif    是否显示gif图片
     * @param onCallback 完成时的回订
     */
    public static void getAllPhotoDirs(final FragmentActivity activity, boolean showGif, MediaResultCallback onCallback) {

        // The GIF flag travels to LoaderCreator in the loader args under EXTRA_SHOW_GIF.
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SHOW_GIF, showGif);

        getPhotoDirs(activity, LoaderCreator.ID_ALL_IMGS, bundle, onCallback);
    }

    /**
     * 获取指定文件夹下的图片
     *
     * @param activity   activity
     * @param dirPath    文件夹路径
     * @param onCallback 完成时的回订
     */
    public static void getPhotoDir(final FragmentActivity activity, ArrayList<String> dirPath, MediaResultCallback onCallback) {
        // The directory list travels under EXTRA_DIR, and the list object is put into the Bundle
        // as given.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(EXTRA_DIR, dirPath);

        getPhotoDirs(activity, LoaderCreator.ID_IMGS_IN_DIR, bundle, onCallback);
    }

    /**
     * 搜索本机视频
     *
     * @param activity   activity
     * @param onCallback 完成时的回订
     */
    public static void getAllMP4Videos(final FragmentActivity activity, MediaResultCallback onCallback) {
        // Same permission gate as getPhotoDirs, repeated because this method calls initLoader
        // directly.
        if (!AndPermission.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onCallback.onResultCallback(null);
            return;
        }
        // No args are passed for the unfiltered video query, so the Bundle is null.
        activity.getSupportLoaderManager().initLoader(LoaderCreator.ID_ALL_VIDEOS_MP4, null, new MediaLoaderCallbacks(activity, onCallback));
    }

    /**
     * 获取本机指定文件夹下的视频
     *
     * @param activity   activity
     * @param dirs       文件夹列表
     * @param onCallback 回订
     */
    public static void getMP4VideosByDir(final FragmentActivity activity, ArrayList<String> dirs, MediaResultCallback onCallback) {
        if (!AndPermission.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onCallback.onResultCallback(null);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(EXTRA_DIR, dirs);
        // Uses the directory-filtered video loader id, with the directories under EXTRA_DIR.
        activity.getSupportLoaderManager().initLoader(LoaderCreator.ID_VIDEOS_IN_DIR, bundle, new MediaLoaderCallbacks(activity, onCallback));
    }

    /**
     * 获取本机音频文件
     *
     * @param activity   activity
     * @param onCallback callback
     */
    public static void getAllAudioFiles(final FragmentActivity activity, MediaResultCallback onCallback) {
        if (!AndPermission.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onCallback.onResultCallback(null);
            return;
        }
        // Like the unfiltered video query, the unfiltered audio query passes no args.
        activity.getSupportLoaderManager().initLoader(LoaderCreator.ID_ALL_AUDIOS, null, new MediaLoaderCallbacks(activity, onCallback));
    }

    /**
     * 获取本机指定文件夹下的音频文件
     *
     * @param activity   activity
     * @param dirs       文件夹列表
     * @param onCallback 回订
     */
    public static void getAudioFilesByDir(final FragmentActivity activity, ArrayList<String> dirs, MediaResultCallback onCallback) {
        if (!AndPermission.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onCallback.onResultCallback(null);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(EXTRA_DIR, dirs);
        // Uses the directory-filtered audio loader id, with the directories under EXTRA_DIR.
        activity.getSupportLoaderManager().initLoader(LoaderCreator.ID_AUDIOS_IN_DIR, bundle, new MediaLoaderCallbacks(activity, onCallback));
    }

    /**
     * Bridges LoaderManager to the caller's callback. The activity is held weakly, so a pending
     * load does not keep it alive.
     */
    static class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        protected WeakReference<Context> mContext;
        protected MediaResultCallback mResultCallback;

        public MediaLoaderCallbacks(Context context, MediaResultCallback resultCallback) {
            mContext = new WeakReference<>(context);
            mResultCallback = resultCallback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // mContext.get() returns null once the context has been collected, and that null is
            // passed to LoaderCreator unchanged.
            return LoaderCreator.create(mContext.get(), id, args);

        }

        /**
         * Called when a previously created loader has finished its load.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            //解析Cursor
            ((ICursorParser) loader).constructData(data, mResultCallback);
        }

        /**
         * Nothing from the cursor is kept in this class, so there is nothing to release on reset.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

    }

}
