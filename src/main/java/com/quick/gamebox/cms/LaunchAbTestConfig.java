/*
 * Stores datas.rule under KEY_LAUNCH_ABTEST in MMKV when the payload is enabled. Unlike the other
 * A/B handlers it accepts any non-empty rule; an empty rule, a disabled payload or a missing datas
 * object keeps the earlier value. Always returns null.
 */
package com.quick.gamebox.cms;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchAbTestConfig extends CmsManagerBase {
   public LaunchAbTestConfig() {
      super(CmsChannel.LAUNCH_AB_TEST);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         JSONObject dataObject = new JSONObject(data);
         if(dataObject.optBoolean("enable", false)) {
            JSONObject datas = dataObject.getJSONObject("datas");
            String abTest = datas.optString("rule");
            if(!TextUtils.isEmpty(abTest)) {
               MMKV.defaultMMKV().putString("KEY_LAUNCH_ABTEST", abTest);
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }
}
