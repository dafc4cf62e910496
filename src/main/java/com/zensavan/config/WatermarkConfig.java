/*
 * Holds the second watermark switch in its own MMKV store, sp_watermark_ad, behind one lazily
 * created instance. WatermarkHelper reads it only after DurecConfig's switch is on.
 */
package com.zensavan.config;

import android.content.Context;
import android.content.SharedPreferences;

public class WatermarkConfig extends BaseMmkvConfig {
    private static WatermarkConfig sInstance;

    public static WatermarkConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (WatermarkConfig.class) {
                if (sInstance == null) {
                    sInstance = new WatermarkConfig(context);
                }
            }
        }

        return sInstance;
    }

    private Context appContext;

    private WatermarkConfig(Context context) {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(appContext, "sp_watermark_ad", true);
    }

    public boolean isWatermarkEnabled() {
        // Defaults to true, so the watermark stays on until k_wm_ena_tmp is written as false.
        return getBoolean("k_wm_ena_tmp", true);
    }

}
