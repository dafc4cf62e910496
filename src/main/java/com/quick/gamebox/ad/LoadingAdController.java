package com.quick.gamebox.ad;

/**
 * 加载页广告: slot id and its show rule, updated from the CMS config.
 */
public class LoadingAdController {

    public static String adUnitId = AdIdResolver.resolveAdId("CASUAL_LOADING_AD", "YOUR_CASUAL_LOADING_AD_ID");

    private static AdConfig adConfig = new AdConfig(adUnitId, 100000, 0);

    public static void updateConfig(String jsonString) {
        adConfig.applyConfig(jsonString);
    }

    public static boolean canShow() {
        return adConfig.canShow();
    }
}
