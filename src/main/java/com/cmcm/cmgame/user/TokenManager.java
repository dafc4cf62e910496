/*
 * Hands out a game token. While the cached one is unexpired it is reused. Otherwise the code logs
 * in first if needed, then posts the account token to the game token endpoint. The cached token
 * and its expiry are shared static state guarded by the class lock, and clear empties them so the
 * next request fetches again.
 */
package com.cmcm.cmgame.user;

import android.text.TextUtils;

import com.cmcm.cmgame.GameUpdateListener;
import com.cmcm.cmgame.LoginCallback;
import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.bean.GameTokenBean;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;

import org.json.JSONObject;

/**
 * The game token a game page loads with; kept until it expires. The listener hears
 * (token, error message) on a background thread; the token is empty on failure.
 */
public class TokenManager {
    /**
     * The fixed message passed, with an empty token, on every failure path.
     */
    private static final String ERROR = "获取游戏令牌失败，请检查网络后刷新";
    private static String gameToken;
    /**
     * Expiry in seconds since the epoch, compared with the current millisecond time divided by
     * 1000. A value of 0 means no usable token.
     */
    private static long expireTime;

    public static synchronized void clear() {
        gameToken = null;
        expireTime = 0;
    }

    public static void requestToken(final GameUpdateListener listener) {
        synchronized (TokenManager.class) {
            // Example: with expireTime 1700 and a clock of 1699999 ms, 1699 < 1700, so the cached
            // token is returned. At 1700000 ms, 1700 is not less than 1700, so a new token is
            // fetched.
            if (!TextUtils.isEmpty(gameToken) && System.currentTimeMillis() / 1000 < expireTime) {
                listener.onUpdate(gameToken, "");
                return;
            }
        }
        // The lock is released before login or network work, so two callers can both fetch, and
        // the later reply overwrites the cache.
        if (!AccountManager.getInstance().isLogin()) {
            AccountManager.getInstance().login(new LoginCallback() {
                @Override
                public void onResult(Boolean isLogin, String userInfo) {
                    // A failed login ends the request with the error, and no fetch is tried.
                    if (isLogin) {
                        fetch(listener);
                    } else {
                        listener.onUpdate("", ERROR);
                    }
                }
            });
            return;
        }
        fetch(listener);
    }

    private static void fetch(final GameUpdateListener listener) {
        String body;
        try {
            JSONObject json = new JSONObject(HttpUtil.buildRequestJson());
            json.put("token", AccountManager.getInstance().getToken());
            body = json.toString();
        } catch (Exception e) {
            // If the body can't be built, an empty JSON object is still posted.
            body = "{}";
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/account/gametoken", body, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                GameTokenBean bean = JsonUtils.fromJson(GameTokenBean.class, content);
                // A reply without a game token counts as a failure and leaves the cache unchanged.
                if (bean == null || TextUtils.isEmpty(bean.getGame_token())) {
                    listener.onUpdate("", ERROR);
                    return;
                }
                synchronized (TokenManager.class) {
                    gameToken = bean.getGame_token();
                    expireTime = bean.getExpire_time();
                }
                // The listener is called after the lock is released.
                listener.onUpdate(bean.getGame_token(), "");
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onUpdate("", ERROR);
            }
        });
    }
}
