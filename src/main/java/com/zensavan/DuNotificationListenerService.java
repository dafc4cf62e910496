/*
 * Declares a notification listener service that ignores posted and removed notifications and only
 * reports its own creation through a static callback. The nested helper checks whether the system
 * has granted this package notification-listener access and opens the settings screen when it has
 * not.
 */
package com.zensavan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.zensavan.util.DeviceInfo;

import java.util.List;

public class DuNotificationListenerService extends NotificationListenerService {

    public interface ListenerCreatedCallback {
        void onCreated();
    }

    /**
     * Static so it can be set before the system creates the service; it holds a strong reference
     * until replaced, and null turns off the onCreate call.
     */
    private static ListenerCreatedCallback callback;

    public static void setCallback(ListenerCreatedCallback callback) {
        DuNotificationListenerService.callback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (callback != null) {
            callback.onCreated();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    public static class NotificationAccessHelper {

        /**
         * 判断NotificationLinstener的权限开启情况
         */
        public static boolean isListenerEnabled(Context context) {
            // The secure setting holds flattened component names joined by colons. The check
            // passes if any entry belongs to this package, whatever its class, and entries that
            // fail to parse are skipped; an empty or missing setting yields false.
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * 打开权限设置界面
         */
        public static void openListenerSettingsIfNeeded(Context context) {
            // The activity check avoids launching an intent nothing can handle, and exceptions
            // from opening the screen are swallowed.
            if (hasListenerSettingsActivity(context) && !isListenerEnabled(context)) {
                try {
                    DeviceInfo.openNotificationListenerSettings(context);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        public static boolean hasListenerSettingsActivity(Context context) {
            // MATCH_DEFAULT_ONLY keeps only activities that accept default-category implicit
            // intents, matching how startActivity resolves them.
            List<ResolveInfo> list = context.getApplicationContext().getPackageManager()
                    .queryIntentActivities(
                            new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                            PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }
    }
}
