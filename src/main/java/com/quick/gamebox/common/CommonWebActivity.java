/*
 * Shows one web page in a WebView, with an optional title bar. start() puts the URL and title into
 * the intent extras "urlStr" and "title", and onCreate reads them back under the same keys.
 * onCreate then configures the WebView and loads the URL. Only when a title is present does it
 * show the title bar, whose back button finishes the activity. onDestroy releases the WebView,
 * which the activity owns for its whole life.
 */
package com.quick.gamebox.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.StatusBarUtils;

public class CommonWebActivity extends BaseActivity {

    private WebView   webView;

    private String    url                 = "";
    private String    title               = "";


    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, true, R.color.commmon_E8E9EB);
        // Either extra can be null when the activity is started without start(). A null URL is
        // caught by the empty check before loading, and a null title just leaves the title bar
        // hidden.
        url = getIntent().getStringExtra("urlStr");
        title = getIntent().getStringExtra("title");
        webView = findViewById(R.id.wv_main);

        // These three names are removed before any page loads, so page script cannot call objects
        // registered under them.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        // 设置缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        // 是否允许弹窗
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持缩放
        settings.setSupportZoom(true);
        //不保存密码
        settings.setSavePassword(false);

        // Both overrides only call super. Having a WebViewClient set at all makes link navigation
        // stay inside this WebView instead of going to an external browser.
        webView.setWebViewClient(new android.webkit.WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        // 添加js反馈监听
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // This early return also skips the title-bar setup below. An empty URL therefore gives a
        // blank page with no title bar, even when a title was passed.
        if (TextUtils.isEmpty(url)) return;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        View titleInclude = findViewById(R.id.title_include);
        // The title bar becomes visible only for a non-empty title. Otherwise it keeps whatever
        // visibility the layout gives it.
        if(!TextUtils.isEmpty(title)) {
            titleInclude.setVisibility(View.VISIBLE);
            View img_back = findViewById(R.id.img_back);
            TextView title_tv = findViewById(R.id.title_tv);
            img_back.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                    finish();
                }
            });
            title_tv.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check and reset let this run safely if the view was never found. The WebView is
        // destroyed before super.onDestroy() tears down the activity.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * The extra keys here must match those read in onCreate, or the page opens blank.
     */
    public static void start(Activity activity, String url,String title) {
        Intent intent = new Intent(activity, CommonWebActivity.class);
        intent.putExtra("urlStr", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
