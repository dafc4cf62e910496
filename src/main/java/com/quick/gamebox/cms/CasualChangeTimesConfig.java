/*
 * Stores the CMS change count in MMKV under KEY_CASUAL_IN_VIDEOORREWARDED_TIMES.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class CasualChangeTimesConfig extends CmsManagerBase {

    public CasualChangeTimesConfig() {
        super(CmsChannel.CASUAL_CHANGE_TIMES);
    }

    int changeTimes = 2;

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            // A missing key gives 3, not the field's initial 2. Bad JSON leaves both the field and
            // MMKV unchanged.
            this.changeTimes = obj.optInt("changeTimes", 3);

            MMKV.defaultMMKV().putInt("KEY_CASUAL_IN_VIDEOORREWARDED_TIMES", changeTimes);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
