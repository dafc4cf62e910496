/*
 * Works as a singleton over the storage that BaseMmkvConfig provides; initSharedPreferences names
 * the store. Each getter passes its own default, so unset values come back as red, width 12, brush
 * off and a position chosen by the caller.
 */
package com.zensavan.brush;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zensavan.config.BaseMmkvConfig;

/**
 * Brush settings in the "sp_brush" store: whether the brush tool is on, where its button sits,
 * and the stroke colour and width.
 */
public class BrushPreferences extends BaseMmkvConfig {
    private static BrushPreferences sInstance;
    private final Context appContext;

    /**
     * synchronized so two first calls cannot build two instances. After the first call, the
     * context argument is ignored.
     */
    public static synchronized BrushPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BrushPreferences(context);
        }
        return sInstance;
    }

    private BrushPreferences(Context context) {
        // Keeps the application context so the singleton holds no activity. It falls back to the
        // given context when getApplicationContext returns null.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(appContext, "sp_brush", true);
    }

    public boolean isBrushEnabled() {
        return getBoolean("k_be", false);
    }

    public void setBrushEnabled(boolean enabled) {
        putBoolean("k_be", enabled);
    }

    /**
     * The caller supplies the default, since no position is stored until setPositionX runs.
     */
    public int getPositionX(int defValue) {
        return getInt("k_px", defValue);
    }

    public void setPositionX(int x) {
        putInt("k_px", x);
    }

    public int getPositionY(int defValue) {
        return getInt("k_py", defValue);
    }

    public void setPositionY(int y) {
        putInt("k_py", y);
    }

    public int getColor() {
        return getInt("k_color", Color.RED);
    }

    public void setColor(int color) {
        putInt("k_color", color);
    }

    /** Stroke width in pixels. */
    public int getWidth() {
        return getInt("k_width", 12);
    }

    public void setWidth(int width) {
        putInt("k_width", width);
    }
}
