/*
 * Requests this app's startup params on each init call and stores them under key_startup_params.
 * getStartupParams reads that stored value, so it returns the result of the last successful fetch.
 */
package com.cmcm.cmgame.startup;

import com.cmcm.cmgame.gamedata.response.GetStartupParamsRes;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;
import com.cmcm.cmgame.utils.PreferenceUtils;

/**
 * Fetches the startup params of this app id and keeps them in the SDK preferences.
 */
public class SdkInitializer {
    public static void init() {
        // With no base URL nothing is requested and the stored value stays as it was.
        if (AppContext.getBaseUrl() == null) {
            return;
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/config/startup/params", HttpUtil.buildRequestJson(),
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String content) {
                        GetStartupParamsRes res = JsonUtils.fromJson(GetStartupParamsRes.class, content);
                        // Only a successful reply that has data overwrites the stored value.
                        // Failures and bad replies keep the previous one.
                        if (res != null && res.getRespCommon() != null && res.isSuccessful() && res.getData() != null) {
                            PreferenceUtils.putString("key_startup_params", res.getData().getStartupParams());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
    }

    public static String getStartupParams() {
        // Returns an empty string until a fetch has succeeded.
        return PreferenceUtils.getString("key_startup_params", "");
    }
}
