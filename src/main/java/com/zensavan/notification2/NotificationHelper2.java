/*
 * Builds the screen-recording notification with static helpers. buildNotification picks a layout
 * set from NotificationStyleConfig and stores it in the shared static fields resourceIds and
 * useNewStyle, then calls buildRemoteViews, which calls buildActionButton for each button. Every
 * button, and the notification body in the states it accepts, fires a broadcast to Receiver
 * through createPendingIntent, with the intent action naming the command. buildRemoteViews and
 * buildActionButton are reached only from buildNotification, after it has set the static fields.
 * createChannel supplies the channel whose id the builder uses.
 */
package com.zensavan.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zensavan.R;
import com.zensavan.Receiver;
import com.zensavan.theme.ThemeResourceManager;
import com.zensavan.theme.notification.NotificationIcons;
import com.zensavan.theme.notification.NotificationLayouts;
import com.zensavan.theme.notification.NotificationStyleConfig;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.RecorderLog;

/**
 *  Notification 帮助类
 */
public class NotificationHelper2 {
    /**
     * Returns null in three cases: the state is not 1, 5 or 6; neither small-icon resource is
     * available; or building throws NoSuchMethodError. Callers must handle null. Example: state 5
     * with pause supported gives pause, stop and home buttons, and tapping the body stops
     * recording.
     */
    public static Notification buildNotification(Context context, int state, boolean pauseSupported) {
        // A style version above 0 selects the latest layouts and sets useNewStyle to false.
        // buildRemoteViews then draws the gradient background and title bitmap, and buttons show
        // bitmap icons without labels. Otherwise the stored old style id picks the layouts, and
        // buttons use resource icons with text.
        if (NotificationStyleConfig.getInstance(context).getStyleVersion() > 0) {
            useNewStyle = false;
            resourceIds = NotificationLayouts.getLatestResourceIds();
        } else {
            int currentId = NotificationStyleConfig.getInstance(context).getOldStyleId();
            useNewStyle = true;
            resourceIds = NotificationLayouts.getResourceIds(currentId);
            RecorderLog.logInfo("RecNotification", "old notifi version, id = " + currentId);
        }

        RecorderLog.logInfo("RecNotification", "refresh notification with state:" + state);
        // The style fields above are updated even when this check then returns null.
        if (!(state == 5 || state == 6 || state == 1)) {
            return null;
        }
        // This channel id must stay equal to the id created in createChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.pelvalix.recorder.media.RecordNotification");
        builder.setContentTitle(context.getString(R.string.app_name));
        // Falls back to the launcher icon when the dedicated notification icon is unavailable.
        // Building stops with null if neither icon is available.
        if (NotificationIconChecker.isResourceAvailable(R.mipmap.durec_notification_icon)) {
            builder.setSmallIcon(R.mipmap.durec_notification_icon);
        } else if (NotificationIconChecker.isResourceAvailable(R.mipmap.ic_launcher)) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            return null;
        }
        // The drawable is cast to BitmapDrawable outside the try block, so only a
        // NoSuchMethodError from the code below is turned into null.
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.durec_ic_launcher)).getBitmap();
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCustomContentView(buildRemoteViews(context, state, pauseSupported));

        // Ongoing, so the user cannot swipe the notification away while it is shown.
        builder.setOngoing(true);
        try {
            // Sets the body tap by state: 5 stops, 6 resumes and 1 starts. The check for 1 is
            // separate, but the states exclude each other, so at most one content intent is set.
            if (state != 5) {
                if (state == 6) {
                    //点击通知栏本身继续录屏
                    builder.setContentIntent(createPendingIntent(context, "com.pelvalix.recorder.notification.RESUME_RECORD"));
                }
            } else {
                builder.setContentIntent(createPendingIntent(context, "com.pelvalix.recorder.notification.STOP_RECORD"));
            }
            if (state == 1) {
                builder.setContentIntent(createPendingIntent(context, "com.pelvalix.recorder.notification.START_RECORD"));
            }
            return builder.build();
        } catch (NoSuchMethodError e) {
            return null;
        }
    }

    public static NotificationChannel createChannel() {

        // Default importance with lights, vibration and sound all switched off, so posting or
        // updating makes no light, buzz or sound.
        NotificationChannel  channel = new NotificationChannel("com.pelvalix.recorder.media.RecordNotification", "RecordNotification", NotificationManager.IMPORTANCE_DEFAULT);
        /**
         * 关闭通知指示灯
         */
        channel.enableLights(false);

        /**
         * 关闭振动
         */
        channel.enableVibration(false);
        channel.setSound(null, null);
        return channel;
    }

    /**
     * 显示通知布局样式，点击布局的几个按钮触发开始、暂停、继续、停止录屏，打开首页、设置，退出等
     * */
    private static RemoteViews buildRemoteViews(Context context, int state, boolean pauseSupported) {
        // resourceIds[0] is the container layout. Clearing the button row first removes any
        // children the layout itself defines there, so only the buttons added below appear.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resourceIds[0]);
        remoteViews.removeAllViews(R.id.durec_noti_buttons);

        // With useNewStyle false, the background is a gradient bitmap built from two theme colors
        // and the configured background style. The app name is drawn as a bitmap title.
        if (!useNewStyle) {
            remoteViews.setImageViewBitmap(R.id.durec_cn_normal_layout_bg, BitmapUtils.createGradientBitmap(context, ThemeResourceManager.getInstance().getColor(R.color.theme_notification_top_bg_start_color), ThemeResourceManager.getInstance().getColor(R.color.theme_notification_top_bg_end_color), NotificationStyleConfig.getInstance(context).getBackgroundStyle()));
            remoteViews.setImageViewBitmap(R.id.durec_cn_title_bitmap, BitmapUtils.textToBitmap(context, context.getString(R.string.app_name)));
        }

        //点击停止
        RemoteViews stopButton = buildActionButton(context, resourceIds[6], R.string.durec_common_stop, createPendingIntent(context, "com.pelvalix.recorder.notification.STOP_RECORD"));
        //点击首页
        RemoteViews homeButton = buildActionButton(context, resourceIds[3], R.string.guide_notif_home, createPendingIntent(context, "com.pelvalix.recorder.notification.ENTER_HOME"));
        //点击设置
        RemoteViews settingsButton = buildActionButton(context, resourceIds[4], R.string.setting, createPendingIntent(context, "com.pelvalix.recorder.notification.OPEN_TOOLBOX"));
        // Button order per state. State 1: start, home, settings, quit. State 5: pause (if
        // supported), stop, home. State 6: resume, stop, home. Any other state leaves the row
        // empty.
        switch (state) {
            case 1:
                //点击开始
                RemoteViews recordButton = buildActionButton(context, resourceIds[5], R.string.durec_recorder_noti_start, createPendingIntent(context, "com.pelvalix.recorder.notification.START_RECORD"));
                //点击退出
                RemoteViews closeNotiButton = buildActionButton(context, resourceIds[9], R.string.durec_common_quit, createPendingIntent(context, "com.pelvalix.recorder.notification.CLOSE_NOTIFICATION"));
                remoteViews.addView(R.id.durec_noti_buttons, recordButton);
                remoteViews.addView(R.id.durec_noti_buttons, homeButton);
                remoteViews.addView(R.id.durec_noti_buttons, settingsButton);
                remoteViews.addView(R.id.durec_noti_buttons, closeNotiButton);
                break;
            case 5:
                //点击暂停
                RemoteViews pauseButton = buildActionButton(context, resourceIds[7], R.string.durec_recorder_noti_paused, createPendingIntent(context, "com.pelvalix.recorder.notification.PAUSE_RECORD"));
                // The pause button is always built but added only when pauseSupported. Otherwise
                // state 5 shows just stop and home.
                if (pauseSupported) {
                    remoteViews.addView(R.id.durec_noti_buttons, pauseButton);
                }
                remoteViews.addView(R.id.durec_noti_buttons, stopButton);
                remoteViews.addView(R.id.durec_noti_buttons, homeButton);
                break;
            case 6:
                //点击继续
                RemoteViews resumeButton = buildActionButton(context, resourceIds[8], R.string.durec_recorder_noti_rstory, createPendingIntent(context, "com.pelvalix.recorder.notification.RESUME_RECORD"));
                remoteViews.addView(R.id.durec_noti_buttons, resumeButton);
                remoteViews.addView(R.id.durec_noti_buttons, stopButton);
                remoteViews.addView(R.id.durec_noti_buttons, homeButton);
                break;
        }

        return remoteViews;
    }

    /**
     * Inflates one button from the shared button layout. With useNewStyle, iconId is a drawable
     * resource and describeId supplies the label. Otherwise iconId is looked up in
     * NotificationIcons and drawn as a bitmap, and no label text is set.
     */
    private static RemoteViews buildActionButton(Context context, int iconId, int describeId, PendingIntent action) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        if (useNewStyle) {
            remoteViews.setImageViewResource(R.id.action_view, iconId);
            remoteViews.setTextViewText(R.id.action_tv, context.getResources().getString(describeId));
        } else {
            remoteViews.setImageViewBitmap(R.id.action_view, BitmapUtils.drawableToBitmap(NotificationIcons.getIcon(iconId)));
        }
        // Only the image view is clickable; the label text has no click intent.
        remoteViews.setOnClickPendingIntent(R.id.action_view, action);
        return remoteViews;
    }

    /**
     * Builds an explicit broadcast to Receiver inside this package. The action string's hashCode
     * is the request code, so each action gets its own PendingIntent. Calling again with the same
     * action reuses that one and updates it through FLAG_UPDATE_CURRENT.
     */
    private static PendingIntent createPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, Receiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Defaults that apply until buildNotification first sets them: layout set 0, and buttons with
     * resource icons and labels.
     */
    private static int[] resourceIds = NotificationLayouts.getResourceIds(0);
    private static boolean useNewStyle = true;
}
