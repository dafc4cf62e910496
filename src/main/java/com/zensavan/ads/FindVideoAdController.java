/*
 * Static loader for one video-stream ad placement. Its id is resolved once and throttled by an
 * AdConfig with a daily limit of 10 and a zero-second interval. loadAd builds the request and
 * loads only when canShowAd allows. onVideoWatched records the show so later loadAd calls respect
 * the limit.
 */
package com.zensavan.ads;

import android.app.Activity;
import android.util.Log;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.zensavan.util.RecorderLog;

public class FindVideoAdController {

    /**
     * Resolved once when the class loads, so later MMKV changes take effect only after the process
     * restarts.
     */
    public static String placementId = AdIdResolver.resolveId("RECODER_VIDEO_STREAM_AD", "YOUR_VIDEO_STREAM_AD_ID");

    /**
     * With an interval of 0 s, the interval check blocks only when elapsed time is <= 0 ms, so in
     * practice the daily limit of 10 governs.
     */
    private static AdConfig adConfig = new AdConfig(placementId, 10, 0);

    private static String logTag = "FindVideoAdController";
    private static g_2 adRequest;

    public static void applyConfig(String config) {
        adConfig.applyConfig(config);
    }

    public static void loadAd(Activity activity) {
        // Rebuilt on each call before the null check, so even a call with a null activity replaces
        // the shared request.
        adRequest = new g_2.a_2().a(placementId)
                .a();
        if (activity == null) {
            RecorderLog.logError("loadAd", "activity null1");
            return;
        }
        if (adConfig.canShowAd()) {
            requestAd(activity);
        }
    }


    private static void requestAd(Activity activity) {

        // The listener only logs, and load results are not passed on to any caller.
        FunAdManager.getInstance().loadAd(activity, adRequest, new AdLoadListener() {
            @Override
            public void onAdLoaded(String key) {
                RecorderLog.logDebug(logTag, "onAdLoaded===" + key);
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "onloadError===" + error);
            }
        });

    }

    /**
     * Counts a show and stamps the time that the interval check of the next loadAd reads.
     */
    public static void onVideoWatched() {
        adConfig.recordAdShown();
        setLastShowTime(System.currentTimeMillis());
    }


    public static void setLastShowTime(long nowTime) {
        adConfig.setLastShowTime(nowTime);
    }
}
