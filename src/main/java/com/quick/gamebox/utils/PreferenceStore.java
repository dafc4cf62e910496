/*
 * Base for stores of long values in SharedPreferences; a subclass supplies the file through
 * createPrefs, and the handle is cached after first use.
 */
package com.quick.gamebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferenceStore {

    private SharedPreferences prefs;

    /**
     * When a subclass turns caching off, the cached handle is dropped and createPrefs runs on
     * every access.
     */
    private SharedPreferences getPrefs() {
        if (!isCacheEnabled()) {
            prefs = null;
            return createPrefs();
        }
        if (prefs == null) {
            prefs = createPrefs();
        }
        return prefs;
    }

    protected boolean isCacheEnabled() {
        return true;
    }

    protected abstract SharedPreferences createPrefs();

    public long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public void putLong(String key,long value){
        getPrefs().edit().putLong(key,value).apply();
    }

    /**
     * The isMultiProcess flag does not change the mode; the file is opened MODE_PRIVATE.
     */
    public SharedPreferences openPrefs(Context context, String name, boolean isMultiProcess) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


}
