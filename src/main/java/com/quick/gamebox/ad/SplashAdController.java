/*
 * Chooses between a static and a video splash ad and answers readiness and permission questions
 * for whichever one is current. The mode comes from the splash channel in this class's frequency
 * config. Only the exact value "static" selects the static path. loadAd, isSplashReady,
 * isCurrentReady and getCurrentAdId all branch on that mode and hand the video case to
 * SplashVideoAdController. The static path rebuilds the shared ad object, checks the config and
 * reports a refusal to the listener as an error string. recordShow updates the config's show count
 * and last-show time together.
 */
package com.quick.gamebox.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.utils.AdHelper;
import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;

/**
 * 开屏广告
 */
public class SplashAdController {

    public static String staticAdId = AdIdResolver.resolveAdId("SPLASH_STATIC_AD", "YOUR_SPLASH_STATIC_AD_ID");
    public static String videoAdId = AdIdResolver.resolveAdId("SPLASH_VIDEO_AD", "YOUR_SPLASH_VIDEO_AD_ID");
    /**
     * Built from the static id with an extra "splash" argument; isStaticMode reads the channel
     * from this instance even when the video path ends up chosen.
     */
    private static AdConfig frequencyController = new AdConfig(staticAdId, 100000, 0, "splash");
    private static g_2 adInstance;
    private static String TAG = "SplashAdController";

    public SplashAdController() {
    }

    public static void setScene(String sceneName) {
        frequencyController.applyConfig(sceneName);
    }

    /**
     * 加载开屏广告素材（静态或视频）
     */
    public static void loadAd(final Activity activity, final AdLoadListener listener) {
        // The mode is read on each call, so a setScene between load and show can move later calls
        // onto the other path.
        if (isStaticMode()) {
            requestAd(activity, listener);
        } else {
            SplashVideoAdController.loadAd(activity, listener);
        }
    }

    public static void requestAd(final Activity activity, final AdLoadListener listener) {
        // Rebuilt before the config check, so it is replaced even when loading is refused.
        adInstance = AdHelper.buildAd(staticAdId);

        if (frequencyController.canLoad()) {
            fillStaticAd(activity, listener);
        } else {
            // A refusal is reported through onError with the literal "false", so listeners handle
            // it the same way as a load failure.
            listener.onError("false");
        }
    }

    private static void fillStaticAd(final Activity activity, final AdLoadListener listener) {

        AdLoadListener webListener = new AdLoadListener() {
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

        // Calls adInstance.a(), which needs adInstance to be set; fillStaticAd is only reached
        // from requestAd, which sets it first.
        Logger.logError("splashconroller", "SplashAdController fill ad 22:"+webListener+"    "+adInstance.a());


        FunAdManager.getInstance().loadAd(activity, adInstance, webListener);
    }

    public static boolean canShow() {
        return frequencyController.canShow();
    }

    public static boolean isSplashReady() {
        Logger.logDebug(TAG, "buy_trafficfalse");

        // When key_game_is_open is absent or false, no splash counts as ready in either mode.
        boolean gameIsOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);

        Logger.logDebug(TAG, "getFromLocal==" + gameIsOpen);

        if (gameIsOpen) {
            boolean isStaticAd = isStaticMode();
            // Evaluates canShow for both modes just for the log line; only one of them is returned
            // below.
            Logger.logDebug(TAG, "staticAd===" + isStaticAd + "static ==" + canShow() + "video===" + SplashVideoAdController.canShow());

            if (isStaticAd) {
                return canShow();
            } else {
                return SplashVideoAdController.canShow();
            }
        } else {
            return false;
        }
    }

    public static boolean isStaticReady() {
        return FunAdManager.getInstance().isAdReady(getStaticAdId());
    }

    public static boolean isCurrentReady() {
        Log.d("MainActivitylog", "isStaticAd==" + isStaticMode() + "   " + isStaticReady() + "   " + SplashVideoAdController.isAdReady());
        // Example: channel "static" → the manager's readiness for the static id; an empty channel
        // or any other value → the video controller's readiness.
        return isStaticMode() ? isStaticReady() : SplashVideoAdController.isAdReady();
    }

    public static void recordShow() {
        // Show count and last-show time both go to the config; the time is the current epoch
        // millis.
        frequencyController.recordShow();
        setLastShowTime(System.currentTimeMillis());
    }

    public static void setLastShowTime(long time) {
        frequencyController.setLastShowTime(time);
    }


    public static String getStaticAdId() {
        return staticAdId;
    }

    public static String getCurrentAdId() {
        return isStaticMode() ? getStaticAdId() : SplashVideoAdController.getAdId();
    }


    /**
     * @return true：静态开屏广告 false：视频开屏广告
     */
    public static boolean isStaticMode() {

        // A null or empty channel means video mode, and so does any value other than "static"; the
        // comparison is case-sensitive.
        String splashChannel =  frequencyController.getSplashChannel();

        if (TextUtils.isEmpty(splashChannel)){

            return false;
        }else {

            return splashChannel.equals("static");
        }

    }
}
