/*
 * Holds one game's data as parsed by Gson from JSON: ids, name, icons, type fields, a category
 * config object, tags, and nested H5Game, H5Extend and H5GameADConfig objects. Gson calls the
 * no-arg constructor, so any field left out of the JSON keeps its initializer, such as an empty
 * string or type 1. Two transient fields, a screen point and a report-visibility flag, live only
 * in memory and never reach JSON. clone gives a shallow copy that shares every nested object with
 * the original.
 */
package com.cmcm.cmgame.gamedata.bean;

import android.graphics.Point;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 游戏信息及其相关的游戏配置信息
 *
 */
public class GameInfo implements Cloneable{

    /**
     * Read from the key game_id; an empty string, not null, when the key is missing.
     */
    @SerializedName("game_id")
    private String gameId = "";

    @SerializedName("game_id_server")
    private int gameIdServer = 0;

    /**
     * The JSON key matches the field name; false when absent.
     */
    @SerializedName("isBQGame")
    private boolean isBQGame;

    @SerializedName("game_name")
    private String name = "";

    /** 游戏图标. */
    @SerializedName("game_icon_url")
    private String iconUrl = "";

    /** 游戏类型. */
    @SerializedName("type")
    private int type = 1;

    /** 游戏类别. */
    @SerializedName("cat_cfg")
    private JsonObject catCfg;

    @SerializedName("h5Game")
    private H5Game h5Game;

    @SerializedName("extend")
    private H5Extend h5Extend;

    @SerializedName("h5GameADConfig")
    private H5GameADConfig h5GameADConfig;

    @SerializedName("game_type")
    private String gameType = "";

    /**
     * Read and written under the key haveSetState; only its setter changes it here.
     */
    @SerializedName("haveSetState")
    private boolean haveSetState;

    @SerializedName("slogan")
    private String slogan = "";

    @SerializedName("game_icon_url_square")
    private String iconUrlSquare = "";

    @SerializedName("type_tag")
    private ArrayList<String> typeTagList;

    /**
     * Has no SerializedName, so Gson reads and writes this field and lastPlayTime under their
     * field names. Both stay 0 when absent.
     */
    private int showType = 0;

    private long lastPlayTime = 0;

    /**
     * Being transient, Gson leaves it null after parsing and never writes it.
     */
    private transient Point mPoint;

    /**
     * Transient but initialized to true, and the no-arg constructor keeps that value after
     * parsing, so every parsed game starts out flagged as needing a visibility report.
     */
    private transient boolean mNeedReportVisible = true;

    public GameInfo() {

    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public int getGameIdServer() {
        return gameIdServer;
    }

    public void setGameIdServer(int gameIdServer) {
        this.gameIdServer = gameIdServer;
    }

    public boolean isBQGame() {
        return isBQGame;
    }

    public void setBQGame(boolean BQGame) {
        isBQGame = BQGame;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public JsonObject getCatCfg() {
        return catCfg;
    }

    public void setCatCfg(JsonObject catCfg) {
        this.catCfg = catCfg;
    }

    public H5Game getH5Game() {
        return h5Game;
    }

    public void setH5Game(H5Game h5Game) {
        this.h5Game = h5Game;
    }

    public H5Extend getH5Extend() {
        return h5Extend;
    }

    public void setH5Extend(H5Extend h5Extend) {
        this.h5Extend = h5Extend;
    }

    public H5GameADConfig getH5GameADConfig() {
        return h5GameADConfig;
    }

    public void setH5GameADConfig(H5GameADConfig h5GameADConfig) {
        this.h5GameADConfig = h5GameADConfig;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public boolean isHaveSetState() {
        return haveSetState;
    }

    public void setHaveSetState(boolean state) {
        this.haveSetState = state;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public String getIconUrlSquare() {
        return iconUrlSquare;
    }

    public void setIconUrlSquare(String iconUrlSquare) {
        this.iconUrlSquare = iconUrlSquare;
    }

    public ArrayList<String> getTypeTagList() {
        return typeTagList;
    }

    public void setTypeTagList(ArrayList<String> typeTagList) {
        this.typeTagList = typeTagList;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public boolean isNeedReportVisible() {
        return mNeedReportVisible;
    }

    public void setNeedReportVisible(boolean needReportVisible) {
        mNeedReportVisible = needReportVisible;
    }

    public Point getPoint() {
        return mPoint;
    }

    public void setPoint(Point point) {
        mPoint = point;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    /**
     * Object.clone copies fields one by one, so the copy shares catCfg, h5Game, h5Extend,
     * h5GameADConfig, typeTagList and mPoint with the original. If cloning throws, the error is
     * logged and this same instance is returned.
     */
    @Override
    public GameInfo clone() {
        try {
            return (GameInfo) super.clone();
        } catch (Exception e) {
            Log.e("TAG", "clone ", e);
        }
        return this;
    }
}
