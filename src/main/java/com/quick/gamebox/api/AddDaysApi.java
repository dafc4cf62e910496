/*
 * Sends one add-days request through RequestManager with method code 2 and the day count as its
 * only parameter. It then parses the reply: a missing message or a code other than "200" is a
 * failure. A success writes the server's new totals into the MMKV cache and reports the requested
 * day count.
 */
package com.quick.gamebox.api;

import com.quick.gamebox.MyApplication;
import com.tencent.mmkv.MMKV;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server to add VIP days to the user ("users/addDays", POST days=n). On success the
 * reply's result holds the new vipLeftDays and totalAwardedDays, stored in MMKV vip_left_day and
 * vip_total_count.
 */
public class AddDaysApi {

    public interface AddDaysCallback {
        void onSuccess(String msg);

        void onFailure(String errorMsg);
    }

    public void addDays(final int days, final AddDaysCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("days", String.valueOf(days));
        RequestManager.getInstance(MyApplication.initMainProcess()).request("users/addDays", 2, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqFailed(String error) {
                callback.onFailure(error);
            }

            @Override
            public void onReqSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject message = json.optJSONObject("message");
                    // With no message object the fixed Chinese error text is used; otherwise the
                    // server's msg is used, which may be empty.
                    if (message == null || !"200".equals(message.optString("code"))) {
                        callback.onFailure(message == null ? "请求出错请重试" : message.optString("msg"));
                        return;
                    }
                    JSONObject result = json.optJSONObject("result");
                    if (result != null) {
                        // A field missing from result falls back to the cached value plus days,
                        // e.g. cached 5, days 3 and no vipLeftDays stores 8. When result is
                        // missing entirely, nothing is stored, but onSuccess is still called.
                        MMKV.defaultMMKV().encode("vip_left_day", result.optInt("vipLeftDays", MMKV.defaultMMKV().decodeInt("vip_left_day", 0) + days));
                        MMKV.defaultMMKV().encode("vip_total_count", result.optInt("totalAwardedDays", MMKV.defaultMMKV().decodeInt("vip_total_count", 0) + days));
                    }
                    // Reports the requested days as text, not the value the server returned.
                    callback.onSuccess(String.valueOf(days));
                } catch (Exception e) {
                    // Any parse error becomes a failure; String.valueOf turns a null message into
                    // "null".
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
