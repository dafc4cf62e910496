package com.cmcm.cmgame;

/** Result of an account login: whether a user is logged in, and its user info JSON. */
public interface LoginCallback {
    void onResult(Boolean isLogin, String userInfo);
}
