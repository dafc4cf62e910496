/*
 * Holds ad settings that Gson parses from the ad_config key, plus a boolean that stays false until
 * setFromRemote is called.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class CmGameAdConfig {

    private boolean isFromRemote = false;

    /**
     * Null until parsed or set. Each of the four map levels is keyed by string, and the leaves are
     * untyped Gson values.
     */
    @SerializedName("ad_config")
    private Map<String, Map<String, Map<String, Map<String, Object>>>> adConfig = null;

    public boolean isFromRemote() {
        return isFromRemote;
    }

    public void setFromRemote(boolean fromRemote) {
        isFromRemote = fromRemote;
    }

    public Map<String, Map<String, Map<String, Map<String, Object>>>> getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(Map<String, Map<String, Map<String, Map<String, Object>>>> adConfig) {
        this.adConfig = adConfig;
    }
}
