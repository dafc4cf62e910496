/*
 * Implements AdCore.AdCallback by forwarding interstitial and reward load and ready calls to a
 * static AdManager. It also keeps the AdEventReceiver the library hands over, so postToClient can
 * send events back later. Both fields are static, so the latest constructor call and the latest
 * setEventReceiver call win process-wide. TransparentActivity reads listener directly. The banner,
 * preload and onAdEvent callbacks do nothing.
 */
package com.lorrodex.sdk.callback;

import android.app.Activity;

import com.lorrodex.sdk.AdManager;
import com.lorrodex.sdk.util.TaskRunner;
import com.jalmezo.mbox.client.core.AdCore;

/**
 * 透传给辅助的回调
 */
public class MboxCallbackBridge implements AdCore.AdCallback {

    /**
     * Null until a bridge is constructed; while null, load calls do nothing and ready checks
     * return false.
     */
    public static AdManager listener;
    public static com.jalmezo.mbox.observer.AdEventReceiver client;

    public MboxCallbackBridge(AdManager listener) {
        MboxCallbackBridge.listener = listener;
    }

    @Override
    public void loadBanner(Activity activity, String spaceId, int type) {

    }

    @Override
    public void setBannerObserver(String spaceId, com.jalmezo.mbox.observer.BannerObserver bannerObserver) {

    }

    @Override
    public void loadInterstitial(Activity activity, String spaceId, int type, String subPkg) {
        if (listener != null)
            listener.loadInterstitial(subPkg);

    }

    @Override
    public void preloadInterstitial(Activity activity, String spaceId, int type, String subPkg) {

    }

    @Override
    public void preloadReward(Activity activity, String spaceId, int type, String subPkg) {

    }

    @Override
    public void loadReward(Activity activity, String spaceId, int type, String subPkg) {
        if (listener != null)
            listener.loadReward(subPkg);
    }

    @Override
    public boolean isInterstitialReady(Activity activity, String spaceId, int type, String subPkg) {
        // The activity, space id, type and sub-package are ignored; readiness comes from AdManager
        // alone.
        if (listener != null)
            return listener.isInterstitialReady();
        return false;
    }

    @Override
    public boolean isRewardReady(Activity activity, String spaceId, int type, String subPkg) {
        if (listener != null)
            return listener.isRewardReady();
        return false;
    }

    @Override
    public void setEventReceiver(String subPkg, com.jalmezo.mbox.observer.AdEventReceiver client) {
        MboxCallbackBridge.client = client;
    }

    // 延迟100ms把事件回传给客户端
    public static void postToClient(String spaceId, String eventCode, String subPkg) {
        // invokeClient takes subPkg before eventCode, so the arguments are reordered here and back
        // again in the onEvent call.
        TaskRunner.runDelayed(() -> invokeClient(spaceId, subPkg, eventCode),100);
    }

    /**
     * client is read when the delayed task runs, not when it is posted, so a receiver set during
     * the delay still gets the event. Exceptions from the receiver are printed and go no further.
     */
    private static void invokeClient(String spaceId, String subPkg, String eventCode) {
        try {
            if (client != null) client.onEvent(spaceId, eventCode, subPkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAdEvent(String spaceId, String className, String eventCode) {

    }
}
