/*
 * Stores per-slot ad rules and show history in a SharedPreferences file, and answers whether an ad
 * may load or show. applyConfig writes remote JSON into that file, and the getters read it back
 * with the same defaults. recordShow, setLastShowTime and the counter methods keep the show
 * history current. canLoad and the canShow variants run fixed, ordered gates (switch, new-user
 * protection, network, interval); each reports the first failing reason through EventReporter and
 * returns false without checking further.
 */
package com.quick.gamebox.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.NetworkUtils;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    private String slotId;
    private SharedPreferences prefs;
    private String logTag;
    /**
     * Only used as the fallback value that applyConfig writes to ad_show_limit.
     */
    private int showLimit = 3;
    /**
     * In seconds; used as the fallback for interval_time both when applyConfig writes it and when
     * getIntervalTime reads it.
     */
    private int defaultInterval = 3600;
    private String extra = "";
    private boolean enabled = false;

    public AdConfig(String slotId, int showLimit, int defaultInterval) {
        this.slotId = slotId;
        // The file name is the slot id plus "_adc", so every AdConfig built for one slot id reads
        // and writes the same switches, counters and last show time.
        this.prefs = MyApplication.initMainProcess().getSharedPreferences(this.slotId + "_adc", Context.MODE_PRIVATE);
        this.logTag = "CommonAd" + this.slotId;
        this.showLimit = showLimit;
        this.defaultInterval = defaultInterval;
    }

    public AdConfig(String slotId, int showLimit, int defaultInterval, String extra) {
        this.slotId = slotId;
        this.prefs = MyApplication.initMainProcess().getSharedPreferences(this.slotId + "_adc", Context.MODE_PRIVATE);
        this.logTag = "CommonAd" + this.slotId;
        this.showLimit = showLimit;
        this.defaultInterval = defaultInterval;
        this.extra = extra;
    }

    /**
     * Null or empty input changes nothing. Every key is rewritten, so a key missing from the JSON
     * is reset to its default rather than kept: {"ad_sw":false} also writes ad_pro_h 0 and
     * interval_time defaultInterval. Malformed JSON throws in the JSONObject constructor before
     * the editor exists, so the stored values stay as they were. The show history keys are not
     * written here.
     */
    public void applyConfig(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) return;
        
        try {
            JSONObject json = new JSONObject(jsonString);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ad_sw", json.optBoolean("ad_sw", true));
            editor.putInt("ad_pro_h", json.optInt("ad_pro_h", 0));
            editor.putInt("ad_show_limit", json.optInt("ad_show_limit", showLimit));
            editor.putInt("interval_time", json.optInt("interval_time", defaultInterval));
            editor.putString("splash_channel", json.optString("splash_channel", "static"));
            editor.putInt("excitation_times", json.optInt("excitation_times", 1));
            editor.putBoolean("ad_refr_sw", json.optBoolean("ad_refr_sw", true));
            editor.putLong("ad_refr_it", json.optLong("ad_refr_it", 6000));
            editor.apply();
        } catch (JSONException ignored) {
        }
    }

    public String getSplashChannel() {
        return prefs.getString("splash_channel", "static");
    }

    public void setSplashChannel(String channel) {
        prefs.edit().putString("splash_channel", channel).apply();
    }

    public int getExcitationTimes() {
        return prefs.getInt("excitation_times", 1);
    }

    public boolean isSwitchOn() {
        return isSwitchOn(true);
    }

    public boolean isSwitchOn(boolean defaultValue) {
        return prefs.getBoolean("ad_sw", defaultValue);
    }

    /**
     * The fallback of 0 hours makes the bound 0 ms, so until ad_pro_h is stored this returns true
     * only for a negative elapsed time.
     */
    public boolean isNewUserProtected() {
        return isWithinProtectionHours(0);
    }

    /**
     * A stored ad_pro_h wins, and defaultHours applies only while the key is absent. Hours become
     * milliseconds through the factor 3600000: ad_pro_h 24 gives 86,400,000 ms, so an install 20
     * hours old (72,000,000 ms) is still protected.
     */
    public boolean isWithinProtectionHours(int defaultHours) {
        long elapsedMillis = AppUtils.getInstallElapsedMillis(MyApplication.getAppContext());
        int protectionHours = prefs.getInt("ad_pro_h", defaultHours);
        return elapsedMillis < protectionHours * 3600000;
    }

    /**
     * interval_time is in seconds; isIntervalElapsed multiplies it by 1000.
     */
    private int getIntervalTime() {
        return prefs.getInt("interval_time", defaultInterval);
    }

    public long getLastShowTime() {
        return prefs.getLong("last_show_time", 0L);
    }

    public void setLastShowTime(long timestamp) {
        prefs.edit().putLong("last_show_time", timestamp).apply();
    }

    public boolean isRefreshSwitchOn() {
        return readRefreshSwitch(true);
    }

    public boolean readRefreshSwitch(boolean defaultValue) {
        return prefs.getBoolean("ad_refr_sw", defaultValue);
    }

    public long getRefreshInterval() {
        return readRefreshInterval(6000L);
    }

    public long readRefreshInterval(long defaultValue) {
        return prefs.getLong("ad_refr_it", defaultValue);
    }

    /**
     * Keeps a per-day show count by comparing the saved day of year with today's; on a different
     * day the count restarts at 1 instead of incrementing. Example: saved day 120 with count 4,
     * called on day 121, stores day 121 and count 1, and a second call on day 121 makes the count
     * 2.
     */
    public void recordShow() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int savedDay = prefs.getInt("show_ad_day_of_year", -1);
        if (savedDay != currentDay) {
            prefs.edit().putInt("show_ad_day_of_year", currentDay).apply();
            prefs.edit().putInt("ad_showed_times", 1).apply();
        } else {
            int showedTimes = prefs.getInt("ad_showed_times", 0);
            prefs.edit().putInt("ad_showed_times", showedTimes + 1).apply();
        }
    }

    /**
     * Unlike recordShow, this ignores the day, so the count keeps growing across days until
     * resetShowTimes sets it back to 0.
     */
    public void incrementShowTimes() {
        int showedTimes = prefs.getInt("ad_showed_times", 0);
        prefs.edit().putInt("ad_showed_times", showedTimes + 1).apply();
    }

    public void resetShowTimes() {
        prefs.edit().putInt("ad_showed_times", 0).apply();
    }

    public int getShowTimes() {
        return prefs.getInt("ad_showed_times", 0);
    }

    /**
     * A last show time of 0 means nothing was recorded yet, so the first ad is not held back.
     * Otherwise strictly more than the interval must have passed. With interval_time 3600, a show
     * 3,600,000 ms ago still blocks and one 3,600,001 ms ago passes; with 0, any positive gap
     * passes.
     */
    private boolean isIntervalElapsed() {
        long lastShowTime = getLastShowTime();
        if (lastShowTime == 0L) return true;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShowTime > getIntervalTime() * 1000) return true;
        else {
            Logger.logDebug(logTag, "在保护间隔内不展示。");
            return false;
        }
    }

    /**
     * Each failing gate sends one "adload" event naming its reason and returns at once, so a call
     * reports at most one event. Unlike the show checks, this does not read the key_game_is_open
     * flag.
     */
    public boolean canLoad() {
        if (!isSwitchOn()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adload", "LoadSwitchoff");
            return false;
        } else if (isNewUserProtected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adload", "LoadNewuserprotected");
            return false;
        } else if (!NetworkUtils.isNetworkConnected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adload", "LoadNonetwork");
            return false;
        } else if (!isIntervalElapsed()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adload", "LoadisInterval");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same gates as canLoad, but the MMKV flag key_game_is_open must be true first. Failures are
     * reported under "adshowrerror" with show-specific reasons.
     */
    public boolean canShow() {
        boolean keyGameIsOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        if (!keyGameIsOpen) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "lcoff");
            return false;
        } else if (!isSwitchOn()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "showswitchoff");
            return false;
        } else if (isNewUserProtected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "shownewuserprotected");
            return false;
        } else if (!NetworkUtils.isNetworkConnected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "shownonetwork");
            return false;
        } else if (!isIntervalElapsed()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "showisInterval");
            return false;
        } else {
            return true;
        }
    }

    /**
     * A counter gate comes before the interval, and any count other than 3 returns false without
     * reporting an event. Example: count 2 fails silently; at count 3 the result depends on the
     * interval, so the interval log line can only appear at that count.
     */
    public boolean canShowVideoAd() {
        boolean keyGameIsOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        if (!keyGameIsOpen) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "lcoff");
            return false;
        } else if (!isSwitchOn()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "showswitchoff");
            return false;
        } else if (isNewUserProtected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "shownewuserprotected");
            return false;
        } else if (!NetworkUtils.isNetworkConnected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "shownonetwork");
            return false;
        } else {
            int showedTimes = getShowTimes();
            Logger.logDebug(logTag, "adCasualVideoShowTimes===" + showedTimes);
            // only shown once the show counter has reached exactly three
            if (showedTimes != 3) {
                return false;
            }

            if (!isIntervalElapsed()) {
                EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "showisInterval");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The counter rule is inverted from canShowVideoAd. A count of 0 or 5 returns true even if an
     * ad showed a moment ago; only at exactly 3 can the interval block.
     */
    public boolean canShowAfterVideoRule() {
        boolean keyGameIsOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        if (!keyGameIsOpen) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "lcoff");
            return false;
        } else if (!isSwitchOn()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "showswitchoff");
            return false;
        } else if (isNewUserProtected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "shownewuserprotected");
            return false;
        } else if (!NetworkUtils.isNetworkConnected()) {
            EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "shownonetwork");
            return false;
        } else {
            int showedTimes = getShowTimes();
            Logger.logDebug(logTag, "adCasualVideoShowTimes===" + showedTimes);
            // the interval check only applies when the show counter is exactly three
            if (showedTimes != 3) {
                return true;
            }

            if (!isIntervalElapsed()) {
                EventReporter.getInstance().reportWithKeyValue(slotId, "adshowrerror", "showisInterval");
                return false;
            } else {
                return true;
            }
        }
    }
}
