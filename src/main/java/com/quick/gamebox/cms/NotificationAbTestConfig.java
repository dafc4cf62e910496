/*
 * Stores the notification A/B rule under notification_abtest in MMKV only when the payload is
 * enabled and the rule is exactly "A" or "B". Unlike the game-tab handler, a missing datas object
 * does not abort the parse. Other cases keep the earlier value, and null is always returned.
 */
package com.quick.gamebox.cms;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationAbTestConfig extends CmsManagerBase {
   public NotificationAbTestConfig() {
      super(CmsChannel.NOTIFICATION_AB_TEST);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         JSONObject dataObject = new JSONObject(data);
         if(dataObject.optBoolean("enable", false)) {
            JSONObject datas = dataObject.optJSONObject("datas");
            // If enable is true but "datas" is missing, abTest stays empty.
            String abTest = datas == null ? "" : datas.optString("rule");
            if(!TextUtils.isEmpty(abTest) && (abTest.equals("A") || abTest.equals("B"))) {
               MMKV.defaultMMKV().putString("notification_abtest", abTest);
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }
}
