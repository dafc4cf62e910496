/*
 * A lazily created singleton over MMKV-backed SharedPreferences in the SP_MERGE_DOT store, holding
 * one flag for the merge new-feature marker. The flag reads true until setMergeHasNewFeatureClear
 * stores false. getInstance creates the instance under a class lock on first use and returns the
 * same object after that.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;
import com.zensavan.util.AppContextHolder;

public class MergeDotConfig extends BaseMmkvConfig {
    /**
     * 视频合成配置
     */
    public final static String SP_MERGE_DOT = "sp_merge_dot";

    private final static String KEY_MERGE_V200 = "k_merge_v200";

    private static MergeDotConfig sInstance;

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(AppContextHolder.getContext(), SP_MERGE_DOT, true);
    }

    public static MergeDotConfig getInstance() {
        if (sInstance == null) {
            synchronized (MergeDotConfig.class) {
                if (sInstance == null) {
                    sInstance = new MergeDotConfig();
                }
            }
        }
        return sInstance;
    }

    public boolean isMergeHasNewFeature() {
        return getBoolean(KEY_MERGE_V200, true);
    }

    public void setMergeHasNewFeatureClear() {
        putBoolean(KEY_MERGE_V200, false);
    }
}
