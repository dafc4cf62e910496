/*
 * Stores the accelerate wait time from the CMS entry in MMKV under KEY_ACCELERATE_SHOW_TIME.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelerateTimeConfig extends CmsManagerBase {

    public AccelerateTimeConfig() {
        super(CmsChannel.ACCELERATE_TIME);
    }

    int waitingTime = 180;

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            // The data key is wattingTime, and a missing key gives 180. Bad JSON leaves both the
            // field and MMKV unchanged.
            this.waitingTime = obj.optInt("wattingTime", 180);

            MMKV.defaultMMKV().putInt("KEY_ACCELERATE_SHOW_TIME", waitingTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
