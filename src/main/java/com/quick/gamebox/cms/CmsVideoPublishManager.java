/*
 * Reads the video publish config and stores its timeout in MMKV under KEY_VIDEO_PUBLISH_TIMEOUT.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class CmsVideoPublishManager extends CmsManagerBase {

    public CmsVideoPublishManager() {
        super(CmsChannel.VIDEO_PUBLISH);
    }

    @Override
    protected CmsResult parseData(String data, boolean b) {
        try {

            JSONObject jsonObject = new JSONObject(data);
            boolean enable = jsonObject.optBoolean("enable", false);
            // Only an enabled config writes a value. A disabled, missing or unparsable config
            // leaves any earlier timeout in place. A missing datas object or a timeout of zero or
            // less stores 30; for example, a timeout of -5 stores 30.
            if (enable){
                JSONObject datas = jsonObject.optJSONObject("datas");
                int timeout = datas != null ? datas.optInt("timeout") : 0;
                if (timeout>0){
                    MMKV.defaultMMKV().putInt("KEY_VIDEO_PUBLISH_TIMEOUT",timeout);

                }else {
                    MMKV.defaultMMKV().putInt("KEY_VIDEO_PUBLISH_TIMEOUT", 30);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
