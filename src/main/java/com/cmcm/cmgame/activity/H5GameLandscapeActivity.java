/*
 * Game screen locked to landscape, turned either way by the sensor.
 */
package com.cmcm.cmgame.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/** The game screen for landscape games. */
public class H5GameLandscapeActivity extends H5GameActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate sets up the screen, so that setup already runs under the
        // landscape request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
