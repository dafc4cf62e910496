/*
 * Throttles ads for one placement id, keeping its state in a SharedPreferences file named after
 * the id. applyConfig stores remote JSON settings. canShowAd checks, in order, the stored switch,
 * network availability, the minimum interval since the last show, and today's show count. Callers
 * must report each show through recordAdShown and setLastShowTime, or the interval and daily
 * checks never block. The constructor's limit and interval act only as fallbacks when the config
 * has stored none.
 */
package com.zensavan.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zensavan.util.AppContextHolder;
import com.quick.gamebox.utils.NetworkUtils;
import com.zensavan.util.RecorderLog;
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个广告id 注册一个 AdConfig
 */
public class AdConfig {
    /**
     * 主管理广告SP
     */
    private SharedPreferences prefs;

    /** 用于日志 */
    private String logTag;
    /**
     * adKey names the prefs file ("<adKey>_adc") and ends the log tag, so two AdConfig instances
     * with the same id share all counters.
     */
    private String adKey;


    /**
     * 每天最多展示次数
     */
    private int showLimit = 3;

    /**
     * 广告展示保护间隔
     */
    private int intervalSeconds = 60 * 60;//一小时

    /**
     * 闪屏广告渠道
     */
    private String splashChannel = "";

    /**
     * 广告刷新开关
     */
    private boolean refreshFlag = false;

    /**
     * intervalTime is in seconds. Both constructor values override the field defaults and are used
     * only until applyConfig stores "ad_show_limit" or "interval_time".
     */
    public AdConfig(String adId, int showLimit, int intervalTime) {
        this.adKey = adId;
        this.prefs = AppContextHolder.getContext().getSharedPreferences(adKey + "_adc", Context.MODE_PRIVATE);
        this.logTag = "CommonAd" + adKey;
        this.showLimit = showLimit;
        this.intervalSeconds = intervalTime;
    }

    public void applyConfig(String config) {
        // A null or empty config leaves every stored value as it was.
        if (TextUtils.isEmpty(config)) {
            return;
        }

        try {
            // Only this constructor can throw, before the editor exists, so malformed JSON writes
            // nothing. Valid JSON rewrites every key, and missing keys fall back to the listed
            // defaults rather than to earlier stored values; for example, JSON without ad_sw turns
            // the switch back on.
            JSONObject jsonObject = new JSONObject(config);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ad_sw", jsonObject.optBoolean("ad_sw", true));

            editor.putInt("ad_pro_h", jsonObject.optInt("ad_pro_h", 0));
            editor.putInt("ad_show_limit", jsonObject.optInt("ad_show_limit", showLimit));
            editor.putInt("interval_time", jsonObject.optInt("interval_time", intervalSeconds));
            editor.putString("splash_channel", jsonObject.optString("splash_channel", "static"));
            editor.putInt("excitation_times", jsonObject.optInt("excitation_times", 1));
            editor.putBoolean("ad_refr_sw", jsonObject.optBoolean("ad_refr_sw", true));
            editor.putLong("ad_refr_it", jsonObject.optLong("ad_refr_it", 6000));
            editor.apply();

        } catch (JSONException e) {
        }
    }

    public boolean isAdSwitchOn() {
        return isAdSwitchOn(true);
    }

    /**
     * defaultSw is returned only while applyConfig has never stored "ad_sw".
     */
    public boolean isAdSwitchOn(boolean defaultSw) {
        return prefs.getBoolean("ad_sw", defaultSw);
    }

    private int getIntervalTime() {
        return prefs.getInt("interval_time", intervalSeconds);
    }

    public long getLastShowTime() {
        return prefs.getLong("last_show_time", 0);
    }

    public void setLastShowTime(long showTime) {
        prefs.edit().putLong("last_show_time", showTime).apply();
    }

    /**
     * Days are compared by day-of-year number alone. A new day stores that number and restarts the
     * count at 1, and the same day increments it. This method does not touch last_show_time, so
     * callers set it separately.
     */
    public void recordAdShown() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int dayNum = calendar.get(Calendar.DAY_OF_YEAR);
        if (prefs.getInt("show_ad_day_of_year", -1) != dayNum) {
            prefs.edit().putInt("show_ad_day_of_year", dayNum).apply();
            prefs.edit().putInt("ad_showed_times", 1).apply();
        } else {
            int saveShowTimes = prefs.getInt("ad_showed_times", 0);
            prefs.edit().putInt("ad_showed_times", saveShowTimes + 1).apply();
        }
    }


    /**
     * 是否已经过了间隔保护时间
     */
    private boolean isIntervalPassed() {
        // A stored time of 0 means never shown and always passes. Example: with a 3600 s interval
        // and a show 30 minutes ago, 1,800,000 ms <= 3,600,000 ms, so this returns false.
        long lastShowTime = getLastShowTime();
        if (lastShowTime != 0
                && (System.currentTimeMillis() - lastShowTime) <= (getIntervalTime() * 1000)) {
            RecorderLog.logDebug(logTag, "在保护间隔内不展示。");
            return false;
        }

        return true;
    }

    /**
     * True once today's shows, as counted by recordAdShown, reach the stored limit.
     */
    private boolean isDailyLimitReached() {
        // The count only applies when the stored day is today, so a count left from an earlier day
        // counts as zero. Example: with limit 6, the sixth recordAdShown today makes this true.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return prefs.getInt("show_ad_day_of_year", -1) == calendar.get(Calendar.DAY_OF_YEAR)
                && prefs.getInt("ad_showed_times", 0) >= prefs.getInt("ad_show_limit", showLimit);
    }

    public boolean canShowAd() {
        //开关开启
        if (!isAdSwitchOn()) {
            return false;
        }
        //网络可用
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
            return false;
        }

        //过了间隔时间
        if (!isIntervalPassed()) {
            return false;
        }

        //未超过每日展示次数
        if (isDailyLimitReached()) {
            return false;
        }

        return true;
    }
    public boolean canShowGameAd() {
        // Adds a global MMKV gate, defaulting to false, ahead of the same four checks as
        // canShowAd, so this returns false until "key_game_is_open" is stored as true.
        boolean value = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        RecorderLog.logDebug(logTag,"lc:  value===="+value);
        if(!value){
            return false;
        }else {
            //开关开启
            if (!isAdSwitchOn()) {
                return false;
            }
            //网络可用
            if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
                return false;
            }

            //过了间隔时间
            if (!isIntervalPassed()) {
                return false;
            }

            //未超过每日展示次数
            if (isDailyLimitReached()) {
                return false;
            }

            return true;
        }

    }
}
