/*
 * Casual-game entry that both extends AppBean and holds a separate AppBean reference, adding hot,
 * banner, play count, category type, played and start-time fields. Through GameData it reports its
 * category type as the data type and a fixed game type of 2.
 */
package com.quick.gamebox.game.model;

import com.milavia.ad.sdk.h_2;
import com.lorrodex.sdk.beans.AppBean;

public class CasUalAppData extends AppBean implements GameData {
    /**
     * A separate AppBean from the one this object inherits from; setting this field does not copy
     * anything into the inherited fields.
     */
    private AppBean appBean;

    /**
     * 是否热门游戏
     */
    private boolean hot;

    /**
     * 游戏的banner
     */

    private String banner;

    private int playCount;


    /***
     * 游戏分类type
     */

    private int type;

    /**
     * 是否玩过
     */

    private boolean played;

    private long startTime ;

    public boolean ishot() {
        return this.hot;
    }

    public void sethot(boolean hot) {
        this.hot = hot;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Unlike Apps, the data type here is the category type and not a cloud type.
     */
    @Override
    public int getDataType() {
        return type;
    }

    @Override
    public long getAppStartTime() {
        return getStartTime();
    }

    public AppBean getAppBean() {
        return appBean;
    }

    public void setAppBean(AppBean appBean) {
        this.appBean = appBean;
    }

    /**
     * 广告相关
     */
    public h_2 cacheAd = null;

    /**
     * Fixed at 2 for every instance, whatever type holds.
     */
    @Override
    public int getGameType() {
        return 2;
    }
}
