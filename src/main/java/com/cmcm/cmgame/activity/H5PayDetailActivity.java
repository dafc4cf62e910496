package com.cmcm.cmgame.activity;

import android.os.Bundle;

/** Shows a game's pay page ("ext_pay_url") titled with the order ("ext_pay_title"). */
public class H5PayDetailActivity extends TransparentWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getIntent().getStringExtra("ext_pay_title"));
    }

    @Override
    protected String getTargetUrl() {
        return getIntent().getStringExtra("ext_pay_url");
    }
}
