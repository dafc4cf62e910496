/*
 * JavaScript bridge that the game page calls. These methods run off the UI thread: the load-event
 * and more-dialog calls post their work to the UI thread, and showRewardAd waits there for an
 * answer. The remaining methods call the activity directly on the calling thread.
 */
package com.cmcm.cmgame.activity;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;

/**
 * What a game page may call (as window.GameJs): load steps, the more panel, pay, ads, mute and the
 * game's end.
 */
public class GameJs {
    private final BaseH5GameActivity activity;

    public GameJs(BaseH5GameActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onLoadEvent(final String eventName) {
        if (eventName != null) {
            // Null event names are dropped before anything is posted to the UI thread.
            activity.runOnUiThread(() -> activity.handleLoadEvent(eventName));
        }
    }

    @JavascriptInterface
    public void showMoreDialog() {
        activity.runOnUiThread(() -> activity.showMoreDialog(100001));
    }

    @JavascriptInterface
    public void startPay(String payUrl, String orderId) {
        activity.startPayActivity(payUrl, orderId);
    }

    /**
     * Blocks the page's calling thread until the UI thread has tried to show the ad, so the page
     * gets a real true or false answer.
     */
    @JavascriptInterface
    public boolean showRewardAd() {
        final boolean[] shown = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try {
                shown[0] = activity.showRewardAd();
            } finally {
                // Counted down in finally, so an exception in showRewardAd still releases the
                // waiting thread, which then returns false.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt, the flag is restored and shown[0] is returned as it stands, false
            // unless the UI thread has already set it.
            Thread.currentThread().interrupt();
        }
        return shown[0];
    }

    @JavascriptInterface
    public void showInteractionAd() {
        activity.scheduleInteractionAd();
    }

    @JavascriptInterface
    public void onGameEnd() {
        // onGameEnd runs before onGameFinished, both on the calling thread.
        activity.onGameEnd();
        activity.onGameFinished();
    }

    @JavascriptInterface
    public void onGameReady() {
        activity.onGameReady();
    }

    @JavascriptInterface
    public void setGameName(String name) {
        activity.onGameNameSet(name);
    }
}
