/*
 * Gson model for a game-info reply: the BaseRes envelope plus an order_version number and a
 * GameInfoWrapper list under data. A missing key leaves the field at its default, 0 or null.
 */
package com.cmcm.cmgame.gamedata.response;

import com.cmcm.cmgame.gamedata.bean.GameInfoWrapper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取游戏信息
 */

public class GetGameInfoRes extends BaseRes{

    @SerializedName("order_version")
    private int mOrderVersion;
    @SerializedName("data")
    private List<GameInfoWrapper> mData;

    public int getOrderVersion() {
        return mOrderVersion;
    }

    public void setOrderVersion(int orderVersion) {
        mOrderVersion = orderVersion;
    }

    public List<GameInfoWrapper> getData() {
        return mData;
    }

    public void setData(List<GameInfoWrapper> data) {
        mData = data;
    }

}
