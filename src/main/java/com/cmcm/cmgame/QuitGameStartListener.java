package com.cmcm.cmgame;

/** A game picked in the quit-game list. */
public interface QuitGameStartListener {
    void onStart(String gameId);
}
