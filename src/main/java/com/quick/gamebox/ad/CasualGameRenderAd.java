/*
 * Static gate for one render slot: the id is resolved once at class load, and canShow uses the
 * AdConfig's show gates with a 0-second default interval.
 */
package com.quick.gamebox.ad;

public class CasualGameRenderAd {

    public static  String slotId = AdIdResolver.resolveAdId("CASUAL_GAME_RENDER_AD", "YOUR_CASUAL_GAME_RENDER_AD_SLOT_ID");

    private static AdConfig adConfig = new AdConfig(slotId, 100000, 0);

    public static void updateConfig(String jsonString){
        adConfig.applyConfig(jsonString);
    }

    public static boolean canShow() {
        return adConfig.canShow();
    }

}
