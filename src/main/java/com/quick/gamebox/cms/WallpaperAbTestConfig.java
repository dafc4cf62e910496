/*
 * Stores the wallpaper A/B test rule from the CMS entry in MMKV under KEY_WALLPAPER_ABTEST.
 */
package com.quick.gamebox.cms;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperAbTestConfig extends CmsManagerBase {

    public WallpaperAbTestConfig() {
        super(CmsChannel.WALLPAPER_ABTEST);
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            boolean enable=obj.optBoolean("enable",false);
            if (enable) {
                JSONObject objDatas = obj.getJSONObject("datas");
                // Only a non-empty rule is written. A disabled entry, an empty rule, or a missing
                // datas object (which throws) keeps the previous rule.
                String ab =objDatas.optString("rule");
                if (!TextUtils.isEmpty(ab)) {
                    MMKV.defaultMMKV().putString("KEY_WALLPAPER_ABTEST", ab);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
