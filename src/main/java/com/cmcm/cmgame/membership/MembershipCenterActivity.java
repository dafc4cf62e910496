/*
 * Shows the VIP center page in a transparent web view activity and registers the MembershipGameJs
 * bridge under that name. The page URL carries the pageId and source extras. refreshVipInfo
 * fetches member status, stores it in AppContext and then calls the page's
 * notifyUserVipInfoUpdated.
 */
package com.cmcm.cmgame.membership;

import android.os.Bundle;
import android.util.Log;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.activity.TransparentWebViewActivity;
import com.cmcm.cmgame.utils.AppContext;

/**
 * The VIP center page (served by the SDK's server) with its bridge "MembershipGameJs".
 */
public class MembershipCenterActivity extends TransparentWebViewActivity {
    /**
     * Set by onVipInfoRequested and read by isVipInfoRequested; this class never resets it.
     */
    private boolean vipInfoRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.cmgame_sdk_vip_center);
    }

    @Override
    protected String getTargetUrl() {
        // Both extras default to 0, so extras pageId 2 with no source give the query
        // "?pageId=2&source=0".
        return AppContext.serviceUrl("https://service.example/vip/center/index.html")
                + "?pageId=" + getIntent().getIntExtra("pageId", 0) + "&source=" + getIntent().getIntExtra("source", 0);
    }

    @Override
    protected void initJavascriptInterface() {
        webView.addJavascriptInterface(new MembershipGameJs(this), "MembershipGameJs");
    }

    void onVipInfoRequested() {
        vipInfoRequested = true;
    }

    boolean isVipInfoRequested() {
        return vipInfoRequested;
    }

    void loadJs(final String js, boolean unused) {
        // Posting runs evaluateJavascript on the WebView's own thread; the boolean parameter is
        // ignored.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    void refreshVipInfo() {
        MemberInfoManager.fetchMemberInfo(new MemberCallbackAdapter() {
            @Override
            public void onMemberStatus(boolean vip, boolean first, int level, long deadline) {
                // The status is stored before the page is notified, so the page reads the new
                // values when it reacts.
                AppContext.updateMemberStatus(vip, first, level, deadline);
                loadJs("javascript:notifyUserVipInfoUpdated()", false);
            }
        });
        Log.d("MemberCenter", "refreshVipInfo");
    }
}
