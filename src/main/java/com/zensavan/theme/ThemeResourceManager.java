package com.zensavan.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zensavan.util.AppContextHolder;

import java.util.WeakHashMap;

/**
 * Resolves the recorder's themed colours and drawables and applies them to views. The app ships
 * one theme, so each resource resolves to itself; the attributes applied to each view are kept
 * so they can be cleared again.
 */
public class ThemeResourceManager {
    private static final ThemeResourceManager INSTANCE = new ThemeResourceManager();
    private final WeakHashMap<View, String> skinAttrs = new WeakHashMap<>();

    public static ThemeResourceManager getInstance() {
        return INSTANCE;
    }

    public int getColor(int colorId) {
        return ContextCompat.getColor(AppContextHolder.getContext(), colorId);
    }

    public Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(AppContextHolder.getContext(), drawableId);
    }

    /** Sets "background" or "src" of the view to the given resource. */
    public void applyAttribute(Context context, View view, String attr, int resId) {
        if (view == null) {
            return;
        }
        if ("src".equals(attr) && view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else if ("background".equals(attr)) {
            view.setBackgroundResource(resId);
        }
    }

    public void addSkinAttr(Context context, View view, String attr, int resId) {
        skinAttrs.put(view, attr);
        applyAttribute(context, view, attr, resId);
    }

    public void removeSkinAttrs(View view) {
        skinAttrs.remove(view);
    }
}
