/*
 * Describes a tab card whose data key holds a list of CubeLayoutInfo entries, so each entry is
 * itself a layout block.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * tab实体类
 */
public class TabsDescInfo extends BaseCardDescInfo {
    @SerializedName("data")
    private List<CubeLayoutInfo> mData;

    public List<CubeLayoutInfo> getData() {
        return mData;
    }

    public void setData(List<CubeLayoutInfo> data) {
        mData = data;
    }
}
