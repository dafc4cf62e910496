package com.quick.gamebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quick.gamebox.cms.LaunchAdManager;

/**
 * The launcher: refreshes the game switch and opens the main screen, which shows the privacy
 * consent and the splash ad itself, with the launch card over it when its gate allows.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashManager.getInstance().requestOpenGame();
        SplashManager.getInstance().startMainActivity(this);
        if (LaunchAdManager.shouldShowLaunchAd()) {
            startActivity(new Intent(this, LaunchAdActivity.class));
        }
        finish();
    }
}
