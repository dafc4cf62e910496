/*
 * Stores the share guide interval and show count from the CMS entry in MMKV.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGuideConfig extends CmsManagerBase {

    public ShareGuideConfig() {
        super(CmsChannel.SHARE_GUIDE);
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
           // When disabled, nothing is written and earlier values stay. When enabled, a missing
           // datas object makes getJSONObject throw, so nothing is written; missing fields inside
           // datas store 0.
           boolean sw=obj.optBoolean("enable",false);
            if (sw) {
                JSONObject objDatas = obj.getJSONObject("datas");
                int time_interval =objDatas.optInt("time_interval");
                int rateCount =objDatas.optInt("rate_show_count");
                MMKV.defaultMMKV().putInt("share_guide_time_interval", time_interval);
                MMKV.defaultMMKV().putInt("share_guide_show_count", rateCount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
