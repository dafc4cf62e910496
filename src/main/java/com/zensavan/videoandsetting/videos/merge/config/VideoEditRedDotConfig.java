/*
 * Tracks which newly added editing functions are still unused and whether the edit button shows a
 * red dot. When the singleton is created, each NewFuncId value without a stored flag gets true
 * under a prefixed key, and any such addition turns the dot on. removeNewFunc clears one flag and
 * hides the dot once no flag is left true.
 */
package com.zensavan.videoandsetting.videos.merge.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;
import com.zensavan.videoandsetting.videos.merge.itemarea.VideoEditTabFactory;

public class VideoEditRedDotConfig extends BaseMmkvConfig {

    private static final String SP_DURECORDER_NAME = "sp_video_edit";

    private static final String KEY_SHOW_VIDEO_EDIT_BTN_RED_DOT = "k_svebrd";

    private static final String KEY_NEW_FUNC_PREFIX = "k_nfp_";

    private static VideoEditRedDotConfig sInstance;

    private Context mContext;

    public static VideoEditRedDotConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VideoEditRedDotConfig.class) {
                if (sInstance == null) {
                    sInstance = new VideoEditRedDotConfig(context);
                }
            }
        }
        return sInstance;

    }

    private VideoEditRedDotConfig(Context context) {
        Context applicationContext = context.getApplicationContext();
        mContext = applicationContext != null ? applicationContext : context;

        // Runs once per process, because the constructor is only reached while sInstance is null.
        addNewEditFuncs(VideoEditTabFactory.NewFuncId.values());
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(mContext, SP_DURECORDER_NAME, true);
    }

    private void addNewEditFuncs(VideoEditTabFactory.NewFuncId[] newFuncHasId) {
        // With no NewFuncId values at all, the whole store is cleared, including the red-dot flag.
        if (newFuncHasId.length == 0) {
            clear();
        } else {
            boolean isChanged = false;
            for (VideoEditTabFactory.NewFuncId newFuncId :  newFuncHasId) {
                String key = KEY_NEW_FUNC_PREFIX + newFuncId.toString();
                // contains decides here, not getBoolean, because a function already used is stored
                // as false and must not be marked new again on a later launch.
                if (!contains(key)) {
                    putBoolean(key, true);
                    isChanged = true;
                }
            }
            if (isChanged) {
                putBoolean(KEY_SHOW_VIDEO_EDIT_BTN_RED_DOT, true);
            }
        }
    }

    public void removeNewFunc(VideoEditTabFactory.NewFuncId newFuncId) {
        String key = KEY_NEW_FUNC_PREFIX + newFuncId.toString();
        // Writes false instead of removing the key, so the constructor's contains check keeps
        // skipping this function.
        putBoolean(key, false);
        // Example: with new functions A and B, removing A leaves B true and the dot stays;
        // removing B then finds none left and hides it.
        if (isShowVideoEditBtnRedDot()) {
            boolean hasNewFunc = false;
            VideoEditTabFactory.NewFuncId[] newFuncHasIds = VideoEditTabFactory.NewFuncId.values();
            for (VideoEditTabFactory.NewFuncId newFuncHasId : newFuncHasIds) {
                if (isNewFunc(newFuncHasId)) {
                    hasNewFunc = true;
                    break;
                }
            }
            if (!hasNewFunc) {
                // 所有 new func 都被用过后再隐藏小红点进行下一次检查
                hideVideoEditBtnRedDot();
            }
        }
    }

    public boolean isNewFunc(VideoEditTabFactory.NewFuncId newFuncId) {
        String key = KEY_NEW_FUNC_PREFIX + newFuncId.toString();
        return getBoolean(key, false);
    }

    /**
     *  video edit 按钮的小红点是否显示
     */
    public boolean isShowVideoEditBtnRedDot() {
        return getBoolean(KEY_SHOW_VIDEO_EDIT_BTN_RED_DOT, false);
    }

    public void hideVideoEditBtnRedDot() {
        putBoolean(KEY_SHOW_VIDEO_EDIT_BTN_RED_DOT, false);
    }
}
