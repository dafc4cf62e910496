/*
 * Decides whether the launch ad may be shown. parseData stores the switch, the daily show limit
 * and the minimum gap in hours in MMKV, and the static checks read them back with defaults of on,
 * 2 and 6. shouldShowLaunchAd requires, in this order, that key_game_is_open is set, the switch is
 * on, the gap has passed and the day's count is below the limit. recordShow must be called after
 * each show so that the gap and the count advance.
 */
package com.quick.gamebox.cms;

import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchAdManager extends CmsManagerBase {
   public static String TAG = "CmsLaunchAdManager";

   public LaunchAdManager() {
      super(CmsChannel.LAUNCH_AD);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      try {
         MBoxHelper.log("CmsLaunchAdManager", "CmsLaunchAdManager data is " + data);
         JSONObject dataObject = new JSONObject(data);
         boolean repetition_switch = dataObject.optBoolean("switch", true);
         int count = dataObject.optInt("count", 2);
         int interval = dataObject.optInt("interval", 6);
         MMKV.defaultMMKV().encode("LAUNCH_AD_SWITCH", repetition_switch);
         MMKV.defaultMMKV().encode("LAUNCH_AD_COUNT", count);
         MMKV.defaultMMKV().encode("LAUNCH_AD_INTERVAL", interval);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return null;
   }

   public static boolean shouldShowLaunchAd() {
      if(!MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
         MBoxHelper.log(TAG, "lc false");
         return false;
      } else if(!isSwitchOn()) {
         MBoxHelper.log(TAG, "switch false");
         return false;
      } else if(!isIntervalPassed()) {
         MBoxHelper.log(TAG, "isInterval");
         return false;
      } else if(isShowLimitReached()) {
         MBoxHelper.log(TAG, "isProcessAdLimit");
         return false;
      } else {
         return true;
      }
   }

   private static boolean isSwitchOn() {
      return MMKV.defaultMMKV().decodeBool("LAUNCH_AD_SWITCH", true);
   }

   private static int getIntervalHours() {
      return MMKV.defaultMMKV().decodeInt("LAUNCH_AD_INTERVAL", 6);
   }

   private static boolean isIntervalPassed() {
      Calendar cal = Calendar.getInstance(Locale.getDefault());
      // Field 6 is Calendar.DAY_OF_YEAR; when it differs from the stored day, the show count and
      // last show time are reset, so the count limit applies per calendar day.
      int today = cal.get(6);
      int lastShowDay = MMKV.defaultMMKV().getInt("KEY_SHOW_LAUNCHAD_DAY_OF_YEAR", -1);
      Logger.logDebug(TAG, "isAdShowTooMany ==today===" + today + "====lastShowDay==" + lastShowDay);
      if(lastShowDay != today) {
         MMKV.defaultMMKV().encode("KEY_SHOW_LAUNCHAD_DAY_OF_YEAR", today);
         MMKV.defaultMMKV().encode("LAUNCH_AD_SHOW_TIMES", 0);
         MMKV.defaultMMKV().encode("LAUNCH_AD_SHOW_TIME", 0);
      }

      long lastShowTime = MMKV.defaultMMKV().getLong("LAUNCH_AD_SHOW_TIME", 0L);
      // With the default of 6 hours, the gap is 6 × 3,600,000 = 21,600,000 ms since the last
      // recordShow.
      return System.currentTimeMillis() - lastShowTime >= (long)getIntervalHours() * 3600000L;
   }

   public static void recordShow() {
      MMKV.defaultMMKV().encode("LAUNCH_AD_SHOW_TIME", System.currentTimeMillis());
      int backShowTimes = MMKV.defaultMMKV().decodeInt("LAUNCH_AD_SHOW_TIMES", 0);
      ++backShowTimes;
      MMKV.defaultMMKV().encode("LAUNCH_AD_SHOW_TIMES", backShowTimes);
   }

   public static boolean isShowLimitReached() {
      int backShowTimes = MMKV.defaultMMKV().decodeInt("LAUNCH_AD_SHOW_TIMES", 0);
      Logger.logDebug(TAG, "isProcessAdLimit" + backShowTimes);
      // With the default limit of 2, this returns true once recordShow has run twice on the same
      // day.
      return backShowTimes >= MMKV.defaultMMKV().decodeInt("LAUNCH_AD_COUNT", 2);
   }
}
