/*
 * Posts and cancels notifications through the system NotificationManager, keyed by a tag plus an
 * integer id. showNotification takes a NotificationInfo produced by
 * NotificationInfo.NotificationInfoBuilder, creates its channel on Android O and later if the
 * channel is absent, posts the notification and then fires its OnShownListener. The two cancel
 * methods remove notifications from the status bar and then drop the matching ids from
 * NotificationTagRegistry, whose per-tag id lists drive cancelByType.
 */
package com.zensavan.notification2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zensavan.util.RecorderLog;

import java.util.List;

/**
 * NotificationManager
 * 通知栏管理器
 */

public class NotificationHelper {

    /**
     * Returns false without posting when the info or its Notification is null, when no
     * NotificationManager is available, or when any exception is thrown while creating the channel
     * or posting; the listener runs only after notify returns.
     */
    public static boolean showNotification(Context context, final NotificationInfo notificationInfo) {
        if (notificationInfo == null)
            return false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RecorderLog.logInfo("DuNotificationManager", "tag:" + notificationInfo.tag + ",id:" + notificationInfo.id);

        if (notificationInfo.notification == null || nm == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is named after the tag and gets default importance with no lights,
                // vibration or sound; an existing channel with this id is left untouched, so
                // changed settings here do not reach it.
                if (nm.getNotificationChannel(notificationInfo.channelId) == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(notificationInfo.channelId, notificationInfo.tag, importance);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setSound(null, null);
                    nm.createNotificationChannel(channel);
                }
            }
            nm.notify(notificationInfo.tag, notificationInfo.id, notificationInfo.notification);

            if (notificationInfo.listener != null) {
                notificationInfo.listener.onShown();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing unless the registry holds a non-empty id list for the tag; otherwise it cancels
     * each tag and id pair, then drops the whole tag entry.
     */
    public static void cancelByType(Context context, String tag) {
        List<Integer> integers = NotificationTagRegistry.getIds(tag);
        if (integers == null || integers.isEmpty()) {
            return;
        }

        RecorderLog.logInfo("DuNotificationManager", "clear notification by type:" + tag);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : integers) {
            nm.cancel(tag, id);
        }

        NotificationTagRegistry.removeByTag(tag);
    }

    //清除通知时只可以根据id&tag
    public static void cancelById(Context context, String tag, int id) {
        RecorderLog.logInfo("DuNotificationManager", "clear notification by id:tag=" + tag + ",id=" + id);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels even when the registry has no entry for the tag; removeId then only logs.
        nm.cancel(tag, id);
        NotificationTagRegistry.removeId(tag, id);
    }
}
