/*
 * Static gate for one render slot: the id is resolved once at class load, and canShow uses the
 * AdConfig's show gates with a 0-second default interval.
 */
package com.quick.gamebox.ad;

public class HotGameRenderAd {

    public static  String slotId = AdIdResolver.resolveAdId("COULD_GAME_HOT_RENDER_AD", "YOUR_HOT_GAME_RENDER_AD_SLOT_ID");

    private static AdConfig config = new AdConfig(slotId, 100000, 0);

    public static void updateConfig(String jsonString){
        config.applyConfig(jsonString);
    }

    public static boolean canShow() {
        return config.canShow();
    }

}
