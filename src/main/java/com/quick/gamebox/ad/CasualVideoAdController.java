/*
 * Static wrapper for one full-video slot, resolved once at class load with
 * FunDelegate.fullVideoAdUnitId as the fallback id. An AdConfig for that slot gates loading and
 * showing. preload builds adRequest and loads only when canLoad allows, and show forwards every
 * event to the caller's callback. canShow needs the slot's show counter to be exactly 3, and
 * callers drive that counter through incrementShowTimes and resetShowTimes.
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

public class CasualVideoAdController {
    private static String slotId = AdIdResolver.resolveAdId("CASUAL_FUll_VIDEO_SID", FunDelegate.fullVideoAdUnitId);
    private static AdConfig config = new AdConfig(slotId, 2, 0);
    /**
     * Null until preload or preloadWithListener builds it; loadAd reads it directly.
     */
    private static g_2 adRequest = null;
    private static String tag = "CasualVideoAdController";

    public static void updateConfig(String jsonString){
        config.applyConfig(jsonString);
    }

    public static void preload(Activity activity) {
        adRequest = AdHelper.buildAd(slotId);
        if (config.canLoad()) {

            loadAd(activity);
        }
    }

    /**
     * If canLoad refuses, the listener gets no callback at all.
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
     * Example: starting from 0, after three incrementShowTimes calls this can return true once the
     * interval has passed; a fourth call makes it false until resetShowTimes runs.
     */
    public static boolean canShow() {
        return config.canShowVideoAd();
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

            // Forwards the close first, then destroys the slot's ad.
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

    public static boolean isAdReady(){
        return FunAdManager.getInstance().isAdReady(slotId);
    }

    /**
     * Adds one without the day rollover that AdConfig.recordShow applies.
     */
    public static void incrementShowTimes() {
        config.incrementShowTimes();
    }

    public static void resetShowTimes() {
        config.resetShowTimes();
    }

    /**
     * Reads the same counter that canShow compares with 3.
     */
    public static int getShowTimes() {
        return config.getShowTimes();
    }

}
