/*
 * Builds notifications that carry an optional custom layout and tap action. Call setContent and
 * setContentIntent before build, which applies whatever has been set to each notification it
 * makes. Showing the result is left to the caller, through getNotificationManager.
 */
package com.quick.gamebox.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Builds a notification with custom content on the app's "guide" channel.
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "guide_notify";
    private final Context context;
    private final NotificationManager manager;
    /**
     * Optional; when null, the system's standard layout shows the title and text.
     */
    private RemoteViews content;
    private PendingIntent contentIntent;

    public NotificationHelper(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setContent(RemoteViews content) {
        this.content = content;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public NotificationManager getNotificationManager() {
        return manager;
    }

    public Notification build(String title, String text, int smallIcon) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need a channel before posting. Creating it again with the same
            // id is allowed, so every build may call this.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "guide", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Before Android 8.0 there are no channels, and this constructor is used instead.
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification when the user taps it.
        builder.setSmallIcon(smallIcon).setContentTitle(title).setContentText(text).setAutoCancel(true);
        if (content != null) {
            // The custom view replaces the standard layout, though the title and text are still
            // set on the builder.
            builder.setContent(content);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }
}
