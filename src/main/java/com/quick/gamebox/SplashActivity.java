package com.quick.gamebox;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: refreshes the game switch and opens the main screen, which shows the privacy
 * consent and the splash ad itself.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashManager.getInstance().requestOpenGame();
        SplashManager.getInstance().startMainActivity(this);
        finish();
    }
}
