package com.cmcm.cmgame.utils;

import android.graphics.Rect;
import android.view.View;

public class ViewVisibilityUtils {
    /** True when the view is shown and at least the given share of its area is on screen. */
    public static boolean isVisible(View view, float minRatio) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int area = view.getWidth() * view.getHeight();
        if (area == 0) {
            return true;
        }
        Rect rect = new Rect();
        if (!view.getLocalVisibleRect(rect)) {
            return false;
        }
        return rect.width() * rect.height() >= minRatio * area;
    }
}
