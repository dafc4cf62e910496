/*
 * Shows one feed ad from the TTAdSdk library on a game's loading screen and reports its
 * impressions and clicks. show remembers the target container and loads one ad for the configured
 * loading slot. The load callback fills the container only if it is still the remembered one.
 * release clears both the views and that reference, so an ad arriving late is dropped.
 */
package com.cmcm.cmgame.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.cmcm.cmgame.R;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.report.TemplateReport;

import java.util.Collections;
import java.util.List;

/**
 * The native ad on the game's loading screen.
 */
class NativeAdManager {
    private static final NativeAdManager INSTANCE = new NativeAdManager();
    private ViewGroup container;

    static NativeAdManager getInstance() {
        return INSTANCE;
    }

    void show(final ViewGroup adContainer, final String gameName, final String gameId) {
        // Remembered so that a newer show, or release, makes this load's callback discard its ad.
        container = adContainer;
        // Asks for a single ad, and only ads.get(0) is used.
        AdSlot slot = new AdSlot.Builder().setCodeId(GameConfigs.getLoadingNativeId()).setAdCount(1).build();
        TTAdSdk.getAdManager().createAdNative(adContainer.getContext()).loadFeedAd(slot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // A container other than adContainer means release ran, or another show replaced
                // the target, while the ad was loading.
                if (ads == null || ads.isEmpty() || container != adContainer) {
                    return;
                }
                TTFeedAd ad = ads.get(0);
                // Inflated with attachToRoot false, because the view is added below only after the
                // old views are removed.
                View view = LayoutInflater.from(adContainer.getContext()).inflate(R.layout.cmgame_sdk_native_feed_ad_layout, adContainer, false);
                ImageView image = view.findViewById(R.id.cmgame_sdk_flow_ad_image);
                ((TextView) view.findViewById(R.id.cmgame_sdk_ad_title)).setText(ad.getTitle());
                ((TextView) view.findViewById(R.id.cmgame_sdk_ad_desc)).setText(ad.getDescription());
                ((ImageView) view.findViewById(R.id.cmgame_sdk_ad_logo)).setImageBitmap(ad.getAdLogo());
                adContainer.removeAllViews();
                adContainer.addView(view);
                adContainer.setVisibility(View.VISIBLE);
                // The same one-element list serves as both the click views and the creative views,
                // so only the image is wired for ad clicks.
                List<View> clicks = Collections.<View>singletonList(image);
                ad.registerViewForInteraction(adContainer, clicks, clicks, new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View v, TTNativeAd a) {
                        // Both click callbacks report action 2, and a show reports action 1.
                        report((byte) 2, gameName);
                    }

                    @Override
                    public void onAdCreativeClick(View v, TTNativeAd a) {
                        report((byte) 2, gameName);
                    }

                    @Override
                    public void onAdShow(TTNativeAd a) {
                        report((byte) 1, gameName);
                    }
                });
            }
        });
    }

    private void report(byte action, String gameName) {
        // Each report carries the loading slot id and fixed label strings, with gameName filling
        // two fields.
        new TemplateReport().report(gameName, GameConfigs.getLoadingNativeId(), "", action, "游戏加载原生",
                gameName, "原生", "穿山甲");
    }

    void release() {
        // A second call finds container null and does nothing.
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }
}
