/*
 * Keeps one shared waiting-screen ad helper. show stores the context, binds the ad and loading
 * views from the given container and loads an incentive ad, and the context must be an Activity
 * because it is cast to one. release stops the queue ad and drops every stored reference.
 */
package com.quick.gamebox.game.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.ad.WattingExcitationAdController;
import com.quick.gamebox.ad.WattingQueueAdController;
import com.quick.gamebox.cloudgame.streaming.R;

public class WaitAdHolder {

    private Context context;
    private FunAdView adView;
    private LinearLayout waitAdLayout;
    private LinearLayout loadingLayout;

    private static volatile WaitAdHolder instance;

    public static synchronized WaitAdHolder getInstance() {
        if (instance == null) {
            synchronized (WaitAdHolder.class) {
                if (instance == null) {
                    instance = new WaitAdHolder();
                }
            }
        }
        return instance;
    }

    public void show(Context context, String gameName, RelativeLayout waitingContainer) {
        this.context = context;
        bindViews(context, waitingContainer, gameName);
        WattingExcitationAdController.loadAd((Activity) this.context);
    }

    private void bindViews(Context context, RelativeLayout waitingContainer, String gameName) {
        adView = waitingContainer.findViewById(R.id.watting_ad_view);
        waitAdLayout = waitingContainer.findViewById(R.id.rl_wait_for_ad);
        loadingLayout = (LinearLayout) waitingContainer.findViewById(R.id.loading_game);
        waitingContainer.findViewById(R.id.loading_txt_queue).setVisibility(View.VISIBLE);
        // The queue ad view is shown and started only when WattingQueueAdController allows it;
        // otherwise it is hidden.
        if (WattingQueueAdController.canShow()) {
            adView.setVisibility(View.VISIBLE);
            WattingQueueAdController.startPatchQueue((Activity) context, adView);
        } else {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Leaves the shared instance in place, so a later show call binds it again.
     */
    public   void release(){
        WattingQueueAdController.stopPatchQueue();
        context = null;
        adView = null;
        waitAdLayout = null;
        loadingLayout = null;
    }

}
