/*
 * Builds the Intent that opens MediaPreviewActivity and carries its options. A PhotoPreviewBuilder
 * collects each setting into one Bundle. getIntent points the single Intent it keeps at
 * MediaPreviewActivity and copies that Bundle into it, and the start overloads launch that Intent.
 * The path list itself does not travel in the Intent: setPhotos puts it in MediaPreviewDataStorage
 * and passes only its lookup key, which the activity reads back and clears when it finishes. The
 * constants here are the extra names both sides use, including the key under which the activity
 * returns its selection.
 */
package com.zensavan.videoandsetting.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zensavan.videoandsetting.picker.adapter.MediaPreviewDataStorage;

import java.util.ArrayList;

public class MediaPreview {
    public static final String EXTRA_PREVIEW_PATH_LIST_KEY = "preview_path_list_key";
    public static final String EXTRA_CURRENT_ITEM = "current_item";
    public static final String EXTRA_SHOW_DELETE = "show_delete";
    /**
     * Has the same value, "mode", as MediaPreviewActivity.PREVIEW_MODE, which is the key the
     * activity reads the mode from.
     */
    public static final String EXTRA_MODE = "mode";

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;
    public static final String EXTRA_SELECTED_MAX_COUNT = "maxCount";
    public static final String EXTRA_SELECTED_MODE_PATHS = "paths";
    /**
     * Key of the selected path list that the activity returns with RESULT_OK when it finishes in
     * MODE_SELECT.
     */
    public static final String KEY_SELECTED_PATH_LIST = "pathList";

    /**
     * Request code used by the start overloads that take none.
     */
    public static final int REQUEST_CODE = 0x29a;
    public static final String EXTRA_FROM = "from";

    public static final String FROM_NOTIFICATION = "notification";
    public static final String FROM_PICTURE_EDIT = "pictureEdit";

    public static final String FROM_VIDEO_EDIT = "videoEdit";

    public static PhotoPreviewBuilder builder() {
        return new PhotoPreviewBuilder();
    }

    public static class PhotoPreviewBuilder {

        private Bundle mPreviewOptionsBundle;
        /**
         * The same Intent is returned by every getIntent call, so extras and flags added by
         * earlier calls stay on it.
         */
        private Intent mPreviewIntent;

        public PhotoPreviewBuilder() {
            this.mPreviewOptionsBundle = new Bundle();
            mPreviewIntent = new Intent();
        }

        public void start(Activity context, int code) {
            context.startActivityForResult(getIntent(context), code);
        }

        public void start(Context context, Fragment fragment, int code) {
            fragment.startActivityForResult(getIntent(context), code);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), REQUEST_CODE);
        }

        public void start(Activity context) {
            start(context, REQUEST_CODE);
        }

        /**
         * Starting an activity from a Context that is not an Activity requires
         * FLAG_ACTIVITY_NEW_TASK, and no result comes back on this path.
         */
        public void start(Context context) {
            Intent intent = getIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public Intent getIntent(Context context) {
            // putExtras merges the Bundle into the Intent's existing extras rather than replacing
            // them.
            mPreviewIntent.setClass(context, MediaPreviewActivity.class);
            mPreviewIntent.putExtras(mPreviewOptionsBundle);
            return mPreviewIntent;
        }

        /**
         * Only a time-based key goes into the Bundle; the list stays in MediaPreviewDataStorage,
         * where the activity looks it up by that key.
         */
        public PhotoPreviewBuilder setPhotos(ArrayList<String> mPhotos) {
            String key = String.valueOf(System.currentTimeMillis());
            mPreviewOptionsBundle.putString(EXTRA_PREVIEW_PATH_LIST_KEY, key);
            MediaPreviewDataStorage.setPreviewDataList(key, mPhotos);
            return this;
        }

        public PhotoPreviewBuilder setCurrentItem(int currentItem) {
            mPreviewOptionsBundle.putInt(EXTRA_CURRENT_ITEM, currentItem);
            return this;
        }

        public PhotoPreviewBuilder setShowDeleteButton(boolean showDelete) {
            mPreviewOptionsBundle.putBoolean(EXTRA_SHOW_DELETE, showDelete);
            return this;
        }

        public PhotoPreviewBuilder setFrom(String from) {
            mPreviewOptionsBundle.putString(EXTRA_FROM, from);
            return this;
        }

        public PhotoPreviewBuilder setPreviewMode(int mode) {
            mPreviewOptionsBundle.putInt(MediaPreview.EXTRA_MODE, mode);
            return this;
        }

        /**
         * Read only in MODE_SELECT: the paths already chosen, in order, which the activity numbers
         * and extends up to the max count.
         */
        public PhotoPreviewBuilder setSelectedPaths(ArrayList<String> paths) {
            mPreviewOptionsBundle.putStringArrayList(EXTRA_SELECTED_MODE_PATHS, paths);
            return this;
        }

        public PhotoPreviewBuilder setSelectedMaxCount(int max) {
            mPreviewOptionsBundle.putInt(EXTRA_SELECTED_MAX_COUNT, max);
            return this;
        }
    }
}
