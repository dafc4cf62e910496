package com.cmcm.cmgame.activity;

import com.cmcm.cmgame.utils.AppContext;

/** The lucky-draw page of the SDK's server. */
public class LuckyDrawActivity extends TransparentWebViewActivity {
    @Override
    protected String getTargetUrl() {
        return AppContext.getBaseUrl() + "/xyx_sdk/lucky/index.html?source=" + getIntent().getIntExtra("source", 0);
    }
}
