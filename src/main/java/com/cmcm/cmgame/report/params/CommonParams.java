/*
 * Builds a new JSON object on each call with app id, user id, xaid, SDK version, Android API level
 * and device model.
 */
package com.cmcm.cmgame.report.params;

import android.os.Build;

import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** The "common" block of SDK requests: app, user, device. */
public class CommonParams {
    public JSONObject build() {
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", AppContext.getAppId());
            json.put("uid", AppContext.getUid());
            // Before a context is set, xaid is sent as an empty string instead of being read from
            // storage.
            json.put("xaid", AppContext.getContext() == null ? "" : StorageUtils.getXaid(AppContext.getContext()));
            json.put("sdk_ver", AppContext.getVersion());
            // os_ver is the numeric API level, not the release name.
            json.put("os_ver", Build.VERSION.SDK_INT);
            json.put("model", Build.MODEL);
        } catch (JSONException e) {
            // fields set so far are kept
        }
        return json;
    }
}
