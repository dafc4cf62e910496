/*
 * Copies the countdown switch and time from the CMS entry into MMKV under KEY_COUNTDOWN_SW and
 * KEY_COUNTDOWN_TIME.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class CountdownConfig extends CmsManagerBase {

    public CountdownConfig() {
        super(CmsChannel.COUNTDOWN);
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            // Missing keys give off and 30. Bad JSON throws before either key is written.
            boolean countdown_sw = obj.optBoolean("countdown_sw", false);
            int countdown_time = obj.optInt("countdown_time", 30);
            MMKV.defaultMMKV().putBoolean("KEY_COUNTDOWN_SW", countdown_sw);
            MMKV.defaultMMKV().putInt("KEY_COUNTDOWN_TIME", countdown_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
