/*
 * Gson model for a startup-params reply: the params object maps to StartupParamsBean, whose single
 * field is the startup_params string.
 */
package com.cmcm.cmgame.gamedata.response;

import com.google.gson.annotations.SerializedName;

public class GetStartupParamsRes extends BaseRes{

    @SerializedName("params")
    private StartupParamsBean data;

    public StartupParamsBean getData() {
        return data;
    }

    public void setData(StartupParamsBean data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing GetStartupParamsRes.
     */
    public class StartupParamsBean {

        @SerializedName("startup_params")
        private String startupParams;

        public String getStartupParams() {
            return startupParams;
        }

        public void setStartupParams(String startupParams) {
            this.startupParams = startupParams;
        }
    }
}
