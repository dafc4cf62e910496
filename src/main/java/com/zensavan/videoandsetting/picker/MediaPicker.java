/*
 * Collects picker options into a Bundle through chained setters and launches MediaPickerActivity
 * for a result with them. Each setter writes one extra key that the activity or its fragment reads
 * back. getIntent copies the bundle into a single reused Intent at launch time, so setters must be
 * called before start. The two interrupt-listener setters bypass the bundle and store the listener
 * in static fields of MediaPickerActivity, which clears them when it finishes. A data type must be
 * set, because the activity throws when none is given.
 */
package com.zensavan.videoandsetting.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

import java.util.ArrayList;

public class MediaPicker {


    /**
     * Request code used by the start overloads that take none; the caller matches it in
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 0xE9;

    /**
     * Used by the activity when EXTRA_MAX_COUNT is absent; the done button and multi-select
     * preview appear only when the max count is above 1.
     */
    public static final int DEFAULT_MAX_COUNT = 9;
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";//默认是9
    public static final String EXTRA_REQUEST_CODE = "REQUEST_CODE";//默认是233
    public static final String EXTRA_DONE_TEXT = "DONE_TEXT";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";
    public static final String KEY_SELECTED_MEDIAS = "SELECTED_MEDIAS";//区别于原始的选中,这个主要是回传给调用者的
    public static final String EXTRA_ORIGINAL_MEDIAS = "ORIGINAL_MEDIAS";//上次传入进来时候已经选中的
    public static final String EXTRA_DATA_TYPE = "DATA_TYPE";//是区分是视频图片 还是图片 必须 目前支持0 2 对应PickerDataType
    public static final String EXTRA_MAX_RESTRICT = "MAX_RESTRICT";//是否对最大数量进行限制
    public static final String EXTRA_TOOL_BAR_STRING = "TOOL_BAR_STRING";//工具栏标题文字
    public static final String EXTRA_GRID_COLUMN = "column";//选择器展示列的个数
    public static final int DEFAULT_COLUMN_NUMBER = 3;//选择器默认展示的列的个数



    /**
     * Each call returns a fresh builder with empty options.
     */
    public static MediaPickerBuilder builder() {
        return new MediaPickerBuilder();
    }

    public interface PickerDataType {
        /**
         * 视频
         */
        public static final int VIDEO = 0;
        /**
         * 图片
         */
        public static final int IMAGE = 2;
        /**
         * The activity reads this as the default when no type was set and throws on it, so
         * setDataType is required.
         */
        public static final int INVALID = -1;
    }

    public static class MediaPickerBuilder {

        /**
         * Options accumulated by the setters; getIntent merges them into the intent.
         */
        private Bundle mPickerOptionsBundle;
        /**
         * One intent is reused, so repeated getIntent calls return the same object with the extras
         * merged again.
         */
        private Intent mPickerIntent;

        public MediaPickerBuilder() {
            mPickerOptionsBundle = new Bundle();
            mPickerIntent = new Intent();
        }

        public void start(Activity activity, int requestCode) {
            // Stored so the picker also receives its request code, then launched with that same
            // code.
            mPickerOptionsBundle.putInt(EXTRA_REQUEST_CODE, requestCode);
            activity.startActivityForResult(getIntent(activity), requestCode);
        }

        public void start(Context context, Fragment fragment, int requestCode) {
            mPickerOptionsBundle.putInt(EXTRA_REQUEST_CODE, requestCode);
            fragment.startActivityForResult(getIntent(context), requestCode);
        }

        public void start(Context context, Fragment fragment) {
            // Unlike the other overloads, this one does not write EXTRA_REQUEST_CODE, so the
            // activity sees only the extras set earlier.
            fragment.startActivityForResult(getIntent(context), MediaPicker.REQUEST_CODE);
        }

        public void start(Activity activity) {
            start(activity, MediaPicker.REQUEST_CODE);
        }

        public Intent getIntent(Context context) {
            // Targets the picker activity and copies every option set so far; a setter called
            // later needs another getIntent call to reach the intent.
            mPickerIntent.setClass(context, MediaPickerActivity.class);
            mPickerIntent.putExtras(mPickerOptionsBundle);
            return mPickerIntent;
        }

        public MediaPickerBuilder setMaxCount(int count) {
            mPickerOptionsBundle.putInt(EXTRA_MAX_COUNT, count);
            return this;
        }



        public MediaPickerBuilder setGridColumnCount(int count) {
            mPickerOptionsBundle.putInt(EXTRA_GRID_COLUMN, count);
            return this;
        }

        public MediaPickerBuilder setShowCamera(boolean showCamera) {
            mPickerOptionsBundle.putBoolean(EXTRA_SHOW_CAMERA, showCamera);
            return this;
        }

        public MediaPickerBuilder setShowGif(boolean showGif) {
            // The activity does not read this key itself; it still reaches the fragment, because
            // the activity hands all intent extras to FragmentFactory.
            mPickerOptionsBundle.putBoolean("SHOW_GIF", showGif);
            return this;
        }


        public MediaPickerBuilder setSelected(ArrayList<? extends MediaItem> selectedMedias) {
            // Stored as a parcelable list of items under the original-selection key.
            mPickerOptionsBundle.putParcelableArrayList(EXTRA_ORIGINAL_MEDIAS,
                    selectedMedias);
            return this;
        }

        public MediaPickerBuilder setPreviewEnabled(boolean previewEnabled) {
            mPickerOptionsBundle.putBoolean(EXTRA_PREVIEW_ENABLED,
                    previewEnabled);
            return this;
        }

        //设置默认展示类型
        public MediaPickerBuilder setDataType(int type) {
            mPickerOptionsBundle.putInt(EXTRA_DATA_TYPE, type);
            return this;
        }


        public MediaPickerBuilder setDoneText(int resID) {
            // A string resource ID that the activity formats with the selected count and, when max
            // restriction is on, with the max count as a second argument.
            mPickerOptionsBundle.putInt(EXTRA_DONE_TEXT, resID);
            return this;
        }


        public MediaPickerBuilder setMaxRestrict(boolean isRestrict) {
            mPickerOptionsBundle.putBoolean(EXTRA_MAX_RESTRICT, isRestrict);
            return this;
        }


        public MediaPickerBuilder setToolBarString(String toast) {
            mPickerOptionsBundle.putString(EXTRA_TOOL_BAR_STRING, toast);
            return this;
        }



        /**
         * 设置多选选择器拦截监听事件
         * 有可能用户自定义一些业务逻辑也可以发生在选择器的点击事件或者选中事件上。
         * 如果需要拦截事件，那么返回true。否则返回false
         *
         * @param listener 多选拦截监听事件
         */
        public MediaPickerBuilder setOnMultiInterruptListener(MediaPickerActivity.OnMultiSelectedInterruptListener listener) {
            // Stored statically on the activity rather than in the bundle, so it applies to the
            // next picker launched.
            MediaPickerActivity.setOnMultiInterruptListener(listener);
            return this;
        }

        /**
         * 设置单选选择器拦截监听事件
         * 有可能用户自定义一些业务逻辑也可以发生在选择器的点击事件或者选中事件上。
         * 如果需要拦截事件，那么返回true。否则返回false
         *
         * @param listener 单选拦截监听事件
         */
        public MediaPickerBuilder setOnSingleInterruptListener(MediaPickerActivity.OnSingleSelectedInterruptListener listener) {
            MediaPickerActivity.setOnSingleInterruptListener(listener);
            return this;
        }

    }

}
