/*
 * Exposes individual configuration values as static shortcuts. Every method fetches
 * CmGameSdk.getConfig() again at call time and walks to the relevant field, so nothing is cached
 * and a replaced config is seen on the next call.
 */
package com.cmcm.cmgame.gamedata;

import com.cmcm.cmgame.CmGameSdk;

public class GameConfigs {

    /**
     * Each of these reads the TT block, whose fields start as empty strings, so a missing key
     * yields "".
     */
    public static String getFullVideoId() {
        return CmGameSdk.getConfig().getTtInfo().getFullVideoId();
    }

    public static String getRewardVideoId() {
        return CmGameSdk.getConfig().getTtInfo().getRewardVideoId();
    }

    public static String getNativeBannerId() {
        return CmGameSdk.getConfig().getTtInfo().getNativeBannerId();
    }

    public static String getLoadingNativeId() {
        return CmGameSdk.getConfig().getTtInfo().getLoadingNativeId();
    }

    /**
     * getInterId reads the TT interstitial id; the GDT one is getGdtInterId below.
     */
    public static String getInterId() {
        return CmGameSdk.getConfig().getTtInfo().getInterId();
    }

    public static String getExpressBannerId() {
        return CmGameSdk.getConfig().getTtInfo().getExpressBannerId();
    }

    public static String getExpressInteractionId() {
        return CmGameSdk.getConfig().getTtInfo().getExpressInteractionId();
    }

    /**
     * The ExpressSize getters pass null straight through when the config lacks that size object,
     * so callers must check before reading width or height.
     */
    public static GameConfig.ExpressSize getExpressInteractionSize() {
        return CmGameSdk.getConfig().getTtInfo().getExpressInteractionConfig();
    }

    public static GameConfig.ExpressSize getExpressBannerSize() {
        return CmGameSdk.getConfig().getTtInfo().getExpressBannerConfig();
    }

    public static GameConfig.ExpressSize getGameListExpressFeedSize() {
        return CmGameSdk.getConfig().getTtInfo().getGameListExpressFeedConfig();
    }

    public static GameConfig.ExpressSize getGameQuitExpressFeedSize() {
        return CmGameSdk.getConfig().getTtInfo().getGameQuitExpressFeedConfig();
    }

    public static String getGameListExpressInteractionId() {
        return CmGameSdk.getConfig().getTtInfo().getGameListExpressInteractionId();
    }

    public static String getGameListFeedId() {
        return CmGameSdk.getConfig().getTtInfo().getGameListFeedId();
    }

    public static String getGameListExpressFeedId() {
        return CmGameSdk.getConfig().getTtInfo().getGameListExpressFeedId();
    }

    public static String getGameLoadExAdId() {
        return CmGameSdk.getConfig().getTtInfo().getGameLoadExAdId();
    }

    public static String getGameEndFeedAdId() {
        return CmGameSdk.getConfig().getTtInfo().getGameEndFeedAdId();
    }

    public static String getGameEndExpressFeedAdId() {
        return CmGameSdk.getConfig().getTtInfo().getGameEndExpressFeedAdId();
    }

    /**
     * The three probability values are returned raw, -1 when the JSON omitted them.
     */
    public static int getRvAdP() {
        return CmGameSdk.getConfig().getRvAdP();
    }

    public static int getBnAdP() {
        return CmGameSdk.getConfig().getBnAdP();
    }

    public static int getExiAdP() {
        return CmGameSdk.getConfig().getExiAdP();
    }

    public static String getGdtAppId() {
        return CmGameSdk.getConfig().getGdtInfo().getAppId();
    }

    public static String getGdtRewardVideoId() {
        return CmGameSdk.getConfig().getGdtInfo().getRewardVideoId();
    }

    public static String getGdtInterId() {
        return CmGameSdk.getConfig().getGdtInfo().getInterId();
    }

    public static String getGdtBannerId() {
        return CmGameSdk.getConfig().getGdtInfo().getBannerId();
    }

    public static String getGdtGameLoadInterId() {
        return CmGameSdk.getConfig().getGdtInfo().getGameLoadInterId();
    }

    /**
     * Returns null when the config has no adSizeConfig, since that field has no default.
     */
    public static AdSizeConfig getAdSizeConfig() {
        return CmGameSdk.getConfig().getAdSizeConfig();
    }

    /**
     * Unlike the ExpressSize shortcuts, a missing AdSizeConfig is mapped to 0; for example, with
     * no adSizeConfig key in the JSON, width, height and padding all read 0.
     */
    public static int getAdSizeWidth() {
        AdSizeConfig adSizeConfig = getAdSizeConfig();
        return adSizeConfig == null ? 0 : adSizeConfig.getWidth();
    }

    public static int getAdSizeHeight() {
        AdSizeConfig adSizeConfig = getAdSizeConfig();
        return adSizeConfig == null ? 0 : adSizeConfig.getHeight();
    }

    public static int getAdSizePadding() {
        AdSizeConfig adSizeConfig = getAdSizeConfig();
        return adSizeConfig == null ? 0 : adSizeConfig.getPadding();
    }
}
