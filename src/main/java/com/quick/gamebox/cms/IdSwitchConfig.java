/*
 * Copies the id switch and six ad scene strings from the CMS entry into MMKV, each under a key
 * named for its scene.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class IdSwitchConfig extends CmsManagerBase {

    public IdSwitchConfig() {
        super(CmsChannel.ID_SWITCH);
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject rootObj = new JSONObject(dataStr);
            // A missing id_sw stores false, and each missing scene key stores an empty string that
            // replaces any earlier value. Only bad JSON leaves MMKV unchanged, because the optX
            // calls do not throw.
            boolean idSW = rootObj.optBoolean("id_sw");
            MMKV.defaultMMKV().putBoolean("id_sw", idSW);
            MMKV.defaultMMKV().putString("SPLASH_STATIC_AD", rootObj.optString("splash_static_ad"));
            MMKV.defaultMMKV().putString("SPLASH_VIDEO_AD", rootObj.optString("splash_video_ad"));
            MMKV.defaultMMKV().putString("LOADING_PAGE_PATCH_AD", rootObj.optString("loading_page_patch_ad"));
            MMKV.defaultMMKV().putString("QUEUE_PAGE_PATCH_AD", rootObj.optString("queue_page_patch_ad"));
            MMKV.defaultMMKV().putString("QUEUE_PAGE_EXCITATION_AD", rootObj.optString("queue_page_excitation_ad"));
            MMKV.defaultMMKV().putString("VIDEO_STREAM_AD", rootObj.optString("video_stream_ad"));

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Returns null; the values reach the rest of the app only through MMKV.
        return null;
    }
}
