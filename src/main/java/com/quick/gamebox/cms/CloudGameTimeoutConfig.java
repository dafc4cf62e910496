/*
 * Copies two cloud-game timeout values from the payload into MMKV when the payload is enabled. A
 * disabled payload leaves the stored values unchanged, and the method always returns null.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudGameTimeoutConfig extends CmsManagerBase {
   public CloudGameTimeoutConfig() {
      super(CmsChannel.CLOUD_GAME_TIMEOUT);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         JSONObject dataObject = new JSONObject(data);
         if(dataObject.optBoolean("enable", false)) {
            JSONObject datas = dataObject.getJSONObject("datas");
            // optInt yields 0 for a missing key, so an enabled payload without backupTimeout or
            // revertTimeout stores 0.
            int backup = datas.optInt("backupTimeout");
            int revert = datas.optInt("revertTimeout");
            MMKV.defaultMMKV().putInt("cloudgame_backup_timeout", backup);
            MMKV.defaultMMKV().putInt("cloudgame_revert_timeout", revert);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }
}
