/*
 * Wraps one ad slot with a reward callback behind static methods that every caller shares. loadAd
 * rebuilds the shared ad object from the resolved id and hands it to the ad manager only when the
 * frequency config allows loading. showAd later displays the slot by id and forwards every
 * callback to the caller. adInstance starts as null, so loadAd has to run before the public
 * requestAd is useful. setScene re-applies config for a scene, which changes what canLoad and
 * canShow return.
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
 * 新福利激励广告
 */
public class NewWealAdController {

    /**
     * Resolved once at class load from a config key with a placeholder fallback; every load, show,
     * readiness and destroy call below uses this id.
     */
    private static String newWealAdId = AdIdResolver.resolveAdId("NEW_WEAL_EXCITATION_AD", "YOUR_NEW_WEAL_EXCITATION_AD_ID");
    private static AdConfig frequencyController = new AdConfig(newWealAdId, 6, 0);
    /**
     * Replaced on each loadAd call, even when loading is then refused.
     */
    private static g_2 adInstance = null;
    private static String logTag = "NewWealAdController";

    public static void setScene(String scene) {
        frequencyController.applyConfig(scene);
    }

    public static void loadAd(final Activity activity) {
        adInstance = AdHelper.buildAd(newWealAdId);
        // When the config refuses, nothing is requested and no callback reaches anyone.
        if (frequencyController.canLoad()) {
            requestAd(activity);
        }
    }

    public static void loadAd(final Activity activity, final AdLoadListener listener) {
        adInstance = AdHelper.buildAd(newWealAdId);
        if (frequencyController.canLoad()) {
            requestAd(activity,listener);
        }
    }

    /**
     * Public, so it can be called directly; it then loads whatever adInstance currently holds and
     * only logs the outcome.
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
     * Same load, but each result is forwarded to the caller's listener after logging; listener
     * must be non-null because both callbacks dereference it.
     */
    private static void requestAd(final Activity activity, final AdLoadListener listener){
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

    /**
     * Asks only the frequency config; unlike isAdReady it does not check whether content has
     * loaded.
     */
    public static boolean canShow() {
        return frequencyController.canShow();
    }

    public static void showAd(Activity activity, FunAdView adView, final FunAdCallback callback) {
        FunAdManager.getInstance().showAd(activity, adView, newWealAdId, new FunAdCallback() {
            @Override
            public void onAdClicked(String resultCode) {
                callback.onAdClicked(resultCode);
            }

            @Override
            public void onAdShow(String resultCode) {
                Logger.logDebug(logTag, "onAdShow=====" + resultCode);

                callback.onAdShow(resultCode);
            }

            @Override
            public void onAdError(String error) {
                Logger.logDebug(logTag, "onAdError=====" + error);

                callback.onAdError(error);
            }

            @Override
            public void onAdClose(String resultCode) {
                callback.onAdClose(resultCode);

                // Runs after the caller's close handler, so that handler still sees the slot
                // before it is destroyed by id.
                FunAdManager.getInstance().destroyAd(newWealAdId);
            }

            @Override
            public void onRewardedVideo(String resultCode) {
                callback.onRewardedVideo(resultCode);
            }
        });
    }

    public static boolean isAdReady() {
        return FunAdManager.getInstance().isAdReady(newWealAdId);
    }


}
