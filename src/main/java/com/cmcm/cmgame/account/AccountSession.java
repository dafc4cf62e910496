package com.cmcm.cmgame.account;

import com.cmcm.cmgame.user.TokenManager;

/**
 * The account session of this app id: makes sure an account exists and drops a game token of an
 * earlier session.
 */
public class AccountSession {
    private static String appId;
    private static boolean defaultGameList;

    public static void init(String id, boolean useDefaultGameList) {
        appId = id;
        defaultGameList = useDefaultGameList;
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isDefaultGameList() {
        return defaultGameList;
    }

    public static void start() {
        TokenManager.clear();
        AccountManager.getInstance().checkAccount();
    }
}
