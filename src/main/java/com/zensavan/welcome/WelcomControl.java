package com.zensavan.welcome;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zensavan.RecorderLauncher;

/**
 * First run of the recorder: once the home page is laid out, the recorder modules start with the
 * floating menu open, which introduces the floating button.
 */
public class WelcomControl {
    private static final WelcomControl INSTANCE = new WelcomControl();

    public static WelcomControl getInstance() {
        return INSTANCE;
    }

    public void show(View container, final Fragment host) {
        container.post(new Runnable() {
            @Override
            public void run() {
                if (host.getActivity() != null) {
                    start(host.getActivity());
                }
            }
        });
    }

    public void start(Activity activity) {
        RecorderLauncher.launchApp(activity, true);
    }
}
