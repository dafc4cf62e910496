/*
 * WebView client that intercepts weixin pay links. It checks that the target app is installed and
 * that a user is signed in, then hands the link to the system as a view intent. All other URLs
 * load normally in the WebView. Subclasses learn through onPayFinished that the external app was
 * launched.
 */
package com.cmcm.cmgame.membership;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.utils.AppContext;

/**
 * 基础逻辑是在跳转到微信支付的时候拉起微信，其他则不处理。
 */
public class PayWebViewClient extends WebViewClient {
    private Activity activity;

    PayWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handlePayUrl(request.getUrl(), request.getUrl().toString());
    }

    /**
     * Older platform versions call the String overload. Both overloads share handlePayUrl, and
     * this path passes a null Uri, so the link is parsed from the string.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handlePayUrl(null, url);
    }

    private boolean handlePayUrl(Uri uri, String url) {
        if (url.startsWith("weixin://wap/pay?")) {
            Log.i("MemberCenter", "on weixin pay");
            // 检查微信是否安装
            try {
                // getPackageInfo throws when the package is absent, so reaching the next line
                // means the app is installed.
                PackageInfo info = AppContext.getContext().getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_META_DATA);
                final String weixinPackageName = info.packageName;
                Log.i("MemberCenter", "on weixin pay check install " + weixinPackageName);
            } catch (Exception e) {
                showToast(R.string.cmgame_sdk_membership_failed_no_wx_install);
                Log.i("MemberCenter", "on weixin pay no install");
                return true;
            }
            // 页面已经销毁或者未启动则不处理
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return true;
            }
            long uid = AppContext.getUid();
            if (uid > 0) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri == null ? Uri.parse(url) : uri);
                activity.startActivity(intent);
                Log.i("MemberCenter", "on weixin pay start");
                onPayFinished();
            } else {
                showToast(R.string.cmgame_sdk_membership_failed_no_login);
                Log.i("MemberCenter", "on weixin pay no login uid=" + uid);
            }
            // Every pay link returns true, so the WebView never loads the scheme itself, whether
            // or not the launch happened.
            return true;
        }
        return false;
    }

    private void showToast(final int messageRes) {
        // Posted to the main looper so toasts can be shown from any thread, and skipped when the
        // activity is gone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void onPayFinished() {
    }
}
