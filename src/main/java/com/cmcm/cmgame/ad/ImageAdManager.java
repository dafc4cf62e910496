/*
 * Drives the ads around one game page. init stores the page's activity and containers and starts
 * loading the banner, and showBanner later renders it into the container. loadRewardAd keeps one
 * reward video ready; showRewardAd hands it out once, routes its SDK events to a RewardAdCallback,
 * registers it with GameStarter and loads the next one when it closes. Interstitials come from
 * InteractionAd and the game-end ad from AdCacheManager, and the VIP check on MemberInfoManager's
 * cached info also skips the game-end ad. release destroys the held interstitial and banner and
 * drops the activity.
 */
package com.cmcm.cmgame.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.cmcm.cmgame.ad.launch.GameStarter;
import com.cmcm.cmgame.cache.AdCacheManager;
import com.cmcm.cmgame.core.ad.InteractionAd;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.membership.MemberInfoManager;
import com.cmcm.cmgame.membership.bean.MemberInfoRes;

import java.util.List;

/**
 * The ads of a game page: the reward video the game asks for, the banner, interstitials and the
 * game-end ad. VIP users get no banner or interstitial.
 */
public class ImageAdManager {
    private Activity activity;
    private GameInfo gameInfo;
    private ViewGroup bannerContainer;
    private ViewGroup rootView;
    private TTRewardVideoAd rewardAd;
    private TTNativeExpressAd bannerAd;
    private InteractionAd interactionAd;
    /**
     * True from the reward video's first show until it closes; isAdOpen reads it.
     */
    private boolean rewardShowing;

    public void init(Activity activity, GameInfo gameInfo, ViewGroup bannerContainer, ViewGroup rootView) {
        this.activity = activity;
        this.gameInfo = gameInfo;
        this.bannerContainer = bannerContainer;
        this.rootView = rootView;
        loadBanner();
    }

    /**
     * Only a cached member reply marked VIP counts; no cached info means not VIP.
     */
    private boolean isVip() {
        MemberInfoRes info = MemberInfoManager.getCachedInfo();
        return info != null && info.isVip();
    }

    /**
     * The game's own reward video id wins when it is set and non-empty; otherwise the global id
     * from GameConfigs is used.
     */
    private String rewardId() {
        if (gameInfo != null && gameInfo.getH5Extend() != null && gameInfo.getH5Extend().getRewardVideoID() != null
                && !gameInfo.getH5Extend().getRewardVideoID().isEmpty()) {
            return gameInfo.getH5Extend().getRewardVideoID();
        }
        return GameConfigs.getRewardVideoId();
    }

    /**
     * Needs init first; the result lands in rewardAd later, and an error clears it, so
     * showRewardAd returns false until a later load succeeds.
     */
    public void loadRewardAd() {
        if (activity == null) {
            return;
        }
        AdSlot slot = new AdSlot.Builder().setCodeId(rewardId()).setAdCount(1).build();
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                rewardAd = null;
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                rewardAd = ad;
            }

            @Override
            public void onRewardVideoCached() {
            }
        });
    }

    /** Shows the loaded reward video; false when none is ready. */
    public boolean showRewardAd(final RewardAdCallback callback) {
        if (rewardAd == null || activity == null || activity.isFinishing()) {
            return false;
        }
        // The ad is taken out of rewardAd before it is shown, so it cannot be shown twice; the
        // next one is loaded only when this one closes.
        final TTRewardVideoAd ad = rewardAd;
        rewardAd = null;
        callback.setAdId(rewardId());
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                rewardShowing = true;
                callback.onAdExposed();
            }

            @Override
            public void onAdVideoBarClick() {
            }

            @Override
            public void onAdClose() {
                rewardShowing = false;
                GameStarter.setShowingReward(null, null);
                callback.onAdClose();
                loadRewardAd();
            }

            @Override
            public void onVideoComplete() {
                callback.onVideoComplete();
            }

            @Override
            public void onVideoError() {
                callback.onVideoError();
            }

            // A failed verification is reported as a reset, the same as a skip, so the callback
            // gets onRewardEarned only for a verified reward.
            @Override
            public void onRewardVerify(boolean verify, int amount, String name) {
                if (verify) {
                    callback.onRewardEarned();
                } else {
                    callback.onRewardReset();
                }
            }

            @Override
            public void onSkippedVideo() {
                callback.onRewardReset();
            }
        });
        // GameStarter keeps the ad under its code id so clearTTReward can dismiss it; onAdClose
        // clears that entry.
        GameStarter.setShowingReward(rewardId(), ad);
        ad.showRewardVideoAd(activity);
        return true;
    }

    /**
     * The loaded ad is only stored, and nothing appears until showBanner; an error leaves bannerAd
     * as it was.
     */
    private void loadBanner() {
        if (isVip() || bannerContainer == null) {
            return;
        }
        AdSlot slot = new AdSlot.Builder().setCodeId(GameConfigs.getExpressBannerId()).setAdCount(1).build();
        TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && !ads.isEmpty()) {
                    bannerAd = ads.get(0);
                }
            }
        });
    }

    /** Shows the banner once it is loaded. */
    public void showBanner() {
        // Each call renders again and, when rendering succeeds, replaces the container's content;
        // a failed render leaves the container as it was.
        if (bannerAd == null || bannerContainer == null) {
            return;
        }
        bannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
        bannerAd.render();
    }

    public void hideBanner() {
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    public void onGameResumeAd() {
        showBanner();
    }

    /**
     * Each call makes a new InteractionAd and replaces the reference to the earlier one, so
     * release destroys only the latest.
     */
    public void showInteractionAd() {
        if (isVip() || activity == null) {
            return;
        }
        interactionAd = new InteractionAd(activity);
        interactionAd.load(GameConfigs.getExpressInteractionId());
    }

    /** Shows the game-end ad loaded ahead, over the page. */
    public void showGameEndAd() {
        // The ad is taken from the cache before the checks, so the cache is emptied even when the
        // VIP or activity check stops the show.
        final TTNativeExpressAd ad = AdCacheManager.getInstance().takeGameEndAd();
        if (ad == null || isVip() || activity == null) {
            return;
        }
        // The show is posted to the UI thread, so this method may be called from other threads.
        activity.runOnUiThread(() -> ad.showInteractionExpressAd(activity));
    }

    /**
     * An interstitial counts as open when its loader's status is 50, the value BaseAdLoader.show
     * sets, and the page has lost window focus.
     */
    public boolean isAdOpen() {
        return rewardShowing || (interactionAd != null && interactionAd.getLoader() != null
                && interactionAd.getLoader().getStatus() == 50 && activity.hasWindowFocus() == false);
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * The activity is dropped last; the reward ad is only unreferenced, not destroyed.
     */
    public void release() {
        if (interactionAd != null) {
            interactionAd.destroy();
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        rewardAd = null;
        activity = null;
    }
}
