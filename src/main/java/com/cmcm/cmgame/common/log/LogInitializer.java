/*
 * Writes one info line under the gamesdk_start tag saying whether AppContext reports test mode.
 */
package com.cmcm.cmgame.common.log;

import android.util.Log;

import com.cmcm.cmgame.utils.AppContext;

public class LogInitializer {
    public static void init() {
        Log.i("gamesdk_start", "log ready, test mode: " + AppContext.isTestMode());
    }
}
