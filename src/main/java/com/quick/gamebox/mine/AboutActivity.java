/*
 * Shows the About screen: getLayoutId names the layout, the back view finishes the activity, and
 * the version line joins the app name, " v" and AppUtils.getVersionName.
 */
package com.quick.gamebox.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.AppUtils;

/**
 * 关于：应用名和版本号。
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.about_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.about_version)).setText(
                getString(R.string.app_name) + " v" + AppUtils.getVersionName(this));
    }
}
