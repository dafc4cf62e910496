/*
 * On each received broadcast, ends the statistics session, reports the wallpaper status when one
 * is set, and reports the two VIP counters stored in MMKV.
 */
package com.quick.gamebox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ak.AkWallpaper;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class RaReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventReporter.getInstance().endSession();
        if(AkWallpaper.isWallpaperSet()) {
            // Inside this branch the status field is always "true".
            JSONObject object = JsonFields.putField(null, "status",""+AkWallpaper.isWallpaperSet());
            EventReporter.getInstance().reportWithJson("key_akenable", object);
        }
        // Both counters are sent as strings and default to "0" when never stored. A JSONException
        // skips only this VIP report.
        String vipcount = ""+ MMKV.defaultMMKV().getInt("vip_total_count", 0);
        String left = ""+ MMKV.defaultMMKV().getInt("vip_left_day", 0);
        JSONObject object = new JSONObject();
        try {
            object.put("vip_total_count", vipcount);
            object.put("vip_left_day", left);
            EventReporter.getInstance().reportWithJson("KEY_VIP_DAY", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
