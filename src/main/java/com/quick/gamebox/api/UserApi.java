/*
 * Sends a GET request with no parameters to the path the caller gives, checks the message code,
 * and converts the "result" object into a GameItem through toGameItem. Each failure path, whether
 * network, bad code or parse error, ends in onFailure with some text. The GameItem fields carry
 * user data in place of their own meaning, so readers must use the same mapping.
 */
package com.quick.gamebox.api;

import android.text.TextUtils;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.mine.model.GameItem;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Loads one user's profile ("users/info/<id>", 0 = the signed-in user) into a GameItem, with the
 * field reuse FanActivity defines: title userId, iconUrl userName, packageName sex, gameName
 * avatar, size attentionNum, version fansNum, extra praiseNum, selected attentioned.
 */
public class UserApi {

    public interface UserInfoCallback {
        void onSuccess(GameItem gameItem);

        void onFailure(String error);
    }

    public void fetchUserInfo(String path, final UserInfoCallback callback) {
        // The caller builds the full path, including the user id.
        RequestManager.getInstance(MyApplication.initMainProcess()).request(path, 0, new HashMap<String, String>(), new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqFailed(String error) {
                callback.onFailure(error);
            }

            @Override
            public void onReqSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject message = json.optJSONObject("message");
                    JSONObject user = json.optJSONObject("result");
                    // A missing message, a code other than "200" or a result that is not an object
                    // all fail; with no message the error text is empty.
                    if (message == null || !"200".equals(message.optString("code")) || user == null) {
                        callback.onFailure(message == null ? "" : message.optString("msg"));
                        return;
                    }
                    callback.onSuccess(toGameItem(user));
                } catch (Exception e) {
                    // An exception without a message is reported as "parse error".
                    callback.onFailure(TextUtils.isEmpty(e.getMessage()) ? "parse error" : e.getMessage());
                }
            }
        });
    }

    /**
     * optString returns "" for missing fields and optBoolean returns false, so a sparse user
     * object never throws. Numbers become text, e.g. attentionNum 12 becomes "12". The mapping
     * also stores vipType in description, vipExpirationTime in category, totalAwardedDays in
     * status, inviteTimes in url and type in date.
     */
    static GameItem toGameItem(JSONObject user) {
        GameItem item = new GameItem();
        item.setTitle(user.optString("userId"));
        item.setIconUrl(user.optString("userName"));
        item.setPackageName(user.optString("sex"));
        item.setGameName(user.optString("avatar"));
        item.setDescription(user.optString("vipType"));
        item.setCategory(user.optString("vipExpirationTime"));
        item.setStatus(user.optString("totalAwardedDays"));
        item.setUrl(user.optString("inviteTimes"));
        item.setDate(user.optString("type"));
        item.setSize(user.optString("attentionNum"));
        item.setVersion(user.optString("fansNum"));
        item.setExtra(user.optString("praiseNum"));
        item.setSelected(user.optBoolean("attentioned"));
        return item;
    }
}
