/*
 * Stores the game-tab A/B rule in MMKV only when the payload is enabled and the rule is exactly
 * "A" or "B". Any other rule, a disabled payload or a missing datas object leaves the stored value
 * as it was, and null is always returned.
 */
package com.quick.gamebox.cms;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTabAbTestConfig extends CmsManagerBase {
   public GameTabAbTestConfig() {
      super(CmsChannel.GAME_TAB_AB_TEST);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         JSONObject dataObject = new JSONObject(data);
         if(dataObject.optBoolean("enable", false)) {
            JSONObject datas = dataObject.getJSONObject("datas");
            String abTest = datas.optString("rule");
            if(!TextUtils.isEmpty(abTest) && (abTest.equals("A") || abTest.equals("B"))) {
               MMKV.defaultMMKV().putString("game_tab_abtest", abTest);
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }
}
