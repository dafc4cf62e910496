package com.jalmezo.mbox.client.core;

import android.app.Activity;

import com.jalmezo.mbox.observer.AdEventReceiver;
import com.jalmezo.mbox.observer.BannerObserver;

/**
 * Stand-in for the virtual-app runtime's ad hook: the ad calls a boxed app makes reach the host
 * through the AdCallback set here.
 */
public class AdCore {
    private static AdCallback callback;

    public interface AdCallback {
        void loadBanner(Activity activity, String spaceId, int type);

        void setBannerObserver(String spaceId, BannerObserver bannerObserver);

        void loadInterstitial(Activity activity, String spaceId, int type, String subPkg);

        void preloadInterstitial(Activity activity, String spaceId, int type, String subPkg);

        void preloadReward(Activity activity, String spaceId, int type, String subPkg);

        void loadReward(Activity activity, String spaceId, int type, String subPkg);

        boolean isInterstitialReady(Activity activity, String spaceId, int type, String subPkg);

        boolean isRewardReady(Activity activity, String spaceId, int type, String subPkg);

        void setEventReceiver(String subPkg, AdEventReceiver client);

        void onAdEvent(String spaceId, String className, String eventCode);
    }

    public static void setAdCallback(AdCallback adCallback) {
        callback = adCallback;
    }

    public static AdCallback getAdCallback() {
        return callback;
    }
}
