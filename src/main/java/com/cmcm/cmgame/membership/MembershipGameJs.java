/*
 * JavaScript bridge for the membership center page. The page reads cached VIP data, asks for a
 * refresh or closes the center, and each request is forwarded to the owning
 * MembershipCenterActivity. Calls that touch the activity's UI are posted to its WebView, so they
 * run on the UI thread rather than the bridge thread.
 */
package com.cmcm.cmgame.membership;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.cmcm.cmgame.membership.bean.MemberInfoRes;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;

public class MembershipGameJs extends MembershipBaseGameJs {

    private MembershipCenterActivity activity;

    public MembershipGameJs(MembershipCenterActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getUserVipInfo() {
        // The activity is told of the request before the cache is checked, even when no data is
        // there.
        activity.onVipInfoRequested();
        MemberInfoRes memberInfoRes = MemberInfoManager.getCachedInfo();
        if (memberInfoRes == null) {
            // With no cached data, the page gets a failure notice through
            // notifyUserVipInfoFetchFailed and an empty string as the return value.
            activity.loadJs("javascript:notifyUserVipInfoFetchFailed(\"no data prepared\")", false);
            Log.d("MemberCenter", "getUserVipInfo no data");
            return "";
        }
        MemberInfo memberInfo = MemberInfo.from(memberInfoRes);
        String memberJson = JsonUtils.toJson(memberInfo);
        Log.d("MemberCenter", "getUserVipInfo " + memberJson);
        return memberJson;
    }

    @JavascriptInterface
    public void closeVipCenter() {
        Log.d("MemberCenter", "closeVipCenter");
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void notifyVipInfoUpdated() {
        // 空实现，这个回调只存在于跟小游戏交互的JS中
    }

    @Override
    HttpUtil.Callback createTokenCallback() {
        return new HttpUtil.Callback() {
            @Override
            public void onSuccess(String token) {
                Log.i("mebrBind", "on refresh game token success");
                com.cmcm.cmgame.utils.PreferenceUtils.putBoolean("key_is_switch_account", true);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("mebrBind", "on refresh game token failed");
                com.cmcm.cmgame.utils.PreferenceUtils.putBoolean("should_refresh_gametoken_by_switch_account", true);
            }
        };
    }

    @JavascriptInterface
    public void refreshUserVipInfo() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.refreshVipInfo();
            }
        });
    }

    @Override
    void evaluateJs(String jsStr) {
        activity.loadJs(jsStr, false);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
