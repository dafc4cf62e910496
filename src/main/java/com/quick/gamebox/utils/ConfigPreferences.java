/*
 * Keeps app timing values in the SharedPreferences file "sp_sq_Config" through one lazily created
 * instance. The static helpers read and write the last alive-report time and the next-day report
 * time that AnalyticsTracker.trackRetention relies on.
 */
package com.quick.gamebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quick.gamebox.MyApplication;

import java.util.Random;

public class ConfigPreferences extends PreferenceStore {
    private static ConfigPreferences instance;

    private ConfigPreferences() {
    }

    public static ConfigPreferences getInstance() {
        if (instance == null) {
            synchronized (ConfigPreferences.class) {
                if (instance == null) {
                    instance = new ConfigPreferences();
                }
            }
        }
        return instance;
    }

    static Random random = new Random();


    public static long getLastAliveTime() {
        return getInstance().getLong("lst_rep_af_alive", 0);
    }

    public static void setLastAliveTime(long alive) {
        getInstance().putLong("lst_rep_af_alive", alive);
    }

    public static void setNextDayTime(long time) {
        getInstance().putLong("lst_rep_af_nxt_dy", time);
    }

    /**
     * Any stored time above 0 counts as pending, so an unset key, read as 0, returns false.
     */
    public static boolean hasNextDayPending() {
        long next = getInstance().getLong("lst_rep_af_nxt_dy", 0);
        return next > 0;
    }

    @Override
    protected SharedPreferences createPrefs() {
        return openPrefs(MyApplication.initMainProcess(), "sp_sq_Config", true);
    }

    /**
     * An unset active_time reads as the current time rather than 0.
     */
    public long getActiveTime(Context context) {
        return getLong("active_time", System.currentTimeMillis());
    }

}
