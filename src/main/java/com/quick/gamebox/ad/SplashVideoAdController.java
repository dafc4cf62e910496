/*
 * Loads the video splash ad for the splash controller and answers its show and readiness checks.
 * loadAd rebuilds the shared ad object from the resolved id and requests it only when this class's
 * own frequency config allows. When the config refuses, it tells the listener "false" through
 * onError. Its TAG matches the static controller's, so both log under one tag.
 */
package com.quick.gamebox.ad;

import android.app.Activity;
import android.util.Log;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.utils.AdHelper;
import com.quick.gamebox.utils.Logger;

/**
 * 视频开屏广告
 */
public class SplashVideoAdController {

    public static String videoAdId = AdIdResolver.resolveAdId("SPLASH_VIDEO_AD", "YOUR_SPLASH_VIDEO_AD_ID");
    /**
     * A separate config instance from the static controller's, so canShow here reflects only this
     * config.
     */
    private static AdConfig frequencyController = new AdConfig(videoAdId, 100000, 0, "splash");
    private static g_2 adInstance;
    private static String TAG = "SplashAdController";

    public SplashVideoAdController() {
    }

    public static void setScene(String sceneName) {
        frequencyController.applyConfig(sceneName);
    }

    /**
     * 加载视频开屏广告素材
     */
    public static void loadAd(final Activity activity, final AdLoadListener listener) {
        adInstance = AdHelper.buildAd(videoAdId);

        if (frequencyController.canLoad()) {
            requestAd(activity, listener);
        } else {
            // Same refusal signal as the static path: the literal "false" passed to onError.
            listener.onError("false");
        }
    }

    /**
     * Private and reached only through loadAd, which sets adInstance just before.
     */
    private static void requestAd(final Activity activity, final AdLoadListener listener) {

        AdLoadListener webListener= new AdLoadListener() {
            @Override
            public void onAdLoaded(String code) {

                Logger.logDebug(TAG, "onAdLoaded===" + code);

                listener.onAdLoaded(code);
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onloadError===" + error);

                listener.onError(error);
            }
        };


        FunAdManager.getInstance().loadAd(activity, adInstance, webListener);
    }

    public static boolean canShow() {
        return frequencyController.canShow();
    }




    /**
     * Checks readiness by id only; canShow and isAdReady are independent, and callers combine them
     * themselves.
     */
    public static boolean isAdReady() {
        return FunAdManager.getInstance().isAdReady(getAdId());
    }



    public static String getAdId() {
        return videoAdId;
    }


}
