package com.cmcm.cmgame.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.utils.AppContext;

/**
 * The account's phone login page (served by the SDK's server); leaving it tells the game pages
 * that the login info may have changed.
 */
public class PhoneLoginActivity extends TransparentWebViewActivity {
    public static void start(Activity activity, int source) {
        Intent intent = new Intent(activity, PhoneLoginActivity.class);
        intent.putExtra("source", source);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.cmgame_sdk_more_login);
    }

    @Override
    protected String getTargetUrl() {
        return AppContext.getBaseUrl() + "/xyx_sdk/login/index.html?uid=" + AppContext.getUid();
    }

    @Override
    public void finish() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_login_info_update"));
        super.finish();
    }
}
