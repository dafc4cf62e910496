package com.zensavan.theme.notification;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zensavan.util.AppContextHolder;

/**
 * Icons of the drawn notification style, by resource id.
 */
public class NotificationIcons {
    public static Drawable getIcon(int iconId) {
        return ContextCompat.getDrawable(AppContextHolder.getContext(), iconId);
    }
}
