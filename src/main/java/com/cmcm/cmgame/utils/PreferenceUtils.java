/*
 * Typed get and put wrappers over the SDK's single private SharedPreferences file. Every call
 * looks that file up again through the SDK context.
 */
package com.cmcm.cmgame.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, one SharedPreferences file in the SDK context.
 */
public class PreferenceUtils {
    private static SharedPreferences prefs() {
        // AppContext must already hold a context; a null one throws NullPointerException here.
        return AppContext.getContext().getSharedPreferences("cmgamesdk_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) { return prefs().getBoolean(key, def); }
    /**
     * apply updates memory at once and writes to disk in the background, so a following get
     * already sees the new value.
     */
    public static void putBoolean(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }
    public static int getInt(String key, int def) { return prefs().getInt(key, def); }
    public static void putInt(String key, int value) { prefs().edit().putInt(key, value).apply(); }
    public static long getLong(String key, long def) { return prefs().getLong(key, def); }
    public static void putLong(String key, long value) { prefs().edit().putLong(key, value).apply(); }
    public static String getString(String key, String def) { return prefs().getString(key, def); }
    public static void putString(String key, String value) { prefs().edit().putString(key, value).apply(); }
}
