package com.zensavan.videoandsetting.videos.local.data;

/**
 * One row of the local video list: its view type (see CardInfoManager.DATA_TYPE_*) and the
 * object the row shows (VideoInfo, RepairVideoInfo, ...).
 */
public class CardInfo {
    private int type;
    private Object data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
