/*
 * Returns the id stored in MMKV under key when the "id_sw" switch is on and that id is non-empty;
 * otherwise it returns defaultId.
 */
package com.zensavan.ads;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class AdIdResolver {
    private static String testRemoteId;

    public static String resolveId(String key, String defaultId) {
        if (MMKV.defaultMMKV().decodeBool("id_sw", false)) {
            testRemoteId = MMKV.defaultMMKV().decodeString(key, defaultId);
            if (!TextUtils.isEmpty(testRemoteId)) {
                return testRemoteId;
            }
        }
        return defaultId;
    }
}
