/*
 * Loads and shows one template interstitial ad through TTAdSdk. loadAd asks for a single ad, keeps
 * the first result in interactionAd and renders it; showAd later shows that ad. Load and render
 * failures go to onLoadFailed, and show, click, close and loaded events go to the listener when
 * one is set. The context, codeId, listener and ad fields come from BaseAdLoader.
 */
package com.cmcm.cmgame.ad.loader.csj;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.source.AdSource;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.gamedata.GameConfigs;

import java.util.List;

public class CsjInteractionLoader extends CsjBaseLoader {

    /**
     * Null until a load returns a non-empty list; showAd does nothing while it is null.
     */
    private TTNativeExpressAd interactionAd;

    public CsjInteractionLoader(Activity context, AdConfig config, AdSource source,
        AdListener listener, AdCallback callback) {
        super(context, config, source, listener, callback);
    }

    @Override
    protected void loadAd() {
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        adNative.loadInteractionExpressAd(buildAdSlot(), new TTAdNative.NativeExpressAdListener() {
            // Load errors go to the listener as an "onError" event with the code and message, then
            // the load is marked failed as on an empty result.
            @Override
            public void onError(int code, String message) {
                GameLog.d("BaseAdLoader", "CsjInteractionLoader  onError - code: " + code + " message: " + message);
                if (listener != null) {
                    listener.onEvent("onError", code, message);
                }
                onLoadFailed();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list takes the failure path like onError, but sends no event to
                // the listener.
                if (ads == null || ads.isEmpty()) {
                    onLoadFailed();
                    return;
                }
                GameLog.d("BaseAdLoader", "CsjInteractionLoader load success express : " + ads.size());
                // Only the first ad is kept, matching the count of 1 in the slot; the SDK's list
                // is cleared after the pick.
                interactionAd = ads.get(0);
                ads.clear();
                renderAd(interactionAd);
            }
        });
    }

    /**
     * Uses 320 wide and 0 high unless an express interstitial size is configured, in which case
     * both come from that size.
     */
    private AdSlot buildAdSlot() {
        float w = 320;
        float h = 0;
        // The size getter is called once for the check and again for each dimension.
        if(GameConfigs.getExpressInteractionSize()!=null){
            h = GameConfigs.getExpressInteractionSize().getHeight();
            w =  GameConfigs.getExpressInteractionSize().getWidth();
        }
        // Asks for one ad under the inherited codeId, with deep links enabled.
        return new AdSlot.Builder()
            .setCodeId(codeId)
            .setExpressViewAcceptedSize(w, h)//期望模板广告view的size,单位dp
            .setImageAcceptedSize(640,320)//这个参数设置即可，不影响模板广告的size
            .setSupportDeepLink(true)
            .setAdCount(1)
            .build();
    }

    /**
     * Sets the interaction callbacks before rendering; the listener gets onAdLoaded only after a
     * successful render, not when the load itself returns.
     */
    private void renderAd(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                if(listener!=null){
                    listener.onAdClose();
                }
            }

            @Override
            public void onAdClicked(View view, int type) {
                if(listener!=null){
                    listener.onAdClick();
                }

            }

            @Override
            public void onAdShow(View view, int type) {
                if(listener!=null){
                    listener.onAdShow();
                }
            }
            // Unlike onError, a render failure sends no event to the listener; the status is set
            // only after onLoadFailed returns.
            @Override
            public void onRenderFail(View view, String msg, int code) {
                onLoadFailed();
                setStatus((byte) 40);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {

                if(listener!=null){
                    listener.onAdLoaded();
                }

            }
        });

        // The render result arrives through onRenderSuccess or onRenderFail, which is why the
        // listener is attached before this call.
        ad.render();
    }

    @Override
    protected void showAd() {
        // Returns quietly when no ad has loaded or the inherited ad field is null, since the SDK
        // call needs both.
        if (interactionAd == null || ad == null) {
            return;
        }
        interactionAd.showInteractionExpressAd(ad);
    }

}
