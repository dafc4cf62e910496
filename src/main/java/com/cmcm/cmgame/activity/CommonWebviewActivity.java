/*
 * Web page activity built on TransparentWebViewActivity that reads its top-bar visibility and
 * title from intent extras and exposes a CommonGameJS bridge to the page. From the bridge, the
 * page can open the lucky-draw page or close this activity.
 */
package com.cmcm.cmgame.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.cmcm.cmgame.membership.BaseGameJs;

public class CommonWebviewActivity extends TransparentWebViewActivity {

    /**
     * Only the url and the source are put in the intent, so the top bar stays visible
     * (key_action_bar defaults to true) and the title is null unless the caller adds those extras.
     */
    public static void start(Context context, String targetUrl, int source) {
        Intent intent = new Intent(context, CommonWebviewActivity.class);
        intent.putExtra("key_target_url", targetUrl);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showTopBar = getIntent().getBooleanExtra("key_action_bar", true);
        actionBarView.setVisibility(showTopBar ? View.VISIBLE : View.GONE);

        String title = getIntent().getStringExtra("key_title");
        titleView.setText(title);

        // The Handler is created on the main thread here; bridge calls arrive on a WebView
        // background thread and post the activity launch back through it.
        handler = new Handler();
    }

    @Override
    protected void initJavascriptInterface() {
        webView.addJavascriptInterface(new CommonGameJs(), "CommonGameJS");
    }

    private class CommonGameJs extends BaseGameJs {

        @JavascriptInterface
        public void openLuckyPage(final int source) {
            CommonWebviewActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(CommonWebviewActivity.this, LuckyDrawActivity.class);
                    intent.putExtra("source", source);
                    CommonWebviewActivity.this.startActivity(intent);
                    // Passing 0 for both animations switches off the transition animation for the
                    // lucky-draw page.
                    CommonWebviewActivity.this.overridePendingTransition(0, 0);
                }
            });
        }

        @JavascriptInterface
        public void openGameList() {
            CommonWebviewActivity.this.finish();
        }

        @Override
        public Activity getActivity() {
            return CommonWebviewActivity.this;
        }
    }
}
