/*
 * Copies daily-task limits from the top level of the payload into MMKV, with no enable flag and no
 * datas wrapper. Missing keys store the defaults 3, 3 and 1, and the method always returns null.
 */
package com.quick.gamebox.cms;

import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class EveryDayTaskConfig extends CmsManagerBase {
   public static String TAG = "CmsEveryDayTaskManager";

   public EveryDayTaskConfig() {
      super(CmsChannel.EVERY_DAY_TASK);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         MBoxHelper.log("cms", "CmsEveryDayTaskManager data is " + data);
         JSONObject dataObject = new JSONObject(data);
         int ad_times = dataObject.optInt("video_ad_times", 3);
         int play_game_times = dataObject.optInt("play_game_times", 3);
         double play_game_duration = dataObject.optDouble("play_game_duration", 1.0D);
         // The same field is read twice: {"play_game_duration":1.5} stores 1.5 as a double and
         // "1.5" as text, and a missing field stores 1.0 and "1".
         String play_game_duration_str = dataObject.optString("play_game_duration", "1");
         MMKV.defaultMMKV().putInt("KEY_CMS_TASK_AD_TIMES", ad_times);
         MMKV.defaultMMKV().putInt("KEY_CMS_TASK_PLAYGAME_TIMES", play_game_times);
         MMKV.defaultMMKV().encode("KEY_CMS_TASK_PLAYGAME_DURATION", play_game_duration);
         MMKV.defaultMMKV().encode("KEY_CMS_TASK_PLAYGAME_DURATION_STR", play_game_duration_str);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }
}
