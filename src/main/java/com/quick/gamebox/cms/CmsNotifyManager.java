/*
 * Controls a guide notification from remote config. parseData stores the config's switch,
 * show-count limit and interval in hours in the GUIDE_NOTIFY preferences. showGuideNotify reads
 * them back through the check helpers. It posts the notification only when the MMKV
 * key_game_is_open flag is set, the switch is on, the interval has passed since the last show and
 * the show count is under the limit. Each post records its time and increments the counter, which
 * the next checks use. buildNotification separately creates an ongoing game notification for
 * callers to post.
 */
package com.quick.gamebox.cms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.jalmezo.mbox.client.stub.HiddenForeNotification;
import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.PrefsReporter;
import com.quick.gamebox.tabfragment.ProxyActivity;
import com.quick.gamebox.utils.BitmapUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NotificationHelper;
import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class CmsNotifyManager extends CmsManagerBase {

    private Context context;
    public static String tag = "CmsNotifyManager";

    public CmsNotifyManager(Context context) {
        super(CmsChannel.GUIDE_NOTIFY);
        this.context = context;
    }


    @Override
    protected CmsResult parseData(String data, boolean bIsAsset) {
        try {
            MBoxHelper.log("cms", "CmsNotifyManager data is " + data);
            JSONObject jsonObject = new JSONObject(data);
            boolean aSwitch = jsonObject.optBoolean("switch");
            int count = jsonObject.optInt("count");
            int interval = jsonObject.optInt("interval");
            SharedPreferences guideNotification = context.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = guideNotification.edit();
            edit.putBoolean("guide_notify_switch", aSwitch);
            edit.putInt("guide_notify_count", count);
            edit.putInt("guide_notify_interval", interval);
            PrefsReporter.commit(edit);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 展示引导通知栏
     *
     * @param context
     *         上下文
     */
    public static void showGuideNotify(Context context) {
        // The gates run in order, and the first one that fails returns with a debug log. None of
        // them writes state, so only a full pass changes the stored time and counter.
        boolean key_game_is_open = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        if (!key_game_is_open){
            Logger.logDebug(tag, "Lc 配置===" + key_game_is_open);

            return;
        }


        if (!isSwitchOn(context)) {
            Logger.logDebug(tag, "switch false");
            return;
        }

        if (!isIntervalElapsed(context)) {
            Logger.logDebug(tag, "isInterval");
            return;
        }

        if (isAdLimitReached(context)) {
            Logger.logDebug(tag, "isProcessAdLimit");
            return;
        }


        showNotification(context);
    }

    /**
     * 检查引导通知开关是否开启
     *
     * @return 开关状态，true 表示开启，false 表示关闭
     */
    private static boolean isSwitchOn(Context context) {
        // Returns true (on) until parseData has stored a value.
        return context.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE).getBoolean("guide_notify_switch", true);
    }

    /**
     * 获取引导通知展示间隔时间
     *
     * @return 展示间隔时间（单位：小时）
     */
    private static int getIntervalHours(Context context) {
        return context.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE).getInt("guide_notify_interval", 24);
    }

    /**
     * 检查引导通知展示间隔是否已经过去
     *
     * @return true 如果间隔已经过去，否则 false
     */
    private static boolean isIntervalElapsed(Context context) {
        SharedPreferences guideNotification = context.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE);
        Logger.logDebug("CmsNotifyManager", guideNotification.getLong("show_time", 0) + "   " + (getIntervalHours(context) * 60L * 60 * 1000) + " " + System.currentTimeMillis());
        // The 60L makes the product a long; for example, 1000 hours is 3,600,000,000 ms, which is
        // past the int maximum. With no stored show_time the start is 0, so the first check
        // passes. With 24 hours, the gap must reach 86,400,000 ms.
        return
                System.currentTimeMillis() - guideNotification.getLong("show_time", 0) >= getIntervalHours(context) * 60L * 60 * 1000;
    }

    /**
     * 记录引导通知展示时间和次数
     */
    public static void recordShow(Context context) {
        // apply() writes to disk asynchronously, but the in-memory values update at once, so a
        // check right after this sees the new time and count. This class never resets
        // ad_show_times.
        SharedPreferences preferences = context.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("show_time", System.currentTimeMillis());
        edit.putInt("ad_show_times", preferences.getInt("ad_show_times", 0) + 1).apply();
    }

    /**
     * 检查展示次数限制
     *
     * @return true 如果次数限制已经达到，否则 false
     */
    public static boolean isAdLimitReached(Context context) {
        SharedPreferences guideNotification = context.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE);
        int ad_show_times = guideNotification.getInt("ad_show_times", 0);
        Logger.logDebug(tag, "isProcessAdLimit" + ad_show_times);
        // With the default limit of 3, the third recorded show makes this true, since 3 >= 3.
        return ad_show_times >= guideNotification.getInt("guide_notify_count", 3);
    }

    /**
     * 显示引导通知栏
     *
     * @param context
     *         上下文
     */
    private static void showNotification(Context context) {
        // The event is reported before posting, and recordShow runs only after notify returns.
        EventReporter.getInstance().reportEvent("key_gudie_notify_show");
        NotificationHelper helper = new NotificationHelper(context);
        helper.setContent(createMobileViews(context));
        helper.setContentIntent(createContentIntent(context));
        Notification build = helper.build("把200+热门游戏装进口袋", "免费下载，立即玩", R.mipmap.icon_launcher);
        // Id 4 is fixed, so a later post replaces any notification with that id that is already
        // showing, instead of adding a new one.
        helper.getNotificationManager().notify(4, build);
        recordShow(context);
    }

    /**
     * Builds the notification but does not post it; the caller must post it. The title and text
     * come from the lc or non-lc strings, chosen by the MMKV key_game_is_open flag.
     */
    public static Notification buildNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.status_logo);
        builder.setContentTitle(context.getString(R.string.releax_for_game));
        builder.setContentText("玩一会儿云游戏吧（免下载，立即玩）");
        builder.setOngoing(true);

        RemoteViews views = createGameViews(context);
        boolean key_game_is_open = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);


        if (key_game_is_open) {

            views.setTextViewText( com.milavia.ad.sdk.R.id.notification_title,context.getString(R.string.notification_lc_title));
            views.setTextViewText( R.id.notification_text,context.getString(R.string.notification_lc_content));

        }else {
            views.setTextViewText( com.milavia.ad.sdk.R.id.notification_title,context.getString(R.string.notification_nolc_title));
            views.setTextViewText( R.id.notification_text,context.getString(R.string.notification_nolc_content));

        }

        views.setImageViewBitmap(R.id.notification_large_icon, BitmapUtils.drawableToBitmap(context.getDrawable(R.mipmap.icon_launcher)));
        builder.setContent(views);       //设置remoteViews样式
        builder.setContentIntent(createContentIntent(context));

        // Notification channels exist only from API 26. Creating a channel with an existing id
        // does not change its importance, so calling this on every build is allowed. Below API 26
        // no channel is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            manager.createNotificationChannel(
                    new NotificationChannel(
                            HiddenForeNotification.CHANNEL_ONE_ID,
                            HiddenForeNotification.CHANNEL_ONE_NAME,
                            NotificationManager.IMPORTANCE_MIN));
            builder.setChannelId(HiddenForeNotification.CHANNEL_ONE_ID);
        }

        return builder.build();
    }

    private static RemoteViews createGameViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.view_notification_game);
    }
    private static RemoteViews createMobileViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.notification_mobile);
    }

    private static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both notifications use request code 1 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose extras are replaced by the latest call. NEW_TASK is required to
        // start an activity from a context that is not an activity.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
