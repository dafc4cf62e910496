/*
 * Receives system and app broadcasts and sends each action to the matching handler. It refreshes
 * the shown notification on unlock, relays media mount changes inside the process, and handles
 * notification clicks and clears by starting a target component and cancelling the notification.
 * Families of notification actions are matched by substring, so the exact-match checks placed
 * before them win.
 */
package com.zensavan;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.floatingwindow.screenshot.ScreenshotNotifier;
import com.zensavan.notification.GlobalNotificationManager;
import com.zensavan.notification2.NotificationHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            RecorderLog.logInfo("Receiver", "isShown :" + GlobalNotificationManager.isShown());
            // The refresh only happens when a notification is already shown.
            if (GlobalNotificationManager.isShown()) {
                GlobalNotificationManager manager = GlobalNotificationManager.getInstance(context.getApplicationContext());
                manager.refreshNotification();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            RecorderLog.logInfo("Receiver", "Network state changed");
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            RecorderLog.logInfo("Receiver", "Device boot completed, start to reconnect push service");
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            RecorderLog.logInfo("Receiver", "Received broadcast : " + "Intent.ACTION_MEDIA_MOUNTED");
            // Relays the mount change as an in-process broadcast and then rescans storage; an
            // eject only relays.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelvalix.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
            FileUtils.scanStorage(context);
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            RecorderLog.logInfo("Receiver", "Received broadcast : " + "Intent.ACTION_MEDIA_EJECT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelvalix.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
        } else if (TextUtils.equals("com.pelvalix.recorder.NOTIFICATION_CLICK", action)) {
            RecorderLog.logInfo("Receiver", "Received notification click action");

            // The click's target component is started before the notification is cancelled.
            startTargetComponent(context, intent);

            boolean deleteByType = intent.getBooleanExtra("delete_by_type", false);
            boolean deleteByIdTag = intent.getBooleanExtra("delete_by_id_tag", false);
            RecorderLog.logInfo("Receiver", "delete by id&tag:" + deleteByIdTag + "delete by tag:" + deleteByType);

            String tag = intent.getStringExtra("notification_tag");
            // Cancelling by type takes priority; the id-and-tag path runs only when delete_by_type
            // is false.
            if (deleteByType) {
                RecorderLog.logInfo("Receiver", "notification tag:" + tag);
                NotificationHelper.cancelByType(context, tag);
            } else if (deleteByIdTag) {
                // A missing id falls back to -1, which is passed to cancelById unchanged.
                int notificationId = intent.getIntExtra("notification_id", -1);
                RecorderLog.logInfo("Receiver", "notification id:" + notificationId + ", tag:" + tag);
                NotificationHelper.cancelById(context, tag, notificationId);
            }
        } else if (TextUtils.equals("com.pelvalix.recorder.NOTIFICATION_CLEAR_MANUALLY", action)) {
            RecorderLog.logInfo("Receiver", "Received notification clear action");
            startTargetComponent(context, intent);
            String notiTag = intent.getStringExtra("notification_tag");
            int notiId = intent.getIntExtra("notification_id", -1);
            RecorderLog.logInfo("Receiver", "cancel notificaiton, id=" + notiId + ",tag=" + notiTag);
            NotificationHelper.cancelById(context, notiTag, notiId);
        } else if (!TextUtils.isEmpty(action) && action.contains("com.pelvalix.recorder.notification")) {
            RecorderLog.logInfo("Receiver", "Received action for ACTION_RECORDER_NOTI_PREFIX");
            Bundle notiData = intent.getBundleExtra(action);
            GlobalNotificationManager.getInstance(context).dispatchEvent(context, action, notiData);
        } else if (TextUtils.equals(action, "com.pelvalix.recorder.action.SCENE_GUIDE_CLICK")) {
            RecorderLauncher.launchApp(AppContextHolder.getContext(), true);
        } else if (!TextUtils.isEmpty(action) && action.contains("com.duapps.screen.screenshot.notification")) {
            Bundle extras = intent.getBundleExtra(action);
            ScreenshotNotifier.handleNotificationAction(context, action, extras);
        } else if (!TextUtils.isEmpty(action) && action.contains("com.duapps.recorder.live.notification")) {
            Bundle notiData = intent.getBundleExtra(action);
            GlobalNotificationManager manager = GlobalNotificationManager.getInstance(context);
            manager.dispatchEvent(context, action, notiData);
        }
    }

    /**
     * Reads the component class from a serializable extra and reuses the incoming intent. It makes
     * the intent explicit for that class, replaces its action with target_action, and starts it as
     * an activity, a service or a broadcast, depending on the type the class extends.
     */
    private void startTargetComponent(Context c, Intent intent) {
        Class targetClass = (Class) intent.getSerializableExtra("target_class");
        RecorderLog.logInfo("Receiver", "targetClass:" + targetClass);
        if (null != targetClass) {
            intent.setClass(c, targetClass);
            intent.setAction(intent.getStringExtra("target_action"));
            if (Activity.class.isAssignableFrom(targetClass)) {
                int flag = intent.getIntExtra("activity_flag", -1);
                RecorderLog.logInfo("Receiver", "activity flags:" + flag);
                // -1 marks that no flags were sent; a given value replaces all existing flags on
                // the intent.
                if (flag != -1) {
                    intent.setFlags(flag);
                }
                try {
                    c.startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }
            } else if (Service.class.isAssignableFrom(targetClass)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later, a service started from this broadcast context is
                    // started as a foreground service, and it must then call startForeground soon.
                    c.startForegroundService(intent);
                } else {
                    c.startService(intent);
                }
            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                c.sendBroadcast(intent);
            } else {
                RecorderLog.logInfo("Receiver", "Intent is wrong");
            }
        }
    }
}
