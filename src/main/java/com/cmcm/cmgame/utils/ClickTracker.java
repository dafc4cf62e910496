/*
 * Launches a game and reports taps on it. isFastClick filters repeated taps through one shared
 * timestamp, and track sends the click event. startGame marks the game as played, loads its
 * related games, records the play, tells the host's start listener, and then opens the game
 * activity.
 */
package com.cmcm.cmgame.utils;

import android.os.SystemClock;

import com.cmcm.cmgame.GameStartListener;
import com.cmcm.cmgame.activity.H5GameActivity;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.related.RelatedGameCache;
import com.cmcm.cmgame.report.EventReporter;

/**
 * Starts a chosen game and keeps double taps out.
 */
public class ClickTracker {
    private static long lastClickTime;

    /** True for a second tap within 800 ms. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // The first tap ever sees a timestamp of 0 and is never fast. Taps at 1000 ms and then
        // 1500 ms differ by 500, which is under 800, so the second tap is fast. Every call moves
        // the timestamp, whether the tap was fast or not.
        boolean fast = lastClickTime != 0 && now - lastClickTime < 800;
        lastClickTime = now;
        return fast;
    }

    public static void track(GameInfo game, EventReporter.EventParams params) {
        // A null params sends empty strings for page, section title and style, and 0 for both
        // indexes.
        EventReporter.getInstance().reportGameClick(game.getGameId(), "", game.getTypeTagList(),
                params == null ? "" : params.page, params == null ? "" : params.sectionTitle,
                params == null ? "" : params.style, params == null ? 0 : params.sectionIndex,
                params == null ? 0 : params.position);
    }

    public static void startGame(GameInfo game, EventReporter.EventParams params) {
        if (game == null) {
            return;
        }
        PreferenceUtils.putBoolean("game_played_flag_" + game.getGameId(), true);
        RelatedGameCache.load(game.getGameId());
        com.cmcm.cmgame.GameListLoader.recordPlay(game.getGameId());
        GameStartListener listener = AppContext.getGameStartListener();
        if (listener != null) {
            listener.onStart(game.getGameId());
        }
        H5GameActivity.showGame(AppContext.getContext(), game, params);
    }
}
