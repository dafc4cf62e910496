/*
 * Holds a ready-to-post Notification with the tag, id, channel id and shown listener that
 * NotificationHelper.showNotification needs. Its nested builder collects the click intent, the
 * custom RemoteViews and the PendingIntent settings; build() then creates a
 * NotificationCompat.Builder, attaches a delete broadcast and a click broadcast both aimed at
 * Receiver, and copies its fields into a new NotificationInfo. Both broadcasts carry the
 * notification id and tag as extras, plus details of the target Intent, so Receiver can tell which
 * notification was acted on. build() returns null when no small icon loads or a needed method is
 * missing at runtime, and throws IllegalArgumentException when the tag is empty, the id is -1, or
 * the click intent or content view is missing.
 */
package com.zensavan.notification2;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zensavan.R;
import com.zensavan.Receiver;
import com.zensavan.util.RecorderLog;

/**
 * 所有的notification将调用该类中build()返回的notification
 * <p>
 *     所有的notification将会有一个deleteIntent，来接受系统的notification删除事件
 * </p>
 */

public class NotificationInfo {
    /**
     * Channel used on Android O and later; it is the builder's per-id channel id.
     */
    public String channelId;
    public Notification notification;
    public int id;
    public String tag;

    /**
     * Called by NotificationHelper only after the notification was posted without error; may be
     * null.
     */
    public OnShownListener listener;

    public interface OnShownListener {
        void onShown();
    }

    public static class NotificationInfoBuilder {
        private Context context;
        private int id;
        private String tag;
        private String channelId;

        private CharSequence ticker;
        private Intent clickIntent;
        private Intent extraIntent;
        private RemoteViews contentView;
        private RemoteViews bigContentView;

        /**
         * Request code of the click PendingIntent only; with the default 0, two notifications
         * whose click intents match by action and component would share one PendingIntent.
         */
        private int requestCode = 0;
        /**
         * Flags for the click PendingIntent only; the delete PendingIntent always uses
         * FLAG_ONE_SHOT, and ScreenshotTemplateBuilder replaces this default with
         * FLAG_UPDATE_CURRENT.
         */
        private int flags = PendingIntent.FLAG_ONE_SHOT;
        private OnShownListener listener;

        public NotificationInfoBuilder(Context context, int id, String tag) {
            this.context = context;
            this.id = id;
            this.tag = tag;
            // One channel per id, e.g. id 203 gives "com.pelvalix.recorder.media.203".
            this.channelId = "com.pelvalix.recorder.media." + this.id;
        }

        //基础参数
        private Intent createBaseIntent() throws IllegalArgumentException {
            RecorderLog.logInfo("dnbir", "create pending intent , mId=" + id + ",mTag=" + tag);

            // createBuilder and createClickPendingIntent both call this, so an empty tag or an id
            // of -1 aborts build() with IllegalArgumentException before either PendingIntent is
            // created.
            if(id == -1 || TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Please set notification id&tag!");
            }

            Intent intent = new Intent();
            intent.putExtra("notification_id", id);
            intent.putExtra("notification_tag", tag);
            return intent;
        }

        //构造Notification
        protected NotificationInfo build() throws IllegalArgumentException {
            // Order matters: createBuilder sets the delete intent and icons, the click
            // PendingIntent is added next, and only after builder.build() are the custom views,
            // flags and timestamp written straight onto the Notification, overriding what the
            // builder produced.
            NotificationCompat.Builder builder = createBuilder(context);

            // Null here means neither icon resource loaded, so the caller gets null instead of a
            // NotificationInfo.
            if (builder == null)
                return null;

            if (ticker != null) {
                builder.setTicker(ticker);
            }

            // 单击intent
            builder.setContentIntent(createClickPendingIntent(context));

            Notification notification = null;
            try {
                notification = builder.build();
                if (contentView != null) {
                    notification.contentView = contentView;
                } else {
                    // This propagates out of build(), since the try block catches only
                    // NoSuchMethodError.
                    throw new IllegalArgumentException("Notification contentView is null!");
                }

                if (bigContentView != null) {
                    notification.bigContentView = bigContentView;
                }

                // Plain assignment replaces every flag the builder set with FLAG_AUTO_CANCEL
                // alone.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.when = System.currentTimeMillis();

            } catch (NoSuchMethodError noSuchMethodError) {
                // Handled like a missing icon: the caller receives null.
                return null;
            }

            NotificationInfo notificationInfo = new NotificationInfo();
            notificationInfo.id = id;
            notificationInfo.tag = tag;
            notificationInfo.notification = notification;
            notificationInfo.listener = listener;
            notificationInfo.channelId = channelId;

            return notificationInfo;
        }

        //从外部传入的Intent中添加一些默认的Info
        private void applyTargetIntent(Intent intentToLaunch, Intent originIntent) {
            // Copies the target of originIntent into extras of intentToLaunch: the resolved Class
            // under target_class when the component names a class loadable here, the original
            // flags under activity_flag when that class is an Activity, and the action under
            // target_action.
            ComponentName componentName = originIntent.getComponent();

            RecorderLog.logInfo("dnbir", "handleIntent,componentName=" + componentName);
            if (componentName != null) {
                String targetClass = componentName.getClassName();
                Class cls = null;
                try {
                    // A class that cannot be loaded is only printed; target_class and
                    // activity_flag are then skipped, but the action is still copied.
                    cls = Class.forName(targetClass);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                if (cls != null) {
                    intentToLaunch.putExtra("target_class", cls);

                    if (Activity.class.isAssignableFrom(cls)) {
                        int flags = originIntent.getFlags();

                        RecorderLog.logInfo("dnbir", "handleIntent,flags=" + flags);
                        intentToLaunch.putExtra("activity_flag", flags);

                        // The flags were saved in the extra first because this line replaces them
                        // on originIntent, which is the caller's own Intent.
                        originIntent.setFlags(intentToLaunch.getFlags());
                    }
                }
            }

            String action = originIntent.getAction();
            if (action != null) {
                intentToLaunch.putExtra("target_action", action);
            }
        }

        protected NotificationCompat.Builder createBuilder(Context context) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Ties the builder to the per-id channel that NotificationHelper creates before
                // posting.
                builder=new NotificationCompat.Builder(context, channelId);
            } else {
                builder=new NotificationCompat.Builder(context);
            }
            //被从状态栏clear时触发，传给Receiver
            Intent deleteIntent = new Intent(context, Receiver.class);
            deleteIntent.setAction("com.pelvalix.recorder.NOTIFICATION_CLEAR_MANUALLY");

            // Only the extras matter: fillIn merges the other Intent's extras into the target
            // whatever the flag, and FILL_IN_DATA governs only the data URI, which the base Intent
            // leaves unset.
            deleteIntent.fillIn(createBaseIntent(), Intent.FILL_IN_DATA);

            if (extraIntent != null) {
                this.applyTargetIntent(deleteIntent, extraIntent);
                deleteIntent.fillIn(extraIntent, Intent.FILL_IN_DATA);
            }

            // The request code comes from id and tag, so each notification gets its own delete
            // intent. FLAG_ONE_SHOT is fixed for every delete intent built here.
            PendingIntent cleanUpPendingIntent = PendingIntent.getBroadcast(context, 31 * id + tag.hashCode(), deleteIntent, PendingIntent.FLAG_ONE_SHOT);
            // For the screenshot notification, id 203 and tag "203_" give request code 31*203 +
            // 1537354 = 1543647; int arithmetic wraps on overflow.
            builder.setDeleteIntent(cleanUpPendingIntent);

            builder.setPriority(1000);
            BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(
                    R.mipmap.ic_launcher);
            Bitmap largeIcon = drawable.getBitmap();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            // The small icon falls back from the notification icon to the launcher icon; if
            // neither resource loads, the builder is discarded and build() returns null.
            if (NotificationIconChecker.isResourceAvailable(R.mipmap.durec_notification_icon)) {
                builder.setSmallIcon(R.mipmap.durec_notification_icon);
            } else if (NotificationIconChecker.isResourceAvailable(R.mipmap.ic_launcher)) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                return null;
            }
            
            // Matches the FLAG_AUTO_CANCEL that build() later writes onto the Notification.
            builder.setAutoCancel(true);
            return builder;
        }

        /**
         * The click broadcast always targets Receiver with the click action; the caller's click
         * intent adds its target class, Activity flags, action and extras, and those extras
         * overwrite base extras with the same key.
         */
        protected PendingIntent createClickPendingIntent(Context context) throws IllegalArgumentException {
            Intent clickIntent = new Intent(context, Receiver.class);
            clickIntent.setAction("com.pelvalix.recorder.NOTIFICATION_CLICK");

            clickIntent.fillIn(createBaseIntent(), Intent.FILL_IN_DATA);
            // Checked after createBaseIntent, so an empty tag is reported before a missing click
            // intent.
            if (this.clickIntent == null)
                throw new IllegalArgumentException("Notification click intent is null!");

            // For example, the screenshot click intent carries only its Bundle stored under the
            // action key, so delete_by_type is not added for it.
            if (this.clickIntent.getExtras() == null || this.clickIntent.getExtras().containsKey("delete_by_id_tag")) {
                clickIntent.putExtra("delete_by_type", true);
            }

            this.applyTargetIntent(clickIntent, this.clickIntent);
            clickIntent.fillIn(this.clickIntent, Intent.FILL_IN_DATA);
            // With the defaults of request code 0 and FLAG_ONE_SHOT, the PendingIntent can be sent
            // only once.
            return PendingIntent.getBroadcast(context, requestCode, clickIntent, flags);
        }

        public NotificationInfoBuilder setTicker(CharSequence ticker) {
            this.ticker = ticker;
            return this;
        }

        public NotificationInfoBuilder setClickIntent(Intent clickIntent) {
            this.clickIntent = clickIntent;
            return this;
        }

        public NotificationInfoBuilder setContentView(RemoteViews contentView) {
            this.contentView = contentView;
            return this;
        }

        public NotificationInfoBuilder setBigContentView(RemoteViews bigContentView) {
            this.bigContentView = bigContentView;
            return this;
        }

        public NotificationInfoBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public NotificationInfoBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }
    }
}
