/*
 * Gson model of a played game, with its id from the "id" key and its last play time from
 * "lastTime".
 */
package com.cmcm.cmgame.bean;

import com.google.gson.annotations.SerializedName;

public class PlayGameBean {

    /**
     * Starts as an empty string, not null, so a missing id key leaves it empty.
     */
    @SerializedName(value = "id")
    private String gameId = "";

    /**
     * Stays 0 when lastTime is missing from the JSON.
     */
    @SerializedName(value = "lastTime")
    private long lastPlayTime = 0;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }
}
