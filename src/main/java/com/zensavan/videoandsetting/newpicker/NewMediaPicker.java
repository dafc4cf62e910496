/*
 * Starts the media picker screen with its options. NewMediaPickerBuilder collects data type,
 * function, selection counts and single or multiple mode. start() writes these as Intent extras
 * for NewMediaPickerActivity, hands the callback and item listeners to that activity through its
 * static setters, and then launches it. The caller hears back through IMediaPickerCallback with
 * the chosen items and through the item click listeners.
 */
package com.zensavan.videoandsetting.newpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

import java.util.ArrayList;
import java.util.List;

public class NewMediaPicker {
    /*数据类型：-1 无效； 0 视频； 1 图片； 2 视频和图片*/
    public static final String EXTRA_DATA_TYPE = "data_type";
    /*功能：0 编辑； 1 变GIF； 2 拼接； 3 压缩*/
    public static final String EXTRA_FUNCTION = "function";
    /*最小选择个数*/
    public static final String EXTRA_MIN_COUNT = "min_count";
    /*最大选择个数*/
    public static final String EXTRA_MAX_COUNT = "max_count";

    /**
     * start() always sends both flags, and the builder keeps them opposite.
     */
    public static final String EXTRA_SINGLE_SELECT = "single_select";
    public static final String EXTRA_MULTI_SELECT = "multi_select";

    /**
     * Pick项目的数据类型
     */
    public interface PickerDataType {
        /**
         * These are the values sent under EXTRA_DATA_TYPE; INVALID is the builder's default.
         */
        int INVALID = -1;
        /*视频*/
        int VIDEO = 0;
        /*图片*/
        int IMAGE = 1;
        /*既有视频又有图片*/
        int VIDEO_AND_IMAGE = 2;
    }

    /**
     * Picker代表的功能，如：编辑，变GIF
     */
    public interface PickerFunction {
        int INVALID = -1;
        /*功能：编辑*/
        int EDIT = 0;
        /*变GIF*/
        int TO_GIF = 1;
        /*拼接*/
        int STITCH = 2;
        /*压缩*/
        int COMPRESS = 3;
    }

    /**
     * Holds picker options until start(). Each setter returns the builder so that calls can be
     * chained.
     */
    public static class NewMediaPickerBuilder{
        private Context context;
        /*数据类型*/
        private int dataType;
        /*功能*/
        private int function;
        /*最小选择个数*/
        private int minCount;
        /*最大选择个数*/
        private int maxCount;
        /*单选*/
        private boolean singleSelect;
        /*多选*/
        private boolean multiSelect;
        /**
         * Kept only until start() passes it to NewMediaPickerActivity.
         */
        private NewMediaPicker.IMediaPickerCallback callback;
        private OnSingleItemClickListener singleItemClickListener;
        private OnMultipleItemClickListener multipleItemClickListener;
        /**
         * -1 marks the minimum and maximum as unset, so start() leaves those extras out. Data type
         * and function start as INVALID, and single selection is on.
         */
        public NewMediaPickerBuilder(Context context) {
            this.context = context;
            this.dataType = NewMediaPicker.PickerDataType.INVALID;
            this.minCount = -1;
            this.maxCount = -1;
            this.function = NewMediaPicker.PickerFunction.INVALID;
            //默认单选
            this.singleSelect = true;
            this.multiSelect = false;
        }

        public NewMediaPickerBuilder setDataType(int dataType) {
            this.dataType = dataType;
            return this;
        }

        /**
         * Choosing STITCH sets a minimum of 2 only when none is set yet. A setMinCount call made
         * afterwards still overrides it, and a minimum set before is kept.
         */
        public NewMediaPickerBuilder setFunction(int function) {
            this.function = function;
            if (PickerFunction.STITCH == function && minCount == -1) {
                minCount = 2;
            }
            return this;
        }

        public NewMediaPickerBuilder setMinCount(int minCount) {
            this.minCount = minCount;
            return this;
        }

        public NewMediaPickerBuilder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        /**
         * Single and multiple selection are one switch: setting either sets the other to its
         * opposite, so the last call wins.
         */
        public NewMediaPickerBuilder setSingleSelect(boolean singleSelect) {
            this.singleSelect = singleSelect;
            this.multiSelect = !singleSelect;
            return this;
        }

        public NewMediaPickerBuilder setMultiSelect(boolean multiSelect) {
            this.singleSelect = !multiSelect;
            this.multiSelect = multiSelect;
            return this;
        }

        /**
         * 设置回调接口；
         *
         * @param callback 回调接口
         */
        public NewMediaPickerBuilder setCallback(NewMediaPicker.IMediaPickerCallback callback) {
            this.callback = callback;
            return this;
        }


        /**
         * 监听单选Item的点击
         */
        public NewMediaPickerBuilder setOnSingleItemClickListener(OnSingleItemClickListener singleItemClickListener) {
            this.singleItemClickListener = singleItemClickListener;
            return this;
        }

        /**
         * 监听多选Item的点击
         */
        public NewMediaPickerBuilder setOnMultipleItemClickListener(OnMultipleItemClickListener multipleItemClickListener) {
            this.multipleItemClickListener = multipleItemClickListener;
            return this;
        }


        /**
         * The listeners and callback go to the activity's static setters before startActivity. A
         * null one skips its setter call.
         */
        public void start() {
            Intent intent = new Intent(context, NewMediaPickerActivity.class);
            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Data type and function are always sent, even when still INVALID (-1).
            intent.putExtra(NewMediaPicker.EXTRA_DATA_TYPE, dataType);
            if (minCount != -1) {
                intent.putExtra(NewMediaPicker.EXTRA_MIN_COUNT, minCount);
            }
            if (maxCount != -1) {
                intent.putExtra(NewMediaPicker.EXTRA_MAX_COUNT, maxCount);
            }
            intent.putExtra(NewMediaPicker.EXTRA_FUNCTION, function);
            intent.putExtra(NewMediaPicker.EXTRA_SINGLE_SELECT, singleSelect);
            intent.putExtra(NewMediaPicker.EXTRA_MULTI_SELECT, multiSelect);
            if (singleItemClickListener != null){
                NewMediaPickerActivity.setOnSingleItemClickListener(singleItemClickListener);
            }
            if (multipleItemClickListener != null){
                NewMediaPickerActivity.setOnMultipleItemClickListener(multipleItemClickListener);
            }
            if (callback != null) {
                NewMediaPickerActivity.setCallback(callback);
            }
            context.startActivity(intent);
        }
    }

    /**
     * 选择媒体后的回调
     */
    public interface IMediaPickerCallback {
        /**
         * Picker 数据获取成功的Callback；
         *
         * @param mediaList 选择的列表
         */
        void onResult(ArrayList<NewPickerInfo> mediaList);
    }

    /**
     * 单选结果回调监听
     */
    public interface OnSingleItemClickListener{
        boolean onItemClick(List<NewPickerInfo> videoPickerInfoList,NewPickerInfo videoPickerInfo,boolean isClick);
    }
    /**
     * 多选结果回调监听
     */
    public interface OnMultipleItemClickListener{
        boolean onItemClick(List<NewPickerInfo> videoPickerInfoList,NewPickerInfo videoPickerInfo,boolean isClick);
    }
}
