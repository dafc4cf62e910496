package com.quick.gamebox.ad;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

/**
 * Picks each slot id from MMKV or the given default.
 */
public class AdIdResolver {

    private static String  cachedValue;

    // a remotely stored id is only used while the id switch is on
    public static String resolveAdId(String key, String defaultValue) {
        // id_sw missing or false always returns the default.
        if (!MMKV.defaultMMKV().decodeBool("id_sw", false)) {
            return defaultValue;
        }
        // Holds only the most recent lookup; an empty stored id falls back to the default.
        cachedValue = MMKV.defaultMMKV().decodeString(key, defaultValue);
        if (!TextUtils.isEmpty(cachedValue)) {
            return cachedValue;
        }
        return defaultValue;
    }
}
