/*
 * Keeps the exit-game dialog ad's slot id and show rule; callers gate on canShow and isAdReady,
 * and loadAd asks the ad SDK for the ad only when the CMS rule allows it.
 */
package com.quick.gamebox.ad;

import android.app.Activity;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.quick.gamebox.utils.AdHelper;

/**
 * 退出游戏弹窗广告: slot id and its show rule, updated from the CMS config.
 */
public class ExitDialogAdController {

    public static String adId = AdIdResolver.resolveAdId("EXIT_GAME_DIALOG_AD", "YOUR_EXIT_GAME_DIALOG_AD_ID");

    private static AdConfig adConfig = new AdConfig(adId, 100000, 0);

    public static void updateConfig(String jsonString) {
        adConfig.applyConfig(jsonString);
    }

    public static boolean canShow() {
        return adConfig.canShow();
    }

    public static boolean isAdReady() {
        // Readiness comes from the SDK for this slot id alone and ignores the CMS rule.
        return FunAdManager.getInstance().isAdReady(adId);
    }

    public static void loadAd(final Activity activity, final AdLoadListener listener) {
        // When loading is not allowed, nothing is requested and the listener is never called.
        if (adConfig.canLoad()) {
            FunAdManager.getInstance().loadAd(activity, AdHelper.buildAd(adId), listener);
        }
    }
}
