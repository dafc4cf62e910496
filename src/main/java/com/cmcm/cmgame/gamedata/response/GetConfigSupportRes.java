/*
 * Gson model for a config-support reply: next to the BaseRes envelope it carries a support value
 * and an H5 payment URL, both as raw strings.
 */
package com.cmcm.cmgame.gamedata.response;

import com.google.gson.annotations.SerializedName;

public class GetConfigSupportRes extends BaseRes{

    @SerializedName("support")
    private String support;
    @SerializedName("h5pay_url")
    private String h5PayUrl;

    public void setSupport(String support) {
        this.support = support;
    }

    public String getSupport() {
        return support;
    }

    public void setH5PayUrl(String h5payUrl) {
        h5PayUrl = h5payUrl;
    }

    public String getH5PayUrl() {
        return h5PayUrl;
    }
}
