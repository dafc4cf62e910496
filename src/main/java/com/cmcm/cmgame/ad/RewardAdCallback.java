package com.cmcm.cmgame.ad;

/** Events of a reward video in a game. */
public interface RewardAdCallback {
    void setAdId(String adId);

    void onAdClose();

    void onRewardEarned();

    void onVideoComplete();

    void onRewardReset();

    void onVideoError();

    void onAdExposed();
}
