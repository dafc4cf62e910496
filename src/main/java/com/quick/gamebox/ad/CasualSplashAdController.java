/*
 * Static wrapper for one splash slot. The slot id is resolved once at class load, and an AdConfig
 * for it gates loading and showing. preload or preloadWithListener must come first, since they
 * build the adRequest that the load methods pass to FunAdManager; showing uses the slot id itself.
 * Load and show events are logged and, where the caller supplies a listener or callback, forwarded
 * unchanged.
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

public class CasualSplashAdController {
    private static String slotId = AdIdResolver.resolveAdId("CASUAL_SPLASH_STATIC_SID", "YOUR_CASUAL_SPLASH_AD_SLOT_ID");
    private static AdConfig config = new AdConfig(slotId, 2, 0);
    /**
     * Stays null until a preload call; loadAd called on its own passes whatever is stored here.
     */
    private static g_2 adRequest = null;
    private static String tag = "CasualSplashAdController";

    public static void updateConfig(String jsonString){
        config.applyConfig(jsonString);
    }

    /**
     * The request is rebuilt on every call, even when canLoad refuses and nothing loads.
     */
    public static void preload(Activity activity) {
        adRequest = AdHelper.buildAd(slotId);
        if (config.canLoad()) {

            loadAd(activity);
        }
    }

    /**
     * When canLoad refuses, the listener receives neither onAdLoaded nor onError.
     */
    public static void preloadWithListener(Activity activity, AdLoadListener listener) {
        adRequest = AdHelper.buildAd(slotId);
        if (config.canLoad()) {
            loadAdWithListener(activity, listener);
        }
    }

    public static void loadAd(Activity activity) {


        FunAdManager.getInstance().loadAd(activity, adRequest, new AdLoadListener() {
            @Override
            public void onAdLoaded(String id) {
                Logger.logDebug(tag, "onAdLoaded===" + id);
            }

            @Override
            public void onError(String id) {
                Log.d(tag, "onloadError===" + id);
            }
        });
    }

    private static void loadAdWithListener(Activity activity, AdLoadListener listener) {
        FunAdManager.getInstance().loadAd(activity, adRequest, new AdLoadListener() {
            @Override
            public void onAdLoaded(String id) {
                Logger.logDebug(tag, "onAdLoaded===" + id);
                listener.onAdLoaded(id);
            }

            @Override
            public void onError(String id) {
                Log.d(tag, "onloadError===" + id);
                listener.onError(id);
            }
        });
    }

    /**
     * Uses the rule where only a show count of exactly 3 brings in the interval check; any other
     * count passes once the earlier gates do.
     */
    public static boolean canShow() {
        return config.canShowAfterVideoRule();
    }

    public static void show(Activity activity, FunAdView splashAdContainer, FunAdCallback callback) {
        FunAdManager.getInstance().showAd(activity, splashAdContainer, slotId, new FunAdCallback() {

            @Override
            public void onAdClicked(String variableId) {
                callback.onAdClicked(variableId);
            }

            @Override
            public void onAdShow(String id) {
                Logger.logDebug(tag, "onAdShow=====" + id);
                callback.onAdShow(id);
            }

            @Override
            public void onAdError(String id) {
                Logger.logDebug(tag, "onAdError=====" + id);
                callback.onAdError(id);
            }

            // The caller hears about the close before the slot's ad is destroyed.
            @Override
            public void onAdClose(String id) {
                callback.onAdClose(id);
                FunAdManager.getInstance().destroyAd(slotId);
            }

            @Override
            public void onRewardedVideo(String variableId) {
                callback.onRewardedVideo(variableId);
            }
        });
    }

    /**
     * Readiness is looked up by the slot id, not by adRequest.
     */
    public static boolean isAdReady(){
        return FunAdManager.getInstance().isAdReady(slotId);
    }
}
