/*
 * Builds notifications for incoming push messages: builder_id 1 gets a custom RemoteViews layout
 * with title, text and large icon, and every other id falls back to the library's default
 * notification. On API 26 and above the gamepush channel is created before the builder is tied to
 * it.
 */
package com.quick.gamebox.game.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.quick.gamebox.cloudgame.streaming.R;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class GamePushMessageHandler extends UmengMessageHandler {

    @Override
    public void dealWithCustomMessage(Context context, UMessage msg) {
        // Only delegates, keeping the library's default custom-message handling.
        super.dealWithCustomMessage(context, msg);
    }
    @Override
    public Notification getNotification(Context context, UMessage msg) {
        switch (msg.builder_id) {
            case 1:
                Notification.Builder mBuilder = null;
                // From API 26 a notification posted without a channel is not shown, so the channel
                // must exist before the builder uses its id.
                if(Build.VERSION.SDK_INT >= 26){
                    createChannel("gamepush","umeng_game_push",NotificationManager.IMPORTANCE_DEFAULT,context);
                    mBuilder = new Notification.Builder(context,"gamepush");
                }else{
                    mBuilder = new Notification.Builder(context);
                }
                RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),R.layout.view_notification_game);
                // The title id comes from com.milavia.ad.sdk.R while the others come from the app's R.
                // The layout has to carry that id too.
                myNotificationView.setTextViewText(com.milavia.ad.sdk.R.id.notification_title, msg.title);
                myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
                // Auto-cancel removes the notification once it is tapped; the small icon and large
                // icon come from the base class helpers.
                mBuilder.setContent(myNotificationView).setSmallIcon(getSmallIconId(context, msg)).setTicker(msg.ticker).setAutoCancel(true);
                return mBuilder.getNotification();
            default:
                return super.getNotification(context, msg);
        }
    }
    /**
     * 创建通知通道
     *
     * @param id             通道id
     * @param name           通道名称
     * @param importance     通道优先级
     * @param context        上下文
     */
    private void createChannel(String id, String name, int importance, Context context) {
        // Runs for every builder_id 1 notification; creating a channel whose id already exists is
        // allowed and does not reset the user's settings for it.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
