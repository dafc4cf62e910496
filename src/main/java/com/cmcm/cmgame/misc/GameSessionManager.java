/*
 * Singleton that remembers which game exited last. On each exit it clears the shared exiting flag
 * and calls the host's finish listener if one is set.
 */
package com.cmcm.cmgame.misc;

import com.cmcm.cmgame.GameFinishListener;
import com.cmcm.cmgame.utils.AppContext;

/**
 * End of a game session: the host's finish listener hears it.
 */
public class GameSessionManager {
    private static final GameSessionManager INSTANCE = new GameSessionManager();
    private String lastExitedGame;

    public static GameSessionManager getInstance() {
        return INSTANCE;
    }

    public void onGameExit(String gameId) {
        lastExitedGame = gameId;
        // The flag is cleared before the listener runs, so from here on GameStats.recordTouch can
        // resume play time on a touch.
        AppContext.setGameExiting(false);
        GameFinishListener listener = AppContext.getGameFinishListener();
        if (listener != null) {
            listener.onFinish();
        }
    }

    public String getLastExitedGame() {
        return lastExitedGame;
    }
}
