/*
 * Shows the help screen: a back button that closes it and a WebView loading the bundled FAQ page
 * from the app's assets.
 */
package com.quick.gamebox.mine;

import android.os.Bundle;
import android.webkit.WebView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;

/**
 * 帮助：常见问题页（assets/faq.trans.html）。
 */
public class MineHelpActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_help;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.help_back).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.help_web);
        webView.loadUrl("file:///android_asset/faq.trans.html");
    }
}
