/*
 * Hosts a web page under a title bar with a back button: initViews finds the views, turns on
 * JavaScript and DOM storage and keeps navigation inside the WebView, then onCreate loads the
 * address from getTargetUrl. Subclasses change the address by overriding getTargetUrl and add
 * JavaScript bridges in initJavascriptInterface, which runs after the settings are applied and
 * before any page loads.
 */
package com.cmcm.cmgame.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cmcm.cmgame.R;

/**
 * A web page of the SDK with a title bar: loads the "key_target_url" extra with the page's JS
 * bridges added.
 */
public abstract class TransparentWebViewActivity extends BaseActivity {
    public WebView webView;
    public TextView titleView;
    public View actionBarView;

    @Override
    public int getLayoutId() {
        return R.layout.cmgame_sdk_activity_web;
    }

    @Override
    public void initViews() {
        webView = findViewById(R.id.cmgame_sdk_web_view);
        titleView = findViewById(R.id.cmgame_sdk_title_tv);
        actionBarView = findViewById(R.id.cmgame_sdk_action_bar);
        // The back button goes through onBackPressed, so it steps back in the page history before
        // it closes the page.
        findViewById(R.id.cmgame_sdk_back_btn).setOnClickListener(v -> onBackPressed());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        initJavascriptInterface();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // webView must already be set when super.onCreate returns; a null address skips loading
        // and leaves the page blank.
        String url = getTargetUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    protected String getTargetUrl() {
        return getIntent().getStringExtra("key_target_url");
    }

    protected void initJavascriptInterface() {
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
