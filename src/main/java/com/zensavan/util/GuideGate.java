/*
 * Decides whether to show a guide based on a mode stored in MMKV-backed preferences. Mode 0 means
 * nothing has been stored yet; 1 and 2 are the two stored outcomes. Whichever of the two public
 * checks runs first on a fresh install decides the mode from the device check and stores it. After
 * that, both checks read the same value, so at most one of them returns true.
 */
package com.zensavan.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;

public class GuideGate {

    /**
     * 已记录 mode==1 时返回 true，其它已记录值返回 false；
     * 首次（mode==0）按设备判定写入 mode，并按写入的 mode 返回（写入 1 时返回 true）
     */
    public static boolean shouldShowGuide(Context context) {
        // While disabled, shouldShowGuide returns true and shouldShowGuideAgain returns false.
        if (isGuideDisabled()) return true;

        int mode = GuidePrefs.getInstance(context).getMode();
        switch (mode) {
            case 1: return true;
            case 0: {
                // 首次：按设备判定
                boolean isUnsupported = isUnsupportedDevice(context);
                // Example: DeviceCheck.isUnsupported returns false, so isUnsupportedDevice returns
                // true and mode 1 is stored. This call returns true, and a later
                // shouldShowGuideAgain reads 1 and returns false.
                int defaultMode = isUnsupported ? 1 : 2;
                GuidePrefs.getInstance(context).setMode(defaultMode);
                return defaultMode == 1;
            }
            default: return false;
        }
    }

    /**
     * 已记录 mode==2 时返回 true，其它已记录值返回 false；
     * 首次（mode==0）按设备判定写入 mode，并按写入的 mode 返回（写入 2 时返回 true）
     */
    public static boolean shouldShowGuideAgain(Context context) {
        if (isGuideDisabled()) return false;

        int mode = GuidePrefs.getInstance(context).getMode();
        switch (mode) {
            case 2: return true;
            case 0: {
                boolean isUnsupported = isUnsupportedDevice(context);
                int defaultMode = isUnsupported ? 1 : 2;
                GuidePrefs.getInstance(context).setMode(defaultMode);
                return defaultMode == 2;
            }
            default: return false;
        }
    }

    /** 对 DeviceCheck 的判定结果取反 */
    private static boolean isUnsupportedDevice(Context ctx) {
        return !DeviceCheck.isUnsupported(ctx);
    }

    /** 当前固定返回 false */
    public static boolean isGuideDisabled() {
        return false;
    }

    /** 偏好存储 */
    public static class GuidePrefs extends BaseMmkvConfig {
        private static GuidePrefs instance;
        private Context appContext;

        /**
         * A lazily created singleton using double-checked locking. The context of the first caller
         * is the one that is kept.
         */
        public static GuidePrefs getInstance(Context ctx) {
            if (instance == null) {
                synchronized (GuidePrefs.class) {
                    if (instance == null) instance = new GuidePrefs(ctx);
                }
            }
            return instance;
        }

        private GuidePrefs(Context ctx) {
            // Keeps the application context where one exists, so the singleton does not hold on to
            // an Activity.
            appContext = ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx;
        }

        @Override
        protected SharedPreferences initSharedPreferences() {
            return getMMKVSharedPreference(appContext, "sp_flavor", true);
        }

        private final static String KEY_MODE = "k_fse";

        /** 0=未写入 */
        public void setMode(int mode) { putInt(KEY_MODE, mode); }
        public int getMode() { return getInt(KEY_MODE, 0); }
    }
}
