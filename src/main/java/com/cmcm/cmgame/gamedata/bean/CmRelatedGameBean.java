/*
 * Carries one game id that Gson maps from the JSON key "game_id"; callers can also set it
 * directly.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

public class CmRelatedGameBean {
    @SerializedName("game_id")
    private String gameId;

    public String getGameId() { return gameId; }
    public void setGameId(String gameId) { this.gameId = gameId; }
}
