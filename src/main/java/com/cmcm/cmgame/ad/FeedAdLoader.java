/*
 * Loads one native feed ad for the game list with the feed code id from GameConfigs and passes the
 * first ad to the callback. An SDK error, a null list and an empty list all answer null, so
 * callers need only one null check.
 */
package com.cmcm.cmgame.ad;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.utils.AppContext;

import java.util.List;

/** Native feed ads of the game list; a failed load answers null. */
public class FeedAdLoader {
    private static final FeedAdLoader INSTANCE = new FeedAdLoader();

    public interface Callback {
        void onAdLoaded(TTFeedAd ad);
    }

    public static FeedAdLoader getInstance() {
        return INSTANCE;
    }

    public void load(int position, final Callback callback) {
        AdSlot slot = new AdSlot.Builder().setCodeId(GameConfigs.getGameListFeedId()).setAdCount(1).build();
        // Returns at once; the callback fires when the SDK replies.
        TTAdSdk.getAdManager().createAdNative(AppContext.getContext()).loadFeedAd(slot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onAdLoaded(null);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                callback.onAdLoaded(ads == null || ads.isEmpty() ? null : ads.get(0));
            }
        });
    }
}
