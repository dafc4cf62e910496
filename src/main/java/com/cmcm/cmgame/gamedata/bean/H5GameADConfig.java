/*
 * Holds two ad delay settings read from JSON, each keeping its default when its key is missing.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

public class H5GameADConfig {
    /**
     * Defaults to 2 here and to 1 for dailydelay; this class does not state the unit.
     */
    @SerializedName("firstinteractiondelay")
    private int firstinteractiondelay = 2; //首次插屏广告的延迟

    @SerializedName("dailydelay")
    private int dailydelay = 1;//每日延迟

    public int getFirstinteractiondelay() {
        return firstinteractiondelay;
    }

    public void setFirstinteractiondelay(int firstinteractiondelay) {
        this.firstinteractiondelay = firstinteractiondelay;
    }

    public int getDailydelay() {
        return dailydelay;
    }

    public void setDailydelay(int dailydelay) {
        this.dailydelay = dailydelay;
    }
}
