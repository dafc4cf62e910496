package com.quick.gamebox;

import android.app.Activity;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Destroys the activities a test opened once it ends, so that none outlives it (EventBus, receivers, workers). */
public class OpenedActivities extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        opened.add(controller);
        return controller;
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }
}
