/*
 * Manages the SDK user account through the SDK preferences: uid, token, restore payload and user
 * info JSON, all stored under IUser keys. login posts the stored restore payload and token and, on
 * success, saves the returned account. Concurrent login calls share one request: their callbacks
 * wait in pending and finishLogin answers them all. refreshAccount swaps the token only while
 * logged in, and checkAccount starts a login when no account is stored.
 */
package com.cmcm.cmgame.account;

import android.text.TextUtils;

import com.cmcm.cmgame.LoginCallback;
import com.cmcm.cmgame.bean.IUser;
import com.cmcm.cmgame.bean.LoginInfoBean;
import com.cmcm.cmgame.bean.RefreshTokenBean;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;
import com.cmcm.cmgame.utils.PreferenceUtils;

import org.json.JSONObject;

/**
 * The SDK account: login (a stored restore payload brings back the same user) and token refresh,
 * kept in the SDK preferences under the IUser keys.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public long getUserId() {
        return PreferenceUtils.getLong(IUser.UID, 0);
    }

    public String getToken() {
        return PreferenceUtils.getString(IUser.TOKEN, "");
    }

    public boolean isLogin() {
        // Needs both a positive uid and a non-empty token; a stored uid without a token counts as
        // logged out.
        return getUserId() > 0 && !TextUtils.isEmpty(getToken());
    }

    private JSONObject requestJson() throws Exception {
        // Starts from the common request fields built by HttpUtil. It adds the stored restore
        // payload, an empty string when none is stored, so the server can bring back the same
        // user.
        JSONObject json = new JSONObject(HttpUtil.buildRequestJson());
        json.put(IUser.RESTORE_PAYLOAD, PreferenceUtils.getString(IUser.RESTORE_PAYLOAD, ""));
        json.put(IUser.TOKEN, getToken());
        return json;
    }

    /** Callers waiting for the login in flight; one login runs at a time and all hear its result. */
    private final java.util.List<LoginCallback> pending = new java.util.ArrayList<>();
    private boolean loggingIn;

    private void finishLogin(boolean isLogin, String userInfo) {
        java.util.List<LoginCallback> callbacks;
        synchronized (pending) {
            // Copies and clears the list under the lock, then calls back outside it, so slow
            // callbacks never block callers of login or isLoggingIn. A callback that calls login
            // starts a new request.
            callbacks = new java.util.ArrayList<>(pending);
            pending.clear();
            loggingIn = false;
        }
        for (LoginCallback callback : callbacks) {
            // Null entries come from checkAccount, which logs in without a callback.
            if (callback != null) {
                callback.onResult(isLogin, userInfo);
            }
        }
    }

    public boolean isLoggingIn() {
        synchronized (pending) {
            return loggingIn;
        }
    }

    public void login(final LoginCallback callback) {
        synchronized (pending) {
            // Every caller is queued first; only a caller that finds no login in flight goes on to
            // send the request.
            pending.add(callback);
            if (loggingIn) {
                return;
            }
            loggingIn = true;
        }
        String body;
        try {
            body = requestJson().toString();
        } catch (Exception e) {
            // When building the body fails, the login still goes out with an empty JSON object.
            body = "{}";
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/account/login", body, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                LoginInfoBean bean = JsonUtils.fromJson(LoginInfoBean.class, content);
                // A missing body, a non-zero ret or missing user info each count as failure, and
                // nothing is stored.
                if (bean == null || bean.getRespCommon() == null || bean.getRespCommon().getRet() != 0
                        || bean.getUserInfo() == null) {
                    GameLog.error(IUser.TAG, "login failed: " + content);
                    finishLogin(false, "");
                    return;
                }
                PreferenceUtils.putLong(IUser.UID, bean.getUserInfo().getUid());
                PreferenceUtils.putString(IUser.TOKEN, bean.getUserInfo().getToken());
                // An empty restore payload in the response keeps the one already stored.
                if (!TextUtils.isEmpty(bean.getUserInfo().getRestorePayload())) {
                    PreferenceUtils.putString(IUser.RESTORE_PAYLOAD, bean.getUserInfo().getRestorePayload());
                }
                String userInfo = JsonUtils.toJson(bean.getUserInfo());
                PreferenceUtils.putString(IUser.USER_INFO, userInfo);
                AppContext.setUid(bean.getUserInfo().getUid());
                GameLog.info(IUser.TAG, "login uid: " + bean.getUserInfo().getUid());
                finishLogin(true, userInfo);
            }

            @Override
            public void onFailure(Throwable t) {
                GameLog.error(IUser.TAG, "login failed", t);
                finishLogin(false, "");
            }
        });
    }

    /** Swaps the token for a fresh one; nothing happens before a login. */
    public void refreshAccount() {
        if (!isLogin()) {
            return;
        }
        String body;
        try {
            body = requestJson().toString();
        } catch (Exception e) {
            // Unlike login, a body that cannot be built cancels the refresh.
            return;
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/account/refresh", body, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                RefreshTokenBean bean = JsonUtils.fromJson(RefreshTokenBean.class, content);
                // A failed refresh keeps the old token; only a non-empty new token replaces it.
                if (bean == null || bean.getRespCommon() == null || bean.getRespCommon().getRet() != 0
                        || TextUtils.isEmpty(bean.getRefreshToken())) {
                    GameLog.error(IUser.TAG, "refresh failed: " + content);
                    return;
                }
                PreferenceUtils.putString(IUser.TOKEN, bean.getRefreshToken());
                if (!TextUtils.isEmpty(bean.getRestorePayload())) {
                    PreferenceUtils.putString(IUser.RESTORE_PAYLOAD, bean.getRestorePayload());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                GameLog.error(IUser.TAG, "refresh failed", t);
            }
        });
    }

    /** Logs in when no account is stored yet. */
    public void checkAccount() {
        if (!isLogin()) {
            // When a login is already running, this joins it instead of sending a second request.
            login(null);
        }
    }
}
