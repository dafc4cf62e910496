package com.quick.gamebox.report;

import android.content.SharedPreferences;

/**
 * Saves a prepared preferences edit (the CMS managers and the token store write through it).
 */
public class PrefsReporter {

    public static void commit(SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.apply();
        }
    }
}
