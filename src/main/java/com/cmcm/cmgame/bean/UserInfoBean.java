/*
 * Carries the account's uid, token and restore payload, filled by Gson from the JSON keys named in
 * the annotations.
 */
package com.cmcm.cmgame.bean;

import com.google.gson.annotations.SerializedName;

public class UserInfoBean {
    /**
     * A missing uid key leaves 0, Gson's default for a long.
     */
    @SerializedName(value = "uid")
    private long uid;
    @SerializedName(value = "token")
    private String token;
    @SerializedName(value = "restore_payload")
    private String restorePayload;

    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getRestorePayload() { return restorePayload; }
    public void setRestorePayload(String restorePayload) { this.restorePayload = restorePayload; }
}
