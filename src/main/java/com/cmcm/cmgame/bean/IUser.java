/*
 * Shared string constants naming the account storage tag and the key for each stored item.
 */
package com.cmcm.cmgame.bean;

/**
 * 用户信息存储key
 */
public interface IUser {
    /**
     * Interface fields are implicitly public static final, so every user reads the same strings.
     */
    String TAG = "gamesdk_account";

    String UID = "uid";
    String TOKEN = "token";
    String RESTORE_PAYLOAD = "restore_payload";
    String USER_INFO = "user_info";
}
