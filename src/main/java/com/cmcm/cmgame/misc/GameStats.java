package com.cmcm.cmgame.misc;

import android.view.MotionEvent;

import com.cmcm.cmgame.GameProgressListener;
import com.cmcm.cmgame.PlayTimeTracker;
import com.cmcm.cmgame.utils.AppContext;

/**
 * Entering and leaving a game page: play time runs from enter, stops on pause and goes on with
 * the next touch; the host's progress listener hears each leave (event 2) with the seconds played.
 */
public class GameStats {
    private static final GameStats INSTANCE = new GameStats();
    private String gameId;
    private int touches;

    public static GameStats getInstance() {
        return INSTANCE;
    }

    public void onGameEnter(String id) {
        gameId = id;
        touches = 0;
        PlayTimeTracker.getInstance().start();
        notifyProgress(1);
    }

    public void onGameLeave(String id) {
        PlayTimeTracker.getInstance().stop();
        notifyProgress(2);
    }

    public void onPause() {
        PlayTimeTracker.getInstance().stop();
    }

    public void recordTouch(MotionEvent event, String id) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touches++;
            if (!AppContext.isGameExiting()) {
                PlayTimeTracker.getInstance().resume();
            }
        }
    }

    public int getTouches() {
        return touches;
    }

    private void notifyProgress(int event) {
        GameProgressListener listener = AppContext.getGameProgressListener();
        if (listener != null && gameId != null) {
            listener.onProgress(gameId, event, PlayTimeTracker.getInstance().getPlayTimeInSeconds(), "");
        }
    }
}
