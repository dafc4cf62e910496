/*
 * Wraps one named SharedPreferences file with a single editor, created in the constructor and
 * reused by put and remove. Every write is committed synchronously before returning, and contains
 * reads the preferences directly.
 */
package com.zensavan.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsHelper(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, 0);
        editor = prefs.edit();
    }

    public void put(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Types without a matching branch, such as Double, are stored as their toString text;
            // a null value reaches this branch and throws NullPointerException.
            editor.putString(key, value.toString());
        }
        editor.commit();
    }
    
    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public Boolean contains(String key) {
        return prefs.contains(key);
    }

}
