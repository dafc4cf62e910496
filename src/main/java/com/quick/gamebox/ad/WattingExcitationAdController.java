/*
 * Manages the rewarded ad offered while a user waits in a queue. loadAd rebuilds the shared ad
 * object and requests it only when the frequency config allows. showAd gates again on canShow and
 * forwards every callback to the caller. It also records each actual impression in the config and
 * destroys the slot on close. getCount exposes a value read from the same config, so a scene
 * applied through setScene affects loading, showing and that count.
 */
package com.quick.gamebox.ad;

import android.app.Activity;
import android.util.Log;

import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.utils.AdHelper;
import com.quick.gamebox.utils.Logger;

/**
 * 排队等待中激励广告
 */
public class WattingExcitationAdController {

    private static String queueAdId = AdIdResolver.resolveAdId("QUEUE_PAGE_EXCITATION_AD", "YOUR_QUEUE_PAGE_EXCITATION_AD_ID");
    private static AdConfig frequencyController = new AdConfig(queueAdId, 6, 0);
    /**
     * Null until the first loadAd; replaced on every loadAd even when the config refuses the load.
     */
    private static g_2 adInstance = null;
    private static String logTag = "WattingExcitationAdController";

    public static void setScene(String scene) {
        frequencyController.applyConfig(scene);
    }

    public static void loadAd(final Activity activity) {
        adInstance = AdHelper.buildAd(queueAdId);
        // A refused load is silent, and nothing is requested.
        if (frequencyController.canLoad()) {
            requestAd(activity);
        }
    }

    public static void loadAd(final Activity activity, AdLoadListener listener) {
        adInstance = AdHelper.buildAd(queueAdId);
        if (frequencyController.canLoad()) {
            requestAd(activity, listener);
        }
    }

    /**
     * Public variant that only logs the result; it uses whatever adInstance currently holds.
     */
    public static void requestAd(final Activity activity) {
        FunAdManager.getInstance().loadAd(activity, adInstance, new AdLoadListener() {
            @Override
            public void onAdLoaded(String resultCode) {
                Logger.logDebug(logTag, "onAdLoaded===" + resultCode);
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "onloadError===" + error);
            }
        });
    }

    /**
     * Forwards both outcomes to the caller after logging; listener must be non-null.
     */
    private static void requestAd(final Activity activity, final AdLoadListener listener) {
        FunAdManager.getInstance().loadAd(activity, adInstance, new AdLoadListener() {
            @Override
            public void onAdLoaded(String resultCode) {
                Logger.logDebug(logTag, "onAdLoaded===" + resultCode);
                listener.onAdLoaded(resultCode);
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "onloadError===" + error);
                listener.onError(error);
            }
        });
    }


    public static boolean canShow() {
        return frequencyController.canShow();
    }


    public static void showAd(Activity activity, FunAdView adView, final FunAdCallback callback) {
        // Returns without calling any callback when the config refuses, so the caller cannot tell
        // this case from a show that never started.
        if (!frequencyController.canShow()) return;
        FunAdManager.getInstance().showAd(activity, adView, queueAdId, new FunAdCallback() {
            @Override
            public void onAdClicked(String resultCode) {
                callback.onAdClicked(resultCode);
            }

            @Override
            public void onAdShow(String resultCode) {
                Logger.logDebug(logTag, "onAdShow=====" + resultCode);
                callback.onAdShow(resultCode);

                // Counted after the caller's handler and only on an actual show, so the next
                // canShow sees the new total.
                frequencyController.recordShow();
            }

            @Override
            public void onAdError(String error) {
                Logger.logDebug(logTag, "onAdError=====" + error);

                callback.onAdError(error);
            }

            @Override
            public void onAdClose(String resultCode) {
                callback.onAdClose(resultCode);

                // The slot is destroyed by id once the caller has handled the close.
                FunAdManager.getInstance().destroyAd(queueAdId);
            }

            @Override
            public void onRewardedVideo(String resultCode) {
                callback.onRewardedVideo(resultCode);
            }
        });
    }

    public static int getCount() {

        // Returns the config's excitation-times value as is; no arithmetic is done here.
        return frequencyController.getExcitationTimes();
    }

}
