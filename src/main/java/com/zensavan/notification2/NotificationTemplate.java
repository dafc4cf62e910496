/*
 * Turns a data object into the two custom RemoteViews layouts used as a notification's normal and
 * expanded content. Subclasses implement buildContent to map the data to a NotificationContent;
 * createNotification and createLargeNotification each call it afresh and share bindContent for the
 * icon, title, text, small button and play marker. The large layout also shows an optional image
 * and a row of icon buttons, each firing a broadcast to Receiver whose action and extra key are
 * the button's action string. createClickIntent returns null unless a subclass overrides it.
 */
package com.zensavan.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.zensavan.R;
import com.zensavan.Receiver;
import com.zensavan.util.BitmapUtils;

/**
 * 统一的Notification展示风格
 */

public abstract class NotificationTemplate<T> {
    private T data;
    private Context context;

    public NotificationTemplate(Context context, T t) {
        this.context = context;
        this.data = t;
    }

    //构造正常大小的Notification
    public RemoteViews createNotification() {
        // buildContent runs again for each layout, so the normal and large views may get separate
        // NotificationContent objects.
        NotificationContent notificationContent = this.buildContent(context, data);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_cust_notic_normal_layout);
        bindContent(remoteViews, notificationContent);
        return remoteViews;
    }

    //构造大尺寸的Notification
    public RemoteViews createLargeNotification() {
        NotificationContent notificationContent = this.buildContent(context, data);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
        bindContent(remoteViews, notificationContent);
        //action button
        remoteViews.removeAllViews(R.id.buttons);

        if(notificationContent.image != null) {
            remoteViews.setImageViewBitmap(R.id.durec_cn_large_image, notificationContent.image);
            remoteViews.setViewVisibility(R.id.durec_cn_large_image, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.durec_cn_large_image, View.GONE);
        }
        // The button row was emptied first, so it holds one view per ActionButton in array order;
        // a null or empty array leaves it empty.
        if (notificationContent.actions != null && notificationContent.actions.length > 0) {

            for (ActionButton actionButton : notificationContent.actions) {
                RemoteViews buttonView = createActionView(context, actionButton.iconRes,
                        createActionIntent(context, actionButton.action, actionButton.extras));
                remoteViews.addView(R.id.buttons, buttonView);
            }
        }
        return remoteViews;
    }

    private void bindContent(RemoteViews remoteViews, NotificationContent notificationContent) {
        //icon
        if (notificationContent.icon != null) {
            // The icon is scaled to a square of durec_cn_icon_size pixels with rounded corners; if
            // BitmapUtils returns null, the view is still made visible with its layout image, and
            // the corner mark is touched only when an icon is given.
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapUtils.createRoundedBitmap(notificationContent.icon, resources
                    .getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimension(R.dimen.durec_cn_icon_corner_radius));
            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.durec_cn_icon, bitmap);
            }
            remoteViews.setViewVisibility(R.id.durec_cn_icon, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.durec_cn_corner_mark, notificationContent.cornerMark ? View.VISIBLE : View.GONE);

        }

        //title
        if (notificationContent.title == null) {
            // Null hides the view through setVisibility; an empty but non-null text keeps it
            // visible.
            remoteViews.setInt(R.id.durec_cn_title, "setVisibility", View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.durec_cn_title, notificationContent.title);
        }

        //sub title
        if (notificationContent.content == null) {
            remoteViews.setInt(R.id.durec_cn_content, "setVisibility", View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.durec_cn_content, notificationContent.content);
            // maxLines defaults to 1 and is applied only when content is set; the screenshot
            // template uses 2.
            remoteViews.setInt(R.id.durec_cn_content, "setMaxLines", notificationContent.maxLines);
        }

        //small button
        if (notificationContent.smallButtonText == null) {
            remoteViews.setInt(R.id.durec_cn_small_button, "setVisibility", View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.durec_cn_small_button, notificationContent.smallButtonText);
        }

        //play
        remoteViews.setViewVisibility(R.id.durec_cn_play, notificationContent.showPlay ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Inflates one button layout and binds the icon resource and its PendingIntent to action_view.
     */
    private RemoteViews createActionView(Context context, int icon, PendingIntent intent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        remoteViews.setImageViewResource(R.id.action_view, icon);
        remoteViews.setOnClickPendingIntent(R.id.action_view, intent);
        return remoteViews;
    }

    private PendingIntent createActionIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, Receiver.class);
        intent.setAction(action);
        intent.putExtra(action, extras);
        intent.setPackage(context.getPackageName());
        // The request code is action.hashCode(), so two buttons with the same action share one
        // PendingIntent, and FLAG_UPDATE_CURRENT gives it the latest extras.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * NotificationInfoBuilder throws when this null reaches setClickIntent, so templates that are
     * posted override it.
     */
    public Intent createClickIntent() {
        return null;
    }

    public abstract NotificationContent buildContent(Context context, T t);

    /**
     * Filled by buildContent; a null title, content or smallButtonText hides the matching view,
     * and a null image or actions leaves them out of the large layout.
     */
    public static class NotificationContent {
        public SpannableStringBuilder title;
        public SpannableStringBuilder content;
        public String smallButtonText;
        public Bitmap icon;
        public Bitmap image;//大图

        public boolean showPlay;
        public boolean cornerMark;//图标的角标
        public int maxLines = 1;

        public ActionButton[] actions;
    }

    /**
     * Icon resource, broadcast action and extras for one button in the expanded layout.
     */
    public static class ActionButton {
        public int iconRes;
        public String action;
        public Bundle extras;
    }

}
