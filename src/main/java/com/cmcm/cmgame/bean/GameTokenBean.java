/*
 * Gson model of a game token and its expiry time, read from the game_token and expire_time keys.
 */
package com.cmcm.cmgame.bean;

import com.google.gson.annotations.SerializedName;

public class GameTokenBean {

    @SerializedName(value = "game_token")
    private String game_token;

    /**
     * Starts at 0 through the initializer and stays 0 when expire_time is missing from the JSON.
     */
    @SerializedName(value = "expire_time")
    private long expire_time = 0;

    public String getGame_token() {
        return game_token;
    }

    public void setGame_token(String game_token) {
        this.game_token = game_token;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }
}
