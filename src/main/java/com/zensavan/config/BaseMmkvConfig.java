/*
 * Gives each config subclass typed get and put access to its own key-value store. The store comes
 * from initSharedPreferences() on first access and is then cached in a field. Every read goes
 * straight to the store with the caller's default. Every write opens an editor and finishes it
 * with apply(), so no put, remove or clear reports success or failure to the caller.
 */
package com.zensavan.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

/**
 * Base of the recorder's key-value configs: each subclass names its MMKV store in
 * initSharedPreferences(), opened on first use.
 */
public abstract class BaseMmkvConfig {
    /**
     * Cached store, null until the first getSharedPreferences() call fills it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Called by getSharedPreferences() only while the cached field is null, so a null return makes
     * the next access call it again.
     */
    protected abstract SharedPreferences initSharedPreferences();

    /**
     * Opens the MMKV store with the given id; the flag (multi-process) does not change the store.
     */
    protected SharedPreferences getMMKVSharedPreference(Context context, String name, boolean multiProcess) {
        try {
            return MMKV.mmkvWithID(name);
        } catch (IllegalStateException e) {
            MMKV.initialize(context);
            return MMKV.mmkvWithID(name);
        }
    }

    protected SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            // Every typed getter and setter below goes through this lazy lookup, so a subclass
            // never touches the field directly.
            sharedPreferences = initSharedPreferences();
        }
        return sharedPreferences;
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    protected int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    protected long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    protected float getFloat(String key, float defValue) {
        return getSharedPreferences().getFloat(key, defValue);
    }

    protected String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    protected void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    protected void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    protected void putFloat(String key, float value) {
        getSharedPreferences().edit().putFloat(key, value).apply();
    }

    protected void putString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    protected void remove(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }

    protected boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    /**
     * Wipes every key in this instance's store, not just the keys one subclass method writes.
     */
    protected void clear() {
        getSharedPreferences().edit().clear().apply();
    }
}
