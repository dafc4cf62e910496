/*
 * Decides whether to show the wallpaper guide dialog and stores the CMS rules for it. parseData
 * writes the switch, show limit and interval hours into the GUIDE_AK_DIALOG shared preferences.
 * The static checks read them back with the same defaults: on, 3 and 24. shouldShowAkGuide also
 * needs key_game_is_open set in MMKV and no wallpaper already set. Each time the dialog is shown,
 * callers should call recordShowTime, because the interval and limit checks use the time and count
 * it saves.
 */
package com.quick.gamebox.cms;

import android.content.Context;
import android.content.SharedPreferences;

import com.ak.AkWallpaper;
import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class AkGuideDialogManager extends CmsManagerBase {
    public static String TAG = "CmsAkGuideDialogManager";

    /**
     * The context is kept so that parseData can reach the shared preferences when CMS data arrives
     * later.
     */
    public AkGuideDialogManager(Context context) {
        super(CmsChannel.AK_GUIDE_DIALOG);
        this.context = context;
    }

    private Context context;

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            MBoxHelper.log("cms", "CmsAkGuideDialogManager data is " + dataStr);
            JSONObject rootObj = new JSONObject(dataStr);

            // Invalid JSON throws before the editor is made, so nothing is written and the earlier
            // rules stay.
            boolean isSwitch = rootObj.optBoolean("switch", true);
            int ad_show_times = rootObj.optInt("count", 3);
            int intervalHours = rootObj.optInt("interval", 24);

            SharedPreferences.Editor edit = context.getSharedPreferences("GUIDE_AK_DIALOG", Context.MODE_PRIVATE).edit();
            edit.putBoolean("guide_akdialog_switch", isSwitch);
            edit.putInt("guide_akdialog_count", ad_show_times);
            edit.putInt("guide_akdialog_interval", intervalHours);
            com.quick.gamebox.report.PrefsReporter.commit(edit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when all five checks pass, in this order: game flag, no wallpaper, switch,
     * interval, show limit. The first check that fails logs its reason and returns false.
     */
    public static boolean shouldShowAkGuide(Context context) {
        boolean gameOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        if (!gameOpen) {
            MBoxHelper.log(TAG, "Lc 配置===" + gameOpen);
            return false;
        }
        if (AkWallpaper.isWallpaperSet()) {
            MBoxHelper.log("canStartWallpaper", "isWallPaperEnabled===" + AkWallpaper.isWallpaperSet());
            return false;
        }
        if (!isSwitchOn(context)) {
            MBoxHelper.log(TAG, "switch false");
            return false;
        }
        // 时间间隔
        if (!isIntervalElapsed(context)) {
            MBoxHelper.log(TAG, "isInterval");
            return false;
        }
        // 是否超过广告展示数量
        if (isAdLimitReached(context)) {
            MBoxHelper.log(TAG, "isProcessAdLimit");
            return false;
        }

        return true;
    }

    /**
     * 检查开关是否开启
     */
    private static boolean isSwitchOn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "GUIDE_AK_DIALOG",
                Context.MODE_PRIVATE
        );
        return prefs.getBoolean("guide_akdialog_switch", true);
    }

    /**
     * 获取间隔小时数，默认24小时
     */
    private static int getIntervalHours(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "GUIDE_AK_DIALOG",
                Context.MODE_PRIVATE
        );
        return prefs.getInt("guide_akdialog_interval", 24);
    }

    /**
     * 检查是否超过间隔时间
     */
    private static boolean isIntervalElapsed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "GUIDE_AK_DIALOG",
                Context.MODE_PRIVATE
        );

        long lastShowTime = prefs.getLong("show_time", 0);
        // Hours become milliseconds as a long; for example, 24 gives 86,400,000. With no saved
        // show_time the last time is 0, so the first check passes unless the interval is longer
        // than the time since the epoch.
        long intervalMillis = getIntervalHours(context) * 3600000L;
        long currentTime = System.currentTimeMillis();
        Logger.logDebug("CmsAkGuideDialogManager", lastShowTime + "   " + intervalMillis + " " + currentTime);
        return currentTime - lastShowTime >= intervalMillis;
    }

    /**
     * 记录展示时间
     */
    public static void recordShowTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "GUIDE_AK_DIALOG",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the time and raises the count by one in a single apply, which writes to disk in
        // the background.
        editor.putLong("show_time", System.currentTimeMillis());
        editor.putInt("ad_show_times", prefs.getInt("ad_show_times", 0) + 1).apply();
    }

    /**
     * 检查是否超过广告限制
     */
    public static boolean isAdLimitReached(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "GUIDE_AK_DIALOG",
                Context.MODE_PRIVATE
        );

        // Nothing in this class lowers ad_show_times, so once the count reaches the limit this
        // stays true until the CMS limit is raised. For example, 3 shows against a limit of 3
        // returns true.
        int currentShows = prefs.getInt("ad_show_times", 0);
        int maxAds = prefs.getInt("guide_akdialog_count", 3); // 默认3次限制
        Logger.logDebug(TAG, "isProcessAdLimit" + currentShows);
        return currentShows >= maxAds;
    }
}
