/*
 * Creates the plain system WebView and wraps it as an IGameWebView for the game screen. initView
 * should run before the first loadUrl. It enables JavaScript and DOM storage, lets media play
 * without a tap, adds the two JS bridges, and forwards page start and finish to the activity. Each
 * resource request first asks PreloadManager for a locally held response; null lets the WebView
 * fetch from the network. The remaining methods forward to the matching WebView calls.
 */
package com.cmcm.cmgame.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cmcm.cmgame.activity.BaseH5GameActivity;
import com.cmcm.cmgame.activity.GameJs;
import com.cmcm.cmgame.membership.MembershipGameJsForGame;

/**
 * Builds the game WebView: the system WebView (no X5), with the first packet served locally and
 * the game's JS bridges added.
 */
public class WebViewFactory {

    public static View createWebView(Context context) {
        return new WebView(context);
    }

    public static IGameWebView toGameWebView(View view) {
        // This is a cast, so the view must be an android.webkit.WebView, such as one from
        // createWebView; anything else throws ClassCastException.
        return new SystemGameWebView((WebView) view);
    }

    static class SystemGameWebView implements IGameWebView {
        private final WebView webView;

        SystemGameWebView(WebView webView) {
            this.webView = webView;
        }

        @Override
        public boolean isX5() {
            return false;
        }

        @Override
        public void initView(final BaseH5GameActivity activity) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Lets game audio start without a user gesture.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Pages reach the bridges as window.GameJs and window.MembershipGameJs.
            webView.addJavascriptInterface(new GameJs(activity), "GameJs");
            webView.addJavascriptInterface(new MembershipGameJsForGame(activity), "MembershipGameJs");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    activity.onPageStarted(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    activity.onPageFinished(url);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Runs on a WebView background thread, not the UI thread, so it relies on
                    // PreloadManager's methods being synchronized.
                    return PreloadManager.getInstance().interceptRequest(request.getUrl().toString());
                }
            });
        }

        @Override
        public View getWebView() {
            return webView;
        }

        @Override
        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        @Override
        public void reload() {
            webView.reload();
        }

        @Override
        public void setVisibility(int visibility) {
            webView.setVisibility(visibility);
        }

        @Override
        public void androidCallJs(String js) {
            // Runs the script in the page without waiting for a result.
            webView.evaluateJavascript(js, null);
        }

        @Override
        public void lowOnPause() {
            // pauseTimers pauses JavaScript timers and layout for every WebView in the process,
            // not just this one.
            webView.pauseTimers();
        }

        @Override
        public void lowOnResume() {
            webView.resumeTimers();
        }

        @Override
        public void pauseWebView() {
            // onPause affects only this view and does not pause JavaScript; lowOnPause is the call
            // that stops the timers.
            webView.onPause();
        }

        @Override
        public void resumeWebview() {
            webView.onResume();
        }

        @Override
        public void destroyWebView() {
            webView.destroy();
        }
    }
}
