/*
 * Shows one interstitial over the given activity while a game loads, using the game-load code id
 * from GameConfigs; release destroys it.
 */
package com.cmcm.cmgame.ad;

import android.app.Activity;

import com.cmcm.cmgame.core.ad.InteractionAd;
import com.cmcm.cmgame.gamedata.GameConfigs;

/** The interstitial shown while a game loads. */
public class LoadingCardAd {
    private final Activity activity;
    private InteractionAd interactionAd;

    public LoadingCardAd(Activity activity) {
        this.activity = activity;
    }

    public void show(String gameId) {
        // Any earlier interstitial is destroyed first, so repeated calls hold at most one.
        release();
        interactionAd = new InteractionAd(activity);
        interactionAd.load(GameConfigs.getGameLoadExAdId());
    }

    public void release() {
        if (interactionAd != null) {
            interactionAd.destroy();
            interactionAd = null;
        }
    }
}
