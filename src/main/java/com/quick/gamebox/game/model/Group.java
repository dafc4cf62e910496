/*
 * Titled block of Apps entries with an area id and a show-more flag, placed among GameData entries
 * as one item. It reports fixed values instead of per-game data: data type 1024, start time 0 and
 * game type 0.
 */
package com.quick.gamebox.game.model;

import java.util.List;

public class Group implements GameData {

    private List<Apps> apps;
    private String title;
    private int areaId;
    private boolean isShowMore;

    /**
     * Stores the given list itself, so later changes to that list show through getApps, and null
     * stays null.
     */
    public void setApps(List<Apps> apps){
    this.apps = apps;
    }
    public List<Apps> getApps(){
        return this.apps;
    }
    public void setTitle(String title){
        this.title = title;
    }
    public String getTitle(){
        return this.title;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public int getAreaId() {
        return areaId;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    public void setShowMore(boolean showMore) {
        isShowMore = showMore;
    }

    @Override
    public long getAppStartTime() {
        return 0;
    }

    @Override
    public int getDataType() {
        return 1024;
    }
    @Override
    public int getGameType() {
        return 0;
    }
}
