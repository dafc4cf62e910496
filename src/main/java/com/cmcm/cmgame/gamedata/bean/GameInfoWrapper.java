/*
 * Pairs a game id with its full GameInfo as parsed from JSON. The two ids are separate fields, and
 * nothing here checks that they match.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

/**
 * GameInfo包装类
 */
public class GameInfoWrapper {
    @SerializedName("game_id")
    private String mGameId;
    @SerializedName("info")
    private GameInfo mInfo;

    public String getGameId() {
        return mGameId;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public GameInfo getInfo() {
        return mInfo;
    }

    public void setInfo(GameInfo info) {
        mInfo = info;
    }
}
