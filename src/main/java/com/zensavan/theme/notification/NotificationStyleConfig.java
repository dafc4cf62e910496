package com.zensavan.theme.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;

/**
 * Which style the recording notification uses, in the "sp_noti_style" store: a style version
 * above 0 selects the drawn (bitmap) style, otherwise the old style id is used.
 */
public class NotificationStyleConfig extends BaseMmkvConfig {
    private static NotificationStyleConfig sInstance;
    private final Context appContext;

    public static synchronized NotificationStyleConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationStyleConfig(context);
        }
        return sInstance;
    }

    private NotificationStyleConfig(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(appContext, "sp_noti_style", true);
    }

    public int getStyleVersion() {
        return getInt("k_sv", 0);
    }

    public void setStyleVersion(int version) {
        putInt("k_sv", version);
    }

    public int getOldStyleId() {
        return getInt("k_osi", 0);
    }

    /** Gradient angle of the drawn style's background. */
    public int getBackgroundStyle() {
        return getInt("k_bgs", 0);
    }
}
