package com.quick.gamebox.ad;

/**
 * 启动场景卡片自渲染广告: slot id and its show rule, updated from the CMS config.
 */
public class CasualGameRenderAdController {

    public static String slotId = AdIdResolver.resolveAdId("LAUNCH_RENDER_AD", "YOUR_LAUNCH_RENDER_AD_ID");

    private static AdConfig adConfig = new AdConfig(slotId, 100000, 0);

    public static void updateConfig(String jsonString) {
        adConfig.applyConfig(jsonString);
    }

    /** Whether ad rows may be added now (switch, new-user hours, interval and count). */
    public static boolean isAdAvailable() {
        return adConfig.canShow();
    }
}
