/*
 * Startup params URL, built once from the base URL at class initialization.
 */
package com.cmcm.cmgame.gamedata;

import com.cmcm.cmgame.utils.AppContext;

public class ParamsPath {

    public static final String startupParamsPath = AppContext.getBaseUrl() + "/xyx_sdk/config/startup/params";
}
