/*
 * Stores the screenshot feature's settings in a singleton: the enabled flag (default false) and
 * the floating button's saved x and y (default -1, meaning none). The values live in MMKV-backed
 * SharedPreferences named "sp_sshot", which BaseMmkvConfig opens through initSharedPreferences.
 */
package com.zensavan.floatingwindow.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;

public class ScreenshotSettings extends BaseMmkvConfig {
    private static ScreenshotSettings instance;
    private final String positionXKey;
    private final String positionYKey;

    private final String enableKey="enable";

    private Context appContext;

    public static ScreenshotSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenshotSettings.class) {
                if (instance == null) {
                    // Only the first caller's context is kept.
                    instance = new ScreenshotSettings(context);
                }
            }
        }
        return instance;
    }

    private ScreenshotSettings(Context context) {
        positionXKey="position_x";
        positionYKey="position_y";
        Context c = context.getApplicationContext();
        // Falls back to the given context if getApplicationContext returns null.
        appContext = c != null ? c : context;
    }

    @Override
    protected SharedPreferences initSharedPreferences(){
        return super.getMMKVSharedPreference(appContext,"sp_sshot",true);
    }

    public boolean isEnabled() {
        return getBoolean(enableKey, false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean(enableKey, enabled);
    }

    public void setPositionX(int x) {
        putInt(positionXKey, x);
    }

    public void setPositionY(int y) {
        putInt(positionYKey, y);
    }

    public int getPositionX() {
        // -1 marks an unsaved axis; the controller accepts a position only when both axes are
        // non-negative.
        return getInt(positionXKey, -1);
    }

    public int getPositionY() {
        return getInt(positionYKey, -1);
    }
}
