/*
 * Keeps the app's persistent settings and show-once guide flags in one MMKV-backed
 * SharedPreferences file, sp_durecorder, reached through a single lazily created instance. Each
 * accessor pairs a fixed key with a typed read or write inherited from BaseMmkvConfig. Every
 * getter passes the default that is returned while its key has never been written. Some keys have
 * only a getter or only a setter in this class.
 */
package com.zensavan.config;

import android.content.Context;
import android.content.SharedPreferences;

public class DurecConfig extends BaseMmkvConfig {
    /**
     * Declared volatile so that a thread skipping the lock in getInstance sees a fully constructed
     * object rather than a partly published reference.
     */
    private static volatile DurecConfig sInstance;

    /**
     * Uses double-checked locking, so only the first call builds the instance. The Context passed
     * by any later caller is ignored, because the instance keeps the context it was created with.
     */
    public static DurecConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DurecConfig.class) {
                if (sInstance == null) {
                    sInstance = new DurecConfig(context);
                }
            }
        }

        return sInstance;
    }

    private Context appContext;

    /**
     * Prefers the application context so that the long-lived singleton does not hold an Activity.
     * It falls back to the given context only when getApplicationContext returns null.
     */
    private DurecConfig(Context context) {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        // Every key in this class lives in the sp_durecorder store, separate from the other config
        // classes' files.
        return getMMKVSharedPreference(appContext, "sp_durecorder", true);
    }

    public boolean isSfwwrEnabled() {
        return getBoolean("k_sfwwr", true); // 默认开启
    }

    public void setSfwwrEnabled(boolean enabled) {
        putBoolean("k_sfwwr", enabled);
    }


    public void setLanguage(String language) {
        putString("k_alang", language);
    }

    /**
     * The argument is not stored. It is only the fallback returned when no language has been saved
     * with setLanguage.
     */
    public String getLanguage(String language) {
       return getString("k_alang", language);
    }

    /**
     * The guide, welcome and first-run flags default to true and are only ever written as false
     * here. A prompt therefore counts as pending until its hide or clear method runs once, and
     * after that it stays off for good.
     */
    public boolean isShowCoverGuide() {
        return getBoolean("k_shcg", true);
    }

    public void hideCoverGuide() {
        putBoolean("k_shcg", false);
    }

    public boolean isShowWelcome() {
        return getBoolean("k_shw", true);
    }

    public void hideWelcome() {
        putBoolean("k_shw", false);
    }

    public void clearFirstRunPrompt() {
        putBoolean("k_frp", false);
    }

    public boolean isFirstRunPrompt() {
        return getBoolean("k_frp", true);
    }

    /**
     * Returns 1 until setAutoRecordLevel has stored a value. The range of the value is not checked
     * on either side.
     */
    public int getAutoRecordLevel() {
        return getInt("k_arl", 1);
    }

    public void setAutoRecordLevel(int level) {
        putInt("k_arl", level);
    }

    public boolean isOssrEnabled() {
        return getBoolean("k_ossr", false);
    }

    public void markUploadPageGuideShown() {
        putBoolean("k_tuapg", true);
    }

    public void markNewPageGuideShown() {
        putBoolean("k_tnpg", true);
    }

    public void setOcfw(boolean isOverlay) {
        putBoolean("k_ocfw", isOverlay);
    }

    public boolean isOcfw() {
        return getBoolean("k_ocfw", false);
    }

    public void markUcocfwsShown() {
        putBoolean("k_ucocfws", true);
    }

    public boolean isIlc() {
        return getBoolean("k_ilc", false);
    }

    public void setIlc(boolean isOverlay) {
        putBoolean("k_ilc", isOverlay);
    }

    public boolean isRlc() {
        return getBoolean("k_rlc", false);
    }

    public void setRlc(boolean isRland) {
        putBoolean("k_rlc", isRland);
    }

    public long getDvdTime() {
        return getLong("k_dvdti", 0);
    }

    public void setDvdTime(long time) {
        putLong("k_dvdti", time);
    }

    /**
     * Builds one key per event name and stores the current wall-clock time in milliseconds. For
     * example, evname "launch" writes to k_ast_launch, and a later call with the same name
     * overwrites the earlier time.
     */
    public void recordAppStartTime(String evname) {
        putLong("k_ast_" + evname, System.currentTimeMillis());
    }

    /**
     * Returns 0 when recordAppStartTime has never run for this event name, so 0 means "not
     * recorded".
     */
    public long getAppStartTime(String evname) {
        return getLong("k_ast_" + evname, 0);
    }

    public void setPnass(boolean state) {
        putBoolean("k_pnass", state);
    }

    public boolean isPnass() {
        return getBoolean("k_pnass", true);
    }

    public void setIuvq(boolean isQuit) {
        putBoolean("k_iuvq", isQuit);
    }

    public boolean isSfdw() {
        return getBoolean("k_sfdw", true);
    }

    public void setMndoiy(boolean b) {
        putBoolean("k_mndoiy", b);
    }

    public void setMndcb(int count) {
        putInt("k_mndcb", count);
    }

    public boolean isSetga() {
        return getBoolean("k_setga", true);
    }

    public void setSetga(boolean b) {
        putBoolean("k_setga", b);
    }

    public void setAfwpg(boolean b) {
        putBoolean("k_afwpg", b);
    }

    public void setAsnpg(boolean b) {
        putBoolean("k_asnpg", b);
    }

    public boolean isNamfpg() {
        return getBoolean("k_namfpg", false);
    }

    public void setNamfpg(boolean b) {
        putBoolean("k_namfpg", b);
    }

    public void setAsrbh(boolean b) {
        putBoolean("k_asrbh", b);
    }

    public boolean isNamnpg() {
        return getBoolean("k_namnpg", false);
    }

    public void setNamnpg(boolean b) {
        putBoolean("k_namnpg", b);
    }

    public boolean isAsrbh() {
        return getBoolean("k_asrbh", true);
    }

    public void setRgce(boolean b) {
        putBoolean("k_rgce", b);
    }

    public boolean isRgce() {
        return getBoolean("k_rgce", true);
    }

    public boolean isHrcbg() {
        return getBoolean("k_hrcbg", false);
    }

    public void markHrcbgShown() {
        putBoolean("k_hrcbg", true);
    }

    public boolean isNshg() {
        return getBoolean("k_nshg", false);
    }

    public void setNshg(boolean b) {
        putBoolean("k_nshg", b);
    }

    public void setIrs(boolean b) {
        putBoolean("k_irs", b);
    }

    public void setLgfss(boolean b) {
        putBoolean("k_lgfss", b);
    }

    public void setFwpx(int x) {
        putInt("k_fwpx", x);
    }

    public void setFwpy(int y) {
        putInt("k_fwpy", y);
    }

    /**
     * Both coordinates return -1 until their setters run, which separates an unsaved position from
     * a stored one as long as -1 itself is never saved.
     */
    public int getFwpx() {
        return getInt("k_fwpx", -1);
    }

    public int getFwpy() {
        return getInt("k_fwpy", -1);
    }

    /**
     * This is the first of the two switches that WatermarkHelper checks. When it is false, the
     * watermark is off whatever WatermarkConfig holds.
     */
    public boolean isWmEnabled() {
        return getBoolean("k_wm_ena", true);
    }

    public void setOns(int value) {
        putInt("k_ons", value);
    }

    public int getOns() {
        return getInt("k_ons", 0);
    }

    public boolean isOne() {
        return getBoolean("k_one", true);
    }

    public void setOne(boolean value) {
        putBoolean("k_one", value);
    }

    public void setAppStopped(boolean stopped) {
        putBoolean("k_aps", stopped);
    }

    public boolean isAppStopped() {
        return getBoolean("k_aps", false);
    }

    public void setStateFlag(boolean flag) {
        putBoolean("k_stf", flag);
    }

    public void setStateIndex(int index) {
        putInt("k_sti", index);
    }

    public boolean isFunctionGuideEnabled() {
        return getBoolean("k_fge", true);
    }

    public void setFunctionGuideEnabled(boolean enabled) {
        putBoolean("k_fge", enabled);
    }
}
