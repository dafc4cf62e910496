/*
 * Gson model of a token refresh response: a new refresh token, the common response header and a
 * restore payload, each read from its snake_case key.
 */
package com.cmcm.cmgame.bean;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenBean {

    /**
     * refresh_token
     */
    @SerializedName(value = "refresh_token")
    private String refreshToken;
    /**
     * resp_common
     */
    @SerializedName(value = "resp_common")
    private CommonRes respCommon;

    /**
     * restore_payload
     */
    @SerializedName(value = "restore_payload")
    private String restorePayload;

    /**
     * Null when the response has no refresh_token, so callers need a null check before storing it.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Null when resp_common is missing.
     */
    public CommonRes getRespCommon() {
        return respCommon;
    }

    public void setRespCommon(CommonRes respCommon) {
        this.respCommon = respCommon;
    }

    /**
     * Kept as a plain string; nothing here parses or checks it.
     */
    public String getRestorePayload() {
        return restorePayload;
    }

    public void setRestorePayload(String restorePayload) {
        this.restorePayload = restorePayload;
    }
}
