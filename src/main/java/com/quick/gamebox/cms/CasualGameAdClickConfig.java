/*
 * Reads the click frequency for casual-game ads from the config payload and stores it in the
 * default MMKV instance, where the static getClickPer reads it back. parseData always returns
 * null, so listeners get a null result for this channel and the value lives only in MMKV.
 */
package com.quick.gamebox.cms;

import android.content.Context;

import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class CasualGameAdClickConfig extends CmsManagerBase {
   private Context context;

   public CasualGameAdClickConfig(Context context) {
      super(CmsChannel.GAME_AD_CLICK);
      this.context = context;
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         Logger.logDebug("cms", "CmsGameAdClickConfig data is ==" + data);
         JSONObject dataObject = new JSONObject(data);
         boolean enable = dataObject.optBoolean("enable", false);
         // If enable is false or casual_game_ad is absent, 3 is still written and replaces any
         // earlier stored value; for example {"enable":false} stores 3.
         int show_per = 3;
         if(enable) {
            // getJSONObject throws JSONException when datas is missing, so the catch skips the
            // write below and the old value stays.
            JSONObject datas = dataObject.getJSONObject("datas");
            if(datas != null) {
               JSONObject casualGameAd = datas.optJSONObject("casual_game_ad");
               if(casualGameAd != null) {
                  show_per = casualGameAd.optInt("show_per", 3);
               }
            }
         }

         MMKV.defaultMMKV().putInt("KEY_CASUAL_GAME_AD_CLICK_PER", show_per);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }

   public static int getClickPer() {
      // Returns 3 until a payload has been parsed at least once.
      return MMKV.defaultMMKV().getInt("KEY_CASUAL_GAME_AD_CLICK_PER", 3);
   }

   @Override
   protected String getDefaultData() {
      return "{     \"name\": \"game_ad_click_config\",     \"enable\": true,     \"datas\": {         \"casual_game_ad\": {            \"show_per\":3         }         }     }";
   }
}
