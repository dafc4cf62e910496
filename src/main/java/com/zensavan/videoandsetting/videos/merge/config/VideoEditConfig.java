/*
 * Persists one-time guide and prompt flags for video editing in a store opened through the base
 * class under a fixed name, and exposes them through a lazily created singleton. Each flag is a
 * boolean read through getBoolean with its own default and written through putBoolean, so it reads
 * its default until its setter first stores a value.
 */
package com.zensavan.videoandsetting.videos.merge.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;

public class VideoEditConfig extends BaseMmkvConfig {

    private static final String SP_NAME = "sp_video_edit_config";

    /**
     * 首次点击视频预览中的文字按钮（显示引导教程）
     */
    private static final String KEY_ADD_CAPTION_FIRST_SHOWN = "k_dd_cptn_frst_shwn";
    /**
     *  首次进入点击字幕的 item 显示引导教程
     */
    private static final String KEY_ADD_CAPTION_FIRST_SHOWN_CAPTION_ITEM = "k_dd_cptn_frst_shwn_cptn_tm";
    /**
     * video 视频分割功能引导教程
     */
    private static final String KEY_MERGE_SPLIT_BUBBLE = "k_msbe";
    /**
     * 在视频片段长按可以对该视频进行缩放
     */
    private static final String KEY_MERGE_MOSAIC_ZOOMING_BUBBLE = "k_mrg_msc_zmng_bbbl";
    /**
     * 在视频片段长按可以对该视频进行平移
     */
    private static final String KEY_MERGE_MOSAIC_SLIDE_BUBBLE = "k_mrg_msc_sld_bbbl";
    /**
     * 选择背景的比例为背景比例设置为和画布同比例时的提示语
     */
    private static final String KEY_MERGE_BG_ASPECT_SAME_AS_CANVAS_PROMPT = "k_mrg_bg_spct_sm_s_cnvs_prmpt";

    /**
     * Created by the first getInstance call, so the context passed on that call is the only one
     * ever used.
     */
    private static VideoEditConfig sInstance;

    private Context mContext;

    /**
     * Keeps the application context so the singleton does not hold the caller's context, such as
     * an Activity, and falls back to the given context when getApplicationContext returns null.
     */
    private VideoEditConfig(Context context) {
        Context applicationContext = context.getApplicationContext();
        mContext = applicationContext != null ? applicationContext : context;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static VideoEditConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VideoEditConfig.class) {
                if (sInstance == null) {
                    sInstance = new VideoEditConfig(context);
                }
            }
        }
        return sInstance;

    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(mContext, SP_NAME, true);
    }

    /**
     * Reads true until setAddCaptionFirstShown stores a value, and so does each flag below except
     * the split bubble.
     */
    public boolean isAddCaptionFirstShown() {
        return getBoolean(KEY_ADD_CAPTION_FIRST_SHOWN, true);
    }

    public void setAddCaptionFirstShown(boolean isFirstShown) {
        putBoolean(KEY_ADD_CAPTION_FIRST_SHOWN, isFirstShown);
    }

    public boolean isCaptionItemFirstShown() {
        return getBoolean(KEY_ADD_CAPTION_FIRST_SHOWN_CAPTION_ITEM, true);
    }

    public void setCaptionItemFirstShown(boolean isFirstShown) {
        putBoolean(KEY_ADD_CAPTION_FIRST_SHOWN_CAPTION_ITEM, isFirstShown);
    }

    /**
     * Unlike the other flags, this one defaults to false, so it reads false until
     * setSplitBubbleShown stores true.
     */
    public boolean isSplitBubbleShown() {
        return getBoolean(KEY_MERGE_SPLIT_BUBBLE, false);
    }

    public void setSplitBubbleShown(boolean isShow) {
        putBoolean(KEY_MERGE_SPLIT_BUBBLE, isShow);
    }

    public boolean isShowMosaicZoomingPrompt() {
        return getBoolean(KEY_MERGE_MOSAIC_ZOOMING_BUBBLE, true);
    }

    public void setShowMosaicZoomingPrompt(boolean isShow) {
        putBoolean(KEY_MERGE_MOSAIC_ZOOMING_BUBBLE, isShow);
    }

    public boolean isShowMosaicSlidePrompt() {
        return getBoolean(KEY_MERGE_MOSAIC_SLIDE_BUBBLE, true);
    }

    public void setShowMosaicSlidePrompt(boolean isShow) {
        putBoolean(KEY_MERGE_MOSAIC_SLIDE_BUBBLE, isShow);
    }

    public boolean isShowBGAspectSameAsCanvasPrompt() {
        return getBoolean(KEY_MERGE_BG_ASPECT_SAME_AS_CANVAS_PROMPT, true);
    }

    public void setShowBGAspectSameAsCanvasPrompt(boolean isShow) {
        putBoolean(KEY_MERGE_BG_ASPECT_SAME_AS_CANVAS_PROMPT, isShow);
    }
}
