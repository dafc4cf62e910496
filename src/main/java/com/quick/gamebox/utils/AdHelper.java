/*
 * Builds g_2 objects from a slot id, optionally with an int type, and reports an ACCESS_TO_SHOW
 * event carrying a slot id.
 */
package com.quick.gamebox.utils;

import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.report.EventReporter;

import org.json.JSONObject;

public class AdHelper {

    public static g_2 buildAd(String upId) {
        return new g_2.a_2()
                .a(upId)
                .a();
    }

    public static g_2 buildAdWithType(String upId, int adType) {
        return new g_2.a_2()
                .a(upId)
                .a(adType)
                .a();
    }




    public static void reportAccessToShow(String slotId) {
        try {
            JSONObject param = new JSONObject();
            // Concatenating with "" turns a null slot id into the text "null" instead of failing;
            // any exception from building the JSON or reporting is swallowed.
            param.put("sid", "" + slotId);
            EventReporter.getInstance().reportWithJson("ACCESS_TO_SHOW", param);
        } catch (Exception ignored) {
        }
    }

}
