package com.quick.gamebox.ad;

/**
 * 视频流广告: slot id and its show rule, updated from the CMS config.
 */
public class FindVideoAdController {

    public static String adId = AdIdResolver.resolveAdId("VIDEO_STREAM_AD", "YOUR_VIDEO_STREAM_AD_ID");

    private static AdConfig adConfig = new AdConfig(adId, 100000, 0);

    public static void updateConfig(String jsonString) {
        adConfig.applyConfig(jsonString);
    }

    public static boolean canShow() {
        return adConfig.canShow();
    }
}
