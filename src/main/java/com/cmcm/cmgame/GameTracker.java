/*
 * Singleton that holds the url and id of the current game and counts touch-downs on it. setGame
 * resets the count, and every accessor is synchronized, so the input thread and readers see
 * consistent values.
 */
package com.cmcm.cmgame;

import android.view.MotionEvent;

/**
 * The game on screen and how often it is touched.
 */
public class GameTracker {
    private static final GameTracker INSTANCE = new GameTracker();
    private String gameUrl;
    private String gameId;
    private int touches;

    public static GameTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void setGame(String url, String id) {
        gameUrl = url;
        gameId = id;
        touches = 0;
    }

    public synchronized void onTouch(MotionEvent event) {
        // Only ACTION_DOWN counts, so one tap with its moves and its up event adds exactly 1.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touches++;
        }
    }

    public synchronized String getGameId() {
        return gameId;
    }

    public synchronized String getGameUrl() {
        return gameUrl;
    }

    public synchronized int getTouches() {
        return touches;
    }
}
