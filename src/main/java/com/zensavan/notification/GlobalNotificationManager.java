/*
 * Keeps one system notification for the recorder, posted under a fixed id and rebuilt whenever the
 * notification style asks for a refresh or a language-change broadcast arrives. The manager is a
 * lazily created singleton bound to the application context. Construction creates the style, wires
 * its refresh listener and then registers a local broadcast receiver. destroy cancels the
 * notification, unregisters the receiver, tears down the style and helper, and clears the
 * singleton, so the next getInstance builds a fresh manager.
 */
package com.zensavan.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.Analytics;
import com.zensavan.notification2.ListenerHolder;
import com.zensavan.notification2.NotificationController;
import com.zensavan.notification2.RecordNotification;
import com.zensavan.util.RecorderLog;

import java.util.Locale;

public class GlobalNotificationManager {
    private static final int RECORD_NOTIFICATION_ID = 201;

    protected Context context;
    private int notificationType = 0;
    /**
     * Field initializers run before the constructor body, so this reference and languageReceiver
     * already exist when initStyle and registerLanguageReceiver use them.
     */
    private NotificationController.RefreshListener styleListener = this::refreshNotification;
    private NotificationController style;
    private Notification notification;
    private boolean shown;
    private ListenerHolder helper;
    private static GlobalNotificationManager instance;

    private GlobalNotificationManager(Context context) {
        this.context = context;
        initStyle();
        initHelper();
        locale = this.context.getResources().getConfiguration().locale;
        registerLanguageReceiver();
    }

    public static GlobalNotificationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalNotificationManager.class) {
                if (instance == null) {
                    // Holding the application context rather than the caller's keeps an Activity
                    // from being retained by the static instance.
                    instance = new GlobalNotificationManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void initHelper() {
        helper = new ListenerHolder();
        helper.setListener(new ListenerHolder.Listener() {
        });
    }

    private void initStyle() {
        style = new RecordNotification(context);
        // Logged once per manager creation, because initStyle runs only from the constructor.
        Analytics.getInstance().logEvent("recoder_notification_show");
        style.setRefreshListener(styleListener);
    }

    public void refreshNotification() {
        RecorderLog.logInfo(TAG, "refreshNotification type:" + notificationType);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyId = RECORD_NOTIFICATION_ID;
        try {
            notification = style.createNotification();
            if (nm != null && notification != null) {
                // From Android 8 a notification must belong to a channel, so the channel is
                // created before posting; creating it again on later refreshes is allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = style.createChannel();
                    nm.createNotificationChannel(channel);
                }
                // Posting under the same id replaces the earlier notification instead of adding
                // another.
                nm.notify(notifyId, notification);
                // shown becomes true only after a successful post; an exception from the style
                // leaves it unchanged.
                shown = true;
            }
        } catch (Exception e) {

        }
    }

    private final static String TAG = "GlobalNotificationManager";

    public void destroy() {
        cancelNotification();
        shown = false;
        unregisterLanguageReceiver();
        style.dismiss();
        helper.reset();
        // Clearing the static field makes isShown return false for later checks.
        instance = null;
    }

    private void cancelNotification() {
        int notifyId = RECORD_NOTIFICATION_ID;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notifyId);
        }
    }

    public void dispatchEvent(Context context, String action, Bundle extras) {
        style.handleAction(context, action, extras);
    }

    //语言切换广播
    private static final String LANGUAGE_ACTION = "com.pelvalix.recorder.LANGUAGE_CHANGED";
    private static Locale locale;
    private BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The receiver goes through the static instance, so a broadcast that arrives after
            // destroy does nothing.
            if (instance == null) {
                return;
            }
            if (LANGUAGE_ACTION.equals(intent.getAction())) {
                instance.refreshNotification();
            }
        }
    };

    private void registerLanguageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LANGUAGE_ACTION);
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(languageReceiver, filter);
    }

    private void unregisterLanguageReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(languageReceiver);
    }

    /**
     * Returns the id and the notification last posted, or null until refreshNotification has
     * posted one.
     */
    public Pair<Integer, Notification> getShownNotification() {
        if (!shown) {
            return null;
        }
        Notification notification = this.notification;
        if (notification == null) {
            return null;
        }
        return new Pair<>(RECORD_NOTIFICATION_ID, notification);
    }

    public static boolean isShown() {
        return instance != null && instance.shown;
    }
}
