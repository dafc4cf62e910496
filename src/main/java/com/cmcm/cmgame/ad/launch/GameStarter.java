package com.cmcm.cmgame.ad.launch;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.cmcm.cmgame.activity.H5GameActivity;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.report.EventReporter;

/**
 * Opens game pages, and keeps the reward video on screen so a home press can clear it.
 */
public class GameStarter {
    private static TTRewardVideoAd showingReward;
    private static String showingKey;

    public static void openGame(Context context, GameInfo gameInfo, EventReporter.EventParams reportBean) {
        H5GameActivity.startGame(context, gameInfo, reportBean);
    }

    public static String getTTAdKey() {
        return GameConfigs.getRewardVideoId();
    }

    public static synchronized void setShowingReward(String key, TTRewardVideoAd ad) {
        showingKey = key;
        showingReward = ad;
    }

    /** Closes the reward video of this key if it is on screen; true when one was closed. */
    public static synchronized boolean clearTTReward(Context context, String key) {
        if (showingReward == null || key == null || !key.equals(showingKey) || !showingReward.isShowing()) {
            return false;
        }
        TTRewardVideoAd ad = showingReward;
        showingReward = null;
        ad.dismiss();
        return true;
    }
}
