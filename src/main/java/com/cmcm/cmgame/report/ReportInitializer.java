/*
 * Sends one cmgame_start event with the app id, the SDK version and the host application's package
 * name.
 */
package com.cmcm.cmgame.report;

import android.app.Application;

import com.cmcm.cmgame.utils.AppContext;

public class ReportInitializer {
    public static void init(Application application) {
        EventReporter.getInstance().send("cmgame_start", "app_id", AppContext.getAppId(),
                "version", AppContext.getVersion(), "package", application.getPackageName());
    }
}
