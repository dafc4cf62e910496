/*
 * Loads one template feed ad for the game list through the ad SDK and hands it to the callback, or
 * null on an error or an empty reply. One shared instance serves every caller, and the code id and
 * size are read from GameConfigs on each call.
 */
package com.cmcm.cmgame.ad;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.cmcm.cmgame.gamedata.GameConfig;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.utils.AppContext;

import java.util.List;

/** Template feed ads of the game list; a failed load answers null. */
public class ExpressAdLoader {
    private static final ExpressAdLoader INSTANCE = new ExpressAdLoader();

    public interface Callback {
        void onAdLoaded(TTNativeExpressAd ad);
    }

    public static ExpressAdLoader getInstance() {
        return INSTANCE;
    }

    public void load(int position, final Callback callback) {
        GameConfig.ExpressSize size = GameConfigs.getGameListExpressFeedSize();
        // Without a configured size the slot asks for width 320 and height 0, so a null size gives
        // setExpressViewAcceptedSize(320, 0); only the first ad is used, so the count is 1.
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(GameConfigs.getGameListExpressFeedId())
                .setExpressViewAcceptedSize(size == null ? 320 : size.getWidth(), size == null ? 0 : size.getHeight())
                .setAdCount(1)
                .build();
        TTAdSdk.getAdManager().createAdNative(AppContext.getContext()).loadNativeExpressAd(slot,
                new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onAdLoaded(null);
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        callback.onAdLoaded(ads == null || ads.isEmpty() ? null : ads.get(0));
                    }
                });
    }
}
