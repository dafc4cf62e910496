package com.lorrodex.sdk;

import android.app.Activity;

/**
 * Stand-in for the box's ad manager (an ad network is not part of this build): loads mark an ad
 * of the kind ready, a show uses it up. No ad is drawn.
 */
public class AdManager {
    private volatile boolean interstitialReady;
    private volatile boolean rewardReady;
    private volatile String lastShownUnit;

    public void loadInterstitial(String subPkg) {
        interstitialReady = true;
    }

    public void loadReward(String subPkg) {
        rewardReady = true;
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    public boolean isRewardReady() {
        return rewardReady;
    }

    public void showInterstitial(Activity activity, String unitId) {
        interstitialReady = false;
        lastShownUnit = unitId;
    }

    public void showReward(Activity activity, String unitId) {
        rewardReady = false;
        lastShownUnit = unitId;
    }

    /** The unit of the last ad shown, or null. */
    public String getLastShownUnit() {
        return lastShownUnit;
    }
}
