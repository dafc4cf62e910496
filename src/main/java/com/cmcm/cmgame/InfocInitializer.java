package com.cmcm.cmgame;

import android.app.Application;

import com.cmcm.cmgame.report.EventReporter;
import com.cmcm.cmgame.utils.StorageUtils;

/** Starts the report channel with this device's id. */
class InfocInitializer {
    static void init(Application application) {
        EventReporter.getInstance().send("cmgame_infoc", "xaid", StorageUtils.getXaid(application));
    }
}
