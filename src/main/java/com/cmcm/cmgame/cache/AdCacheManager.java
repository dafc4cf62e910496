/*
 * Keeps at most one game-end template ad. load asks the SDK for one ad and stores it when it
 * arrives, takeGameEndAd hands it to one caller and empties the slot, and release destroys it. The
 * SDK callback and both methods lock the same instance.
 */
package com.cmcm.cmgame.cache;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.utils.AppContext;

import java.util.List;

/**
 * Loads the game-end template ad ahead, so it is ready when a game ends.
 */
public class AdCacheManager {
    private static final AdCacheManager INSTANCE = new AdCacheManager();
    private TTNativeExpressAd gameEndAd;

    public static AdCacheManager getInstance() {
        return INSTANCE;
    }

    public void load() {
        AdSlot slot = new AdSlot.Builder().setCodeId(GameConfigs.getGameEndExpressFeedAdId()).setAdCount(1).build();
        TTAdSdk.getAdManager().createAdNative(AppContext.getContext()).loadNativeExpressAd(slot,
                new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // A newer reply destroys the ad still held, and an empty reply clears the
                        // slot, so the cache keeps only the latest result.
                        synchronized (AdCacheManager.this) {
                            if (gameEndAd != null) {
                                gameEndAd.destroy();
                            }
                            gameEndAd = ads == null || ads.isEmpty() ? null : ads.get(0);
                        }
                    }
                });
    }

    /** The cached ad, taken out of the cache. */
    public synchronized TTNativeExpressAd takeGameEndAd() {
        // A second call before the next load returns null; the caller owns the returned ad.
        TTNativeExpressAd ad = gameEndAd;
        gameEndAd = null;
        return ad;
    }

    public synchronized void release() {
        if (gameEndAd != null) {
            gameEndAd.destroy();
            gameEndAd = null;
        }
    }
}
