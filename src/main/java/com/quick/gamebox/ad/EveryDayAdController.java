/*
 * Pairs one rewarded ad slot with the day's task counters. loadAd builds a new ad object on every
 * call and asks the SDK only when the frequency rule allows; otherwise it fails the listener at
 * once. showAd wraps the caller's callback so that each show is recorded and the ad is destroyed
 * on close. Every counter read or write first goes through today(), so the first access on a new
 * day zeroes all counts before anything is read or added. The totals are read from MMKV keys that
 * this class never writes.
 */
package com.quick.gamebox.ad;

import android.app.Activity;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.AdHelper;
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日任务：激励视频广告和当天的任务计数（看视频、试玩云游戏/休闲游戏/小游戏）。
 * Counts live in MMKV and start again at 0 on a new day. Totals come from the EVERY_DAY_TASK CMS
 * config (KEY_CMS_TASK_AD_TIMES, KEY_CMS_TASK_PLAYGAME_TIMES, both 3 by default) and a trial
 * counts when it lasts longer than KEY_CMS_TASK_PLAYGAME_DURATION minutes (1 by default).
 */
public class EveryDayAdController {

    /**
     * Resolved once when the class loads; loading, the frequency rule, showing and destroying all
     * use this same id.
     */
    private static String everyDayAdId = AdIdResolver.resolveAdId("EVERY_DAY_EXCITATION_AD", "YOUR_EVERY_DAY_EXCITATION_AD_ID");
    /**
     * One rule object for this slot: updateConfig replaces its settings from CMS JSON, loadAd asks
     * canLoad, and each show calls recordShow.
     */
    private static AdConfig frequencyController = new AdConfig(everyDayAdId, 100000, 0);
    /**
     * Replaced on every loadAd call, even when the load is then refused.
     */
    private static g_2 adInstance = null;

    /**
     * Holds the day of the year of the last reset; the counter keys below are only valid for that
     * day.
     */
    private static final String KEY_DAY = "KEY_TASK_EVERYDAY_DAY_OF_YEAR";
    private static final String KEY_SEE_TIMES = "KEY_TASK_SEE_FINISH_TIMES_";
    private static final String KEY_CLOUD_TIMES = "KEY_TASK_COULE_GAME_FINISH_TIMES";
    private static final String KEY_CASUAL_TIMES = "KEY_TASK_CASUAL_GAME_FINISH_TIMES";
    private static final String KEY_SMALL_TIMES = "KEY_TASK_SMALL_GAME_FINISH_TIMES";

    public static void updateConfig(String jsonString) {
        frequencyController.applyConfig(jsonString);
    }

    public static void loadAd(final Activity activity, final AdLoadListener listener) {
        // Built before the canLoad check, so adInstance changes even when no load follows.
        adInstance = AdHelper.buildAd(everyDayAdId);
        if (frequencyController.canLoad()) {
            FunAdManager.getInstance().loadAd(activity, adInstance, listener);
        } else {
            // A refused load fails right away with the slot id as the error, without any SDK
            // request.
            listener.onError(everyDayAdId);
        }
    }

    public static void showAd(Activity activity, FunAdView adView, final FunAdCallback callback) {
        FunAdManager.getInstance().showAd(activity, adView, everyDayAdId, new FunAdCallback() {
            @Override
            public void onAdShow(String sid) {
                // The show is recorded before the caller's callback runs, so the frequency rule
                // counts it even if that callback throws.
                frequencyController.recordShow();
                callback.onAdShow(sid);
            }

            @Override
            public void onAdClicked(String sid) {
                callback.onAdClicked(sid);
            }

            @Override
            public void onRewardedVideo(String sid) {
                callback.onRewardedVideo(sid);
            }

            @Override
            public void onAdClose(String sid) {
                callback.onAdClose(sid);
                // Destroyed only after the caller's onAdClose has run.
                FunAdManager.getInstance().destroyAd(everyDayAdId);
            }

            @Override
            public void onAdError(String sid) {
                callback.onAdError(sid);
            }
        });
    }

    /** Starts the day's counts again when the day of the year has changed. */
    private static MMKV today() {
        MMKV mmkv = MMKV.defaultMMKV();
        // Compares only the day number (1 to 366) from a Calendar built with the default locale,
        // e.g. stored 45 and now 46 resets every count.
        int dayOfYear = Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_YEAR);
        // The default of -1 never equals a real day, so the very first call also runs the reset.
        if (mmkv.decodeInt(KEY_DAY, -1) != dayOfYear) {
            mmkv.encode(KEY_DAY, dayOfYear);
            mmkv.encode(KEY_SEE_TIMES, 0);
            mmkv.encode(KEY_CLOUD_TIMES, 0);
            mmkv.encode(KEY_CASUAL_TIMES, 0);
            mmkv.encode(KEY_SMALL_TIMES, 0);
            // The three per-game "finished today" flags under these literal keys are cleared
            // together with the counts.
            mmkv.encode("KEY_TASK_COULE_GAME_FINISH_TODAYDAY", false);
            mmkv.encode("KEY_TASK_CASUAL_GAME_FINISH_TODAYDAY", false);
            mmkv.encode("KEY_TASK_SMALL_GAME_FINISH_TODAYDAY", false);
        }
        // Returns the default MMKV instance, the same one the total getters read.
        return mmkv;
    }

    private static int times(String key) {
        // A key that was never written reads as 0.
        return today().decodeInt(key, 0);
    }

    private static void increment(String key) {
        MMKV mmkv = today();
        // today() runs first, so the first increment on a new day starts from 0: yesterday's 2 is
        // reset, and the new value is 1.
        mmkv.encode(key, mmkv.decodeInt(key, 0) + 1);
    }

    public static int getSeeVideoTotal() {
        // Falls back to 3 until a CMS value has been stored.
        return MMKV.defaultMMKV().decodeInt("KEY_CMS_TASK_AD_TIMES", 3);
    }

    public static int getSeeVideoTimes() {
        return times(KEY_SEE_TIMES);
    }

    public static void addSeeVideoTimes() {
        increment(KEY_SEE_TIMES);
    }

    public static boolean isSeeVideoFinished() {
        // Uses >=, so a count above the total still counts as finished, and a total of 0 makes the
        // task finished from the start.
        return getSeeVideoTimes() >= getSeeVideoTotal();
    }

    private static int getPlayGameTotal() {
        // One total serves all three game kinds.
        return MMKV.defaultMMKV().decodeInt("KEY_CMS_TASK_PLAYGAME_TIMES", 3);
    }

    public static int getCloudGameTotal() {
        return getPlayGameTotal();
    }

    public static int getCasualGameTotal() {
        return getPlayGameTotal();
    }

    public static int getSmallGameTotal() {
        return getPlayGameTotal();
    }

    public static int getCloudGameTimes() {
        return times(KEY_CLOUD_TIMES);
    }

    public static int getCasualGameTimes() {
        return times(KEY_CASUAL_TIMES);
    }

    public static int getSmallGameTimes() {
        return times(KEY_SMALL_TIMES);
    }

    public static void recordCloudGameFinished() {
        increment(KEY_CLOUD_TIMES);
    }

    public static void incrementCasualGameFinishTimes() {
        increment(KEY_CASUAL_TIMES);
    }

    public static void incrementSmallGameFinishTimes() {
        increment(KEY_SMALL_TIMES);
    }

    public static boolean isCloudGameFinished() {
        return getCloudGameTimes() >= getCloudGameTotal();
    }

    public static boolean isCasualGameFinished() {
        return getCasualGameTimes() >= getCasualGameTotal();
    }

    public static boolean isSmallGameFinished() {
        return getSmallGameTimes() >= getSmallGameTotal();
    }

    /** The cloud-game trial task is complete for today. */
    public static boolean isTaskCompleted() {
        return isCloudGameFinished();
    }

    public static boolean isCasualTooMany() {
        return isCasualGameFinished();
    }

    public static boolean isSmallTooMany() {
        return isSmallGameFinished();
    }

    /** A trial counts when it lasts longer than this many seconds. */
    public static int getPlayDurationSeconds() {
        // The CMS value is in minutes as a double; it is turned into seconds and truncated: 1.0
        // gives 60, 0.75 gives 45, 1.01 gives 60.
        return (int) (MMKV.defaultMMKV().decodeDouble("KEY_CMS_TASK_PLAYGAME_DURATION", 1.0) * 60);
    }

    public static int getPlayTimeThreshold() {
        return getPlayDurationSeconds();
    }

    /** Reports one value under "num". */
    public static void reportEvent(String key, String value) {
        // Only put can throw JSONException here; when it does, nothing is reported.
        try {
            JSONObject json = new JSONObject();
            // The value is stored as a JSON string, not a number.
            json.put("num", value);
            EventReporter.getInstance().reportWithJson(key, json);
        } catch (JSONException ignored) {
        }
    }
}
