/*
 * JavaScript bridge used by an H5 game page. It serves cached VIP data, opens the membership
 * center activity for a result, and refreshes membership and reports it to the page and the host
 * presenter. It also runs payment pages in a hidden WebView dialog. JavaScript interface calls
 * arrive off the UI thread, so each step that touches the activity or a view is posted to the main
 * thread. Each such step first checks that the activity is neither destroyed nor finishing.
 * Results go back to the game through evaluateJs, which calls the page on the UI thread.
 */
package com.cmcm.cmgame.membership;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.activity.BaseH5GameActivity;
import com.cmcm.cmgame.membership.bean.MemberInfoRes;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;

/**
 * 小游戏的会员中心页JS对象。主要用于在小游戏页打开会员中心页
 */
public class MembershipGameJsForGame extends MembershipBaseGameJs {

    private BaseH5GameActivity activity;

    public MembershipGameJsForGame(BaseH5GameActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getUserVipInfo() {
        MemberInfoRes memberInfoRes = MemberInfoManager.getCachedInfo();
        if (memberInfoRes == null) {
            // Unlike the center page bridge, the failure notice goes through evaluateJs, so it is
            // posted to the UI thread and dropped if the activity is gone.
            evaluateJs("javascript:notifyUserVipInfoFetchFailed(\"no data prepared\")");
            Log.d("MemberCenter", "forgame getUserVipInfo no data");
            return "";
        }
        MemberInfo memberInfo = MemberInfo.from(memberInfoRes);
        String memberJson = JsonUtils.toJson(memberInfo);
        Log.d("MemberCenter", "forgame getUserVipInfo " + memberJson);
        return memberJson;
    }

    @JavascriptInterface
    public void openVipCenter(final int pageId, final int source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // activity的状态检查要在主线程进行
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                Log.d("MemberCenter", "forgame openVipCenter " + pageId + " " + source);
                Intent intent = new Intent(activity, MembershipCenterActivity.class);
                // The same value 520 is used both as the request code and as the result_js_key
                // extra. pageId and source are passed through untouched.
                intent.putExtra("result_js_key", 520);
                intent.putExtra("pageId", pageId);
                intent.putExtra("source", source);
                activity.startActivityForResult(intent, 520);
            }
        });
    }

    @JavascriptInterface
    public void notifyVipInfoUpdated() {
        // Forwards the page's signal straight to markPageReady on the host activity.
        activity.markPageReady();
    }

    @Override
    HttpUtil.Callback createTokenCallback() {
        // Success tells the activity the account switched. Failure first stores the
        // should_refresh_gametoken_by_switch_account flag and then reports the failure to the
        // activity.
        return new HttpUtil.Callback() {
            @Override
            public void onSuccess(String token) {
                Log.i("mebrBind", "on refresh game token success forgame");

                activity.onAccountSwitched();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("mebrBind", "on refresh game token failed forgame");
                com.cmcm.cmgame.utils.PreferenceUtils.putBoolean("should_refresh_gametoken_by_switch_account", true);

                activity.onAccountSwitchFailed();
            }
        };
    }

    @JavascriptInterface
    public void refreshUserVipInfo() {
        Log.d("MemberCenter", "forgame refreshUserVipInfo");
        // Fetches with the default single retry; nothing is sent to the page if both attempts
        // fail.
        MemberInfoManager.fetchMemberInfo(new MemberCallbackAdapter() {
            @Override
            public void onMemberStatus(boolean vip, boolean first, int level, long deadline) {
                Log.d("MemberCenter", "forgame refreshUserVipInfo success");
                evaluateJs("javascript:notifyUserVipInfoUpdated()");
                // Only a VIP result is pushed to the host presenter, and only when a presenter is
                // registered and the cache holds data. The cache read here returns the response
                // that triggered this callback, because the manager stores it before calling back.
                if (vip) {
                    MembershipPresenter presenter = AppContext.getMembershipPresenter();
                    if (presenter != null) {
                        MemberInfoRes memberInfoRes = MemberInfoManager.getCachedInfo();
                        if (memberInfoRes != null) {
                            MembershipPresenter.UserInfo userInfo = new MembershipPresenter.UserInfo(
                                    Long.toString(AccountManager.getInstance().getUserId()));
                            presenter.updateVipInfo(userInfo,
                                    new MembershipPresenter.VipInfo(true, deadline, memberInfoRes.getAdditionCardType()));
                        }
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void goToPay(final String url) {
        // An empty URL is ignored, so no dialog is created.
        if (TextUtils.isEmpty(url)) {
            Log.i("MemberCenter", "[goToPay]forgame url invalid");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadPayUrl(url);
            }
        });
    }

    private void loadPayUrl(String url) {
        // activity状态需要在主线程检测
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // The payment page runs inside a dialog holding a hidden WebView. The dialog is shown
        // before the URL loads and is closed by onPayFinished.
        final Dialog dialog = new Dialog(activity, R.style.cmgamesdk_dialog);
        dialog.setContentView(R.layout.cmgame_sdk_hidden_webview);
        final WebView webView = (WebView) dialog.findViewById(R.id.web_view);
        webView.setWebViewClient(new PayWebViewClient(activity) {
            @Override
            protected void onPayFinished() {
                // 当弹出微信之类的其他app时，把隐藏页面关闭
                // activity状态需要在主线程检测
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                // The isShowing check makes repeat calls harmless. A page finish, several errors
                // and an external app launch may each call this, but the dialog is dismissed and
                // the WebView destroyed only once.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    webView.destroy();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("MemberCenter", "gpay pagefinished " + url);
                // A finished page closes the dialog after 500 ms; each error path waits 2000 ms
                // instead.
                dismissDelayed(500);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.i("MemberCenter", "gpay error " + error.getErrorCode() + " : " + error.getDescription());
                dismissDelayed(2000);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.i("MemberCenter", "gpay http error " + request.getUrl() + " : " + errorResponse.getReasonPhrase());
                dismissDelayed(2000);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i("MemberCenter", "gpay ssl error " + error);
                dismissDelayed(2000);
            }

            private void dismissDelayed(int delayMills) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onPayFinished();
                    }
                }, delayMills);
            }
        });
        dialog.show();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // setSafeBrowsingEnabled exists only from API level 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        webView.loadUrl(url);
    }

    public static void notifyActivated(BaseH5GameActivity activity) {
        Log.i("MemberCenter", "gpay notify activated");
        // The guard makes the call a no-op when the page defines no notifyPageActivated function.
        activity.callJs("javascript:window['notifyPageActivated'] && window['notifyPageActivated']()");
    }

    @JavascriptInterface
    public String getGameId() {
        return activity.getGameId();
    }

    @Override
    void evaluateJs(final String jsStr) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread right before calling into the page, since the activity
                // may have closed after the call was queued.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                activity.callJs(jsStr);
            }
        });
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
