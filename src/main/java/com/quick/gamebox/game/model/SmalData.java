/*
 * Plain holder for one small game: name, icon URL, description, game URL and a player count. It
 * does not implement GameData, so it carries no data type or game type of its own.
 */
package com.quick.gamebox.game.model;

public class SmalData {

    private String name;
    private String icon_url;
    private String desc;
    private String game_url;
    /**
     * Kept as a String, so no numeric parsing or validation happens here.
     */
    private String players;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }

    public String getGame_url() {
        return game_url;
    }

    public String getPlayers() {
        return players;
    }

    public void setPlayers(String players) {
        this.players = players;
    }
}
