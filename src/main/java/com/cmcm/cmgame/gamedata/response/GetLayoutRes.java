/*
 * Gson model for a layout reply. Beside the BaseRes envelope it holds an order_version number, a
 * cursor string, the CubeLayoutInfo list under layout and the GameInfoWrapper list under data. It
 * uses the same order_version and data keys as GetGameInfoRes and adds layout and cursor. Missing
 * keys leave 0 or null.
 */
package com.cmcm.cmgame.gamedata.response;

import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.bean.GameInfoWrapper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLayoutRes extends BaseRes {

    @SerializedName("order_version")
    private int mOrderVersion;
    /**
     * Held as an opaque string; nothing here parses it.
     */
    @SerializedName("cursor")
    private String mCursor;
    @SerializedName("layout")
    private List<CubeLayoutInfo> mLayout;
    @SerializedName("data")
    private List<GameInfoWrapper> mData;

    public int getOrderVersion() {
        return mOrderVersion;
    }

    public void setOrderVersion(int orderVersion) {
        mOrderVersion = orderVersion;
    }

    public String getCursor() {
        return mCursor;
    }

    public void setCursor(String cursor) {
        mCursor = cursor;
    }

    public List<CubeLayoutInfo> getLayout() {
        return mLayout;
    }

    public void setLayout(List<CubeLayoutInfo> layout) {
        mLayout = layout;
    }

    public List<GameInfoWrapper> getData() {
        return mData;
    }

    public void setData(List<GameInfoWrapper> data) {
        mData = data;
    }

}
