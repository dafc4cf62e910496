/*
 * Static controller for the ad shown when a permission is missing, throttled by an AdConfig with a
 * daily limit of 6 and a zero-second interval. loadAd builds the shared static adRequest, gates
 * loading with canShowAd and forwards the outcome to the caller's listener. showAd is gated by
 * canShowGameAd and reuses that request, so loadAd must run first. Each actual show is counted
 * through onAdShow, and the ad is destroyed on close.
 */
package com.zensavan.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.RecorderLog;

/**
 * 无权限
 */
public class NoPermissionAdController {

    /**
     * Resolved once at class load, as in the other ad controllers.
     */
    public static String placementId = AdIdResolver.resolveId("NO_PERMISSION_AD", "YOUR_NO_PERMISSION_AD_ID");

    private static AdConfig adConfig = new AdConfig(placementId, 6, 0);

    private static String logTag = "NoPermissionAdController";
    private static g_2 adRequest;

    public static void applyConfig(String config) {
        adConfig.applyConfig(config);
    }

    public static void loadAd(Context context, AdLoadListener listener) {
        // The builder gets pxToDp of the screen width minus 100 px and minus 200 px; on a 1080
        // px-wide screen those are 980 px and 880 px converted to dp.
        adRequest = new g_2.a_2().a(placementId)
                .a(DisplayUtils.pxToDp(context, DisplayUtils.getScreenWidth() - 100))
                .b(DisplayUtils.pxToDp(context, DisplayUtils.getScreenWidth() - 200))
                .a();
        if (adConfig.canShowAd()) {
            requestAd(context, listener);

        } else {
            // listener must be non-null. When throttled it receives onError with the literal
            // "false", and no load is attempted.
            listener.onError("false");
        }
    }


    private static void requestAd(Context context, AdLoadListener listener) {
        // A null context returns silently, so the caller's listener gets neither callback.
        if (context == null) {
            return;
        }
        FunAdManager.getInstance().loadAd(context, adRequest, new AdLoadListener() {
            @Override
            public void onAdLoaded(String key) {
                RecorderLog.logDebug(logTag, "onAdLoaded===" + key);
                listener.onAdLoaded(key);

            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "onloadError===" + error);
                listener.onError(error);

            }
        });

    }


    public static void showAd(Activity activity, FunAdView container) {
        // Gated by canShowGameAd, not canShowAd. adRequest must already be built by loadAd.
        if (!adConfig.canShowGameAd()) {
            return;
        }
        // A null activity falls back to the container's context, and container must then be
        // non-null. If that context is not an Activity, nothing is shown.
        if (activity == null) {
            Context context = container.getContext();
            if (!(context instanceof Activity)) {
                return;
            } else {
                activity = (Activity) context;
            }
        }

        FunAdManager.getInstance().showAd(activity, container, adRequest.a(), new FunAdCallback() {

            @Override
            public void onAdClicked(String s) {
            }

            @Override
            public void onRewardedVideo(String s) {

            }

            @Override
            public void onAdShow(String key) {
                RecorderLog.logDebug(logTag, "onAdShow=====" + key);
                // Counting on onAdShow rather than on load means only ads that actually appear use
                // up the daily limit of 6.
                adConfig.recordAdShown();
                adConfig.setLastShowTime(System.currentTimeMillis());
            }

            @Override
            public void onAdError(String message) {
                RecorderLog.logDebug(logTag, "onAdError=====" + message);

            }

            @Override
            public void onAdClose(String key) {
                // Passes the same key given to showAd, read from the static adRequest when the ad
                // closes.
                FunAdManager.getInstance().destroyAd(adRequest.a());
            }
        });
    }


}
