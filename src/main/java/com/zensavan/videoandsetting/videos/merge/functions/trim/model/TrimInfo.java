/*
 * Holds one item's trim range as start and end times, plus a trim mode. update copies all three
 * fields from another instance, but equality compares only the range.
 */
package com.zensavan.videoandsetting.videos.merge.functions.trim.model;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;

public class TrimInfo {
    /**
     * 开始时间
     */
    public long startTime;
    /**
     * 结束时间
     */
    public long endTime;

    public int trimMode = MergeItem.TRIM_MODE_NONE;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TrimInfo)) {
            return false;
        }
        TrimInfo other = (TrimInfo) obj;
        // trimMode is left out, so two ranges that differ only in mode are equal.
        return this.startTime == other.startTime && this.endTime == other.endTime;
    }

    public void update(TrimInfo trimInfo) {
        this.startTime = trimInfo.startTime;
        this.endTime = trimInfo.endTime;
        this.trimMode = trimInfo.trimMode;
    }
}
