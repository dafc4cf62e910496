/*
 * Gson model of a login response: the common response header under resp_common and the user
 * details under user_info.
 */
package com.cmcm.cmgame.bean;

import com.google.gson.annotations.SerializedName;

public class LoginInfoBean {
    /**
     * resp_common
     */
    @SerializedName(value = "resp_common")
    private CommonRes respCommon;

    /**
     * Null when the response carries no user_info, so callers must check it before use.
     */
    @SerializedName(value = "user_info")
    private UserInfoBean userInfo;

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public CommonRes getRespCommon() {
        return respCommon;
    }

    public void setRespCommon(CommonRes respCommon) {
        this.respCommon = respCommon;
    }


}
