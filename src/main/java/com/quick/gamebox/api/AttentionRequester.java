/*
 * Sends a follow request for one account and reports the outcome to an AttentionCallback. The int
 * type is used twice: as the RequestManager request kind and as the value handed back to
 * onFollowSuccess. A reply counts as success only when its "message" object carries code "200".
 */
package com.quick.gamebox.api;

import android.content.Context;
import android.widget.Toast;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AttentionRequester {

    public void requestAttention(String account, final int type, final AttentionCallback callback) {
        Context context = MyApplication.initMainProcess();
        // A new manager is built on every call rather than taken from getInstance, so each call
        // also builds its own OkHttp client and parameter interceptor.
        RequestManager requestManager = new RequestManager(context);
        String url = "users/attention/" + account;
        requestManager.request(url, type, new HashMap<String, String>(), new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqSuccess(String result) {

                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject messageObj = obj.optJSONObject("message");
                    // A reply without a "message" object yields an empty code, which takes the
                    // toast branch instead of throwing.
                    String code = messageObj == null ? "" : messageObj.optString("code");

                    if (code.equals("200")) {
                        callback.onFollowSuccess(type);
                    } else {
                        ToastUtils.showToastWithDuration("请求出错请重试", Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {
                    // An unparseable reply is only printed, and neither callback method runs.
                    e.printStackTrace();
                }

            }

            @Override
            public void onReqFailed(String errorMsg) {
                callback.onFollowFailed(errorMsg);
                ToastUtils.showToastWithDuration("网络请求超时，请重试", Toast.LENGTH_SHORT);

            }
        });
    }

    public interface AttentionCallback {
        void onFollowSuccess(int type);

        void onFollowFailed(String errorMsg);
    }
}
