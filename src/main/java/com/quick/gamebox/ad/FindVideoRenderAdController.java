package com.quick.gamebox.ad;

/**
 * 视频流自渲染广告: slot id and its show rule, updated from the CMS config.
 */
public class FindVideoRenderAdController {

    public static String slotId = AdIdResolver.resolveAdId("VIDEO_STREAM_RENDER_AD", "YOUR_VIDEO_STREAM_RENDER_AD_ID");

    private static AdConfig adConfig = new AdConfig(slotId, 100000, 0);

    public static void updateConfig(String jsonString) {
        adConfig.applyConfig(jsonString);
    }

    /** Whether ad rows may be added now (switch, new-user hours, interval and count). */
    public static boolean isAdAvailable() {
        return adConfig.canShow();
    }
}
