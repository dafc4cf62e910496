/*
 * Stores the IP socket A/B rule under ipsocket_abtest in MMKV only when the payload is enabled and
 * datas.rule is exactly "A" or "B". Other rules, a disabled payload or a missing datas object keep
 * the earlier value, and null is always returned.
 */
package com.quick.gamebox.cms;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class IpSocketAbTestConfig extends CmsManagerBase {
   public IpSocketAbTestConfig() {
      super(CmsChannel.IP_SOCKET_AB_TEST);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         JSONObject dataObject = new JSONObject(data);
         if(dataObject.optBoolean("enable", false)) {
            JSONObject datas = dataObject.getJSONObject("datas");
            String abTest = datas.optString("rule");
            if(!TextUtils.isEmpty(abTest) && (abTest.equals("A") || abTest.equals("B"))) {
               MMKV.defaultMMKV().putString("ipsocket_abtest", abTest);
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }
}
