package com.quick.gamebox.game.model;

/**
 * A mini game of the H5 game SDK (id, icon, name, last play time) as a list entry.
 */
public class NewSmallData implements GameData {
    private String gameId;
    private String iconUrl;
    private String name;
    private long startTime;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public int getDataType() {
        return 3;
    }

    @Override
    public long getAppStartTime() {
        return startTime;
    }

    /** Small H5 games are game type 3 (cloud 1, casual 2). */
    @Override
    public int getGameType() {
        return 3;
    }
}
