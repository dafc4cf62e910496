/*
 * Singleton keeping permission-tip and save-location flags in the "sp_permission" store obtained
 * through BaseMmkvConfig. Both tip flags read true until set false; the save-location flag reads
 * false until set.
 */
package com.zensavan.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;

/**
 * Flags of the settings' permission rows and of the storage location choice, in the
 * "sp_permission" store.
 */
public class PermissionPrefs extends BaseMmkvConfig {
    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static PermissionPrefs sInstance;
    private final Context appContext;

    public static synchronized PermissionPrefs getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionPrefs(context);
        }
        return sInstance;
    }

    private PermissionPrefs(Context context) {
        // Keeping the application context stops the singleton from holding on to a passed-in
        // activity; the given context is used only when it has none.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        // Overrides the base class hook that supplies the backing store.
        return getMMKVSharedPreference(appContext, "sp_permission", true);
    }

    public boolean shouldShowWindowPermissionTip() {
        return getBoolean("k_swpt", true);
    }

    public void setShowWindowPermissionTip(boolean show) {
        putBoolean("k_swpt", show);
    }

    public boolean shouldShowNotifyPermissionTip() {
        return getBoolean("k_snpt", true);
    }

    public void setShowNotifyPermissionTip(boolean show) {
        putBoolean("k_snpt", show);
    }

    /** True once the user picked the save location by hand. */
    public boolean isStorageModeLocked() {
        // Shares the key with setSaveLocationChanged, so the two methods read and write one flag.
        return getBoolean("k_slc", false);
    }

    public void setSaveLocationChanged(boolean changed) {
        putBoolean("k_slc", changed);
    }
}
