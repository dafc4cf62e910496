/*
 * Wraps the sp_receivead_config MMKV store behind one lazily created instance. It can zero an
 * exposure counter and read a splash-notification flag that defaults to false.
 */
package com.zensavan.config;

import android.content.Context;
import android.content.SharedPreferences;

public class ReceiveAdConfig extends BaseMmkvConfig {

    private static ReceiveAdConfig sInstance;

    /**
     * Only the first caller's context is used. Later calls return the existing instance no matter
     * which Context they pass.
     */
    public static ReceiveAdConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ReceiveAdConfig.class) {
                if (sInstance == null) {
                    sInstance = new ReceiveAdConfig(context);
                }
            }
        }
        return sInstance;
    }

    private Context appContext;

    private ReceiveAdConfig(Context context) {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        // The exposure count and the splash flag live in this file, apart from DurecConfig's keys.
        return getMMKVSharedPreference(appContext, "sp_receivead_config", true);
    }

    public void resetExposureCount() {
        putInt("k_epcc", 0);
    }

    public boolean hasSplashNotification() {
        return getBoolean("k_hspn", false);
    }
}
