/*
 * Wraps one private SharedPreferences file and picks the typed accessor from the runtime type of
 * the value or default passed in. Every write goes through the single editor made in the
 * constructor and is committed at once. A list of strings is read back by parsing a stored JSON
 * string with Gson.
 */
package com.quick.gamebox.game.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Wrapper for the sharedPreferences
 */
public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void put(String key, Object obj) {
        // Types other than String, Integer, Boolean, Float and Long are saved as their toString
        // text, so a Double 1.5 is stored as the string "1.5".
        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        } else {
            // as String
            editor.putString(key, obj.toString());
        }
        // commit writes synchronously before it returns, and its success flag is ignored here.
        editor.commit();
    }

    /**
     * The default's type must match the stored type. After put("n", 3), get("n", 0) returns 3,
     * while get("n", "") makes SharedPreferences throw ClassCastException. A default of any other
     * type is not used, and the stored string or null comes back.
     */
    public Object get(String key, Object defaultObj) {
        if (defaultObj instanceof String) {
            return prefs.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            return prefs.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            return prefs.getLong(key, (Long) defaultObj);
        } else {
            // as String
            return prefs.getString(key, null);
        }
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public Boolean contains(String key) {
        return prefs.contains(key);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public List<String> getList(String key) {
        // With the empty string as default, a missing key hands Gson empty input rather than a
        // JSON array.
        String listStr = (String) get(key, "");
        Gson gson = new Gson();
        List<String> list = gson.fromJson(listStr, new TypeToken<List<String>>() {
        }.getType());
        return list;
    }

}
