/*
 * Holds the details for running one H5 game, read from JSON under snake_case keys: page URL and
 * version, package root URL and version, channel id, a back_position number and a loading image.
 * The accessors keep the snake_case field names.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 游戏相关信息
 *
 */
public class H5Game {
    /**
     * Only a missing key keeps this empty-string default. Gson sets an explicit JSON null on
     * object fields, so these getters can still return null.
     */
    @SerializedName("h5_game_url")
    private String h5_game_url = "";

    @SerializedName("h5_game_ver")
    private String h5_game_ver = "";

    @SerializedName("pkg_root_url")
    private String pkg_root_url = "";

    @SerializedName("pkg_ver")
    private String pkg_ver = "";

    @SerializedName("game_channel_id")
    private String game_channel_id = "";

    /**
     * Defaults to 1, not 0, when the key is missing.
     */
    @SerializedName("back_position")
    private int back_position = 1;

    /**
     * The key gameLoadingImg is camelCase, unlike the other keys in this class.
     */
    @SerializedName("gameLoadingImg")
    private String gameLoadingImg = "";

    public String getH5_game_url() {
        return h5_game_url;
    }

    public void setH5_game_url(String h5_game_url) {
        this.h5_game_url = h5_game_url;
    }

    public String getH5_game_ver() {
        return h5_game_ver;
    }

    public void setH5_game_ver(String h5_game_ver) {
        this.h5_game_ver = h5_game_ver;
    }

    public String getPkg_root_url() {
        return pkg_root_url;
    }

    public void setPkg_root_url(String pkg_root_url) {
        this.pkg_root_url = pkg_root_url;
    }

    public String getPkg_ver() {
        return pkg_ver;
    }

    public void setPkg_ver(String pkg_ver) {
        this.pkg_ver = pkg_ver;
    }

    public String getGame_channel_id() {
        return game_channel_id;
    }

    public void setGame_channel_id(String game_channel_id) {
        this.game_channel_id = game_channel_id;
    }

    public int getBack_position() {
        return back_position;
    }

    public void setBack_position(int back_position) {
        this.back_position = back_position;
    }

    public String getGameLoadingImg() {
        return gameLoadingImg;
    }

    public void setGameLoadingImg(String gameLoadingImg) {
        this.gameLoadingImg = gameLoadingImg;
    }
}
