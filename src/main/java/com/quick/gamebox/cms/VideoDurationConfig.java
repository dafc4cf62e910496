/*
 * Stores the video duration check value from the CMS entry in MMKV under KEY_VIDEO_DURATION_CHECK.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDurationConfig extends CmsManagerBase {

    public VideoDurationConfig() {
        super(CmsChannel.VIDEO_DURATION);
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            boolean enable=obj.optBoolean("enable",false);
            if (enable) {
                JSONObject objDatas = obj.getJSONObject("datas");
                int duration =objDatas.optInt("droptime");
                // A missing or non-positive droptime stores 1, so the stored value is at least 1.
                // For example, 0 or -5 store 1, while 30 stores 30. When disabled nothing is
                // written, and a missing datas object throws before any write.
                if (duration > 0) {
                    MMKV.defaultMMKV().putInt("KEY_VIDEO_DURATION_CHECK", duration);
                } else {
                    MMKV.defaultMMKV().putInt("KEY_VIDEO_DURATION_CHECK", 1);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
