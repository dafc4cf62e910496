/*
 * Checks that a drawable resource id can be loaded before it is used as a notification icon.
 * isResourceAvailable returns false for id 0, for a null drawable and for a
 * Resources.NotFoundException, and true otherwise; NotificationInfo and ProgressNotification use
 * it to choose between two icon resources.
 */
package com.zensavan.notification2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;

/**
 * Notification下所有的图标需要验证id是否合法
 */

public class NotificationIconChecker {
    public static boolean isResourceAvailable(int icon) {
        if (icon == 0) {
            new NotificationIconException("Notification icon resource id is 0!");
            return false;
        }
        try {
            // Loads through the application-wide Context from AppContextHolder, not through a
            // caller's Context.
            Drawable drawable = AppContextHolder.getContext().getResources().getDrawable(icon);
            if (drawable == null) {
                return false;
            }
        } catch (Resources.NotFoundException ex) {
            RecorderLog.logError("DuNotificationResIdCheck", ex.getMessage());
            new NotificationIconException("Notification icon resource id is invalid!");
            return false;
        }
        return true;
    }

    public static class NotificationIconException extends Exception {

        public NotificationIconException(String message) {
            super(message);
        }
    }
}
