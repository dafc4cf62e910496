/*
 * Runs a refreshing patch ad in a view while the user waits in a queue. startPatchQueue builds an
 * AdRefresher for the resolved id and view. It gives the refresher the frequency config as both
 * load and show conditions and as its stats object, along with the config's refresh switch and
 * interval, then starts it on a new Handler. stopPatchQueue pauses the refresher and destroys the
 * slot.
 */
package com.quick.gamebox.ad;

import android.app.Activity;
import android.os.Handler;

import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdManager;

/**
 * 排队等待中轮询广告
 */
public class WattingQueueAdController {

    public static String patchAdId = AdIdResolver.resolveAdId("QUEUE_PAGE_PATCH_AD", "YOUR_QUEUE_PAGE_PATCH_AD_ID");
    private static AdConfig frequencyController = new AdConfig(patchAdId, 6, 0);
    /**
     * Null until startPatchQueue runs; stopPatchQueue does nothing before that.
     */
    private static AdRefresher patchQueue;
    private static String logTag = "WattingQueueAdController";

    public static void setScene(String scene) {
        frequencyController.applyConfig(scene);
    }

    public static boolean canShow() {
        return frequencyController.canShow();
    }

    public static void startPatchQueue(final Activity activity, FunAdView adView) {

        patchQueue = AdRefresher.create(activity, patchAdId, adView)
                .setRefreshCondition(new AdRefresher.RefreshCondition() {
                    @Override
                    public boolean isMet() {
                        // Passed as a callback rather than a value, so the config is consulted
                        // whenever the refresher calls isMet.
                        return frequencyController.canLoad();
                    }
                })
                .setShowCondition(new AdRefresher.RefreshCondition() {
                    @Override
                    public boolean isMet() {
                        return frequencyController.canShow();
                    }
                })
                .setStats(frequencyController)
                .setRefreshPolicy(frequencyController.isRefreshSwitchOn(), frequencyController.getRefreshInterval());
        // new Handler() binds to the calling thread's Looper, so startPatchQueue has to be called
        // on a thread that has one, such as the main thread.
        patchQueue.startWith(new Handler());
    }


    public static void stopPatchQueue() {
        if (patchQueue != null) {
            // Pauses before destroying the slot, so the refresher stops using the id before it is
            // torn down.
            patchQueue.pause();
            FunAdManager.getInstance().destroyAd(patchAdId);
        }
    }


}
