/*
 * Holds extension settings for a game, read from JSON under short keys: three ad unit ids, a
 * server-side game id, an orientation flag, an icon URL and a menu style string.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 游戏extend信息配置
 *
 */
public class H5Extend {
    /**
     * Read from the key rvadid. Its getter and setter are named RewardVideoID rather than after
     * the field, and all three ad id fields default to empty strings.
     */
    @SerializedName("rvadid")
    private String rewardvideoid = "";//激励视频

    @SerializedName("fvadid")
    private String fullvideoid = "";//全屏广告

    @SerializedName("exadId")
    private String expressInteractionId = "";//模版插屏

    /**
     * Uses the same JSON key as the gameIdServer field in GameInfo; 0 when absent.
     */
    @SerializedName("game_id_server")
    private int gameIdServer = 0;

    /**
     * Read from the key hp; false, meaning portrait, when the key is missing.
     */
    @SerializedName("hp")
    private boolean isLandscapeGame = false; //true横屏、false竖屏

    /**
     * Unlike the ad ids, this field and menuStyle have no initializer and stay null when their
     * keys are absent.
     */
    @SerializedName("game_icon_url_open")
    private String gameIconUrlOpen;

    @SerializedName("menu_style")
    private String menuStyle;

    public String getRewardVideoID() {
        return rewardvideoid;
    }

    public void setRewardVideoID(String rewardvideoid) {
        this.rewardvideoid = rewardvideoid;
    }

    public String getFullVideoID() {
        return fullvideoid;
    }

    public void setFullVideoID(String fullvideoid) {
        this.fullvideoid = fullvideoid;
    }

    public String getExpressInteractionID() {
        return expressInteractionId;
    }

    public void setExpressInteractionID(String expressInteractionId) {
        this.expressInteractionId = expressInteractionId;
    }

    public int getGameIdServer() {
        return gameIdServer;
    }

    public void setGameIdServer(int gameIdServer) {
        this.gameIdServer = gameIdServer;
    }

    public String getGameIconUrlOpen() {
        return gameIconUrlOpen;
    }

    public void setGameIconUrlOpen(String gameIconUrlOpen) {
        this.gameIconUrlOpen = gameIconUrlOpen;
    }

    public boolean isLandscapeGame() {
        return isLandscapeGame;
    }

    public void setLandscapeGame(boolean landscapeGame) {
        isLandscapeGame = landscapeGame;
    }

    public String getMenuStyle() {
        return menuStyle;
    }

    public void setMenuStyle(String menuStyle) {
        this.menuStyle = menuStyle;
    }
}
