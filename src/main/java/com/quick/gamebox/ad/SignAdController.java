/*
 * Drives the daily sign-in ad slot and tracks whether today's sign-in is done. loadAd rebuilds the
 * shared ad object and requests it only when the frequency config allows. showAd checks the config
 * again, and onAdShow records the impression in that same config so later canShow calls see it.
 * hasSignedToday keeps a day-of-year marker and a sign status in the default MMKV store, and it
 * clears the status whenever the stored day differs from today.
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
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.Locale;

/**
 * 每日签到广告
 */
public class SignAdController {

    private static String signAdId = AdIdResolver.resolveAdId("SIGN_AD", "YOUR_SIGN_AD_ID");
    private static AdConfig frequencyController = new AdConfig(signAdId, 6, 0);
    /**
     * Null until the first loadAd; the public requestAd passes whatever is here.
     */
    private static g_2 adInstance = null;
    private static String logTag = "SignAdController";

    public static void loadAd(final Activity activity) {
        adInstance = AdHelper.buildAd(signAdId);
        if (frequencyController.canLoad()) {
            requestAd(activity);
        }
    }

    public static void loadAd(final Activity activity, final AdLoadListener listener) {
        adInstance = AdHelper.buildAd(signAdId);
        if (frequencyController.canLoad()) {
            // Refusal by the config is silent: the listener gets neither onAdLoaded nor onError.
            requestAd(activity,listener);
        }
    }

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

    public static boolean canShow() {
        // Both gates must pass: the config must permit another show and the manager must report
        // the slot ready, so this can be false even when the config allows.
        return frequencyController.canShow() && isAdReady();
    }


    public static boolean isAdReady() {
        return FunAdManager.getInstance().isAdReady(signAdId);
    }


    public static void showAd(Activity activity, FunAdView adView, final FunAdCallback callback) {
        // Returns silently when the config refuses, so the caller's callback receives nothing, not
        // even onAdError.
        if (!frequencyController.canShow()) return;
        FunAdManager.getInstance().showAd(activity, adView, signAdId, new FunAdCallback() {
            @Override
            public void onAdClicked(String resultCode) {
                callback.onAdClicked(resultCode);
            }

            @Override
            public void onAdShow(String resultCode) {
                Logger.logDebug(logTag, "onAdShow=====" + resultCode);

                callback.onAdShow(resultCode);

                // Counted only on an actual show and after the caller's handler runs; errors and
                // closes never add to the count.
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

                // Destroyed by id after the caller handles the close.
                FunAdManager.getInstance().destroyAd(signAdId);
            }

            @Override
            public void onRewardedVideo(String resultCode) {
                callback.onRewardedVideo(resultCode);
            }
        });
    }

    /**
     * Reading can also write storage. Example: stored day 45, today 46 → stores 46 and false,
     * returns false; stored day 46 → returns the saved status unchanged.
     */
    public static boolean hasSignedToday() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        // -1 is the absent default, and DAY_OF_YEAR is 1 to 366, so the first call on a fresh
        // store always takes the reset branch.
        int day = MMKV.defaultMMKV().getInt("KEY_SHOW_SING_DAY_OF_YEAR", -1);
        // 新的一天：重置签到状态
        if (day != dayOfYear) {
            MMKV.defaultMMKV().encode("KEY_SHOW_SING_DAY_OF_YEAR", dayOfYear);
            MMKV.defaultMMKV().encode("KEY_TASK_SIGN_STATUS", false);
        }
        // Nothing in this method sets the status to true; it only resets it to false and reads it
        // back.
        return MMKV.defaultMMKV().decodeBool("KEY_TASK_SIGN_STATUS", false);
    }

}
