/*
 * Holds the fields of one recorded media item: its file path, creation time, duration, watermark
 * and business-attribute values, and the ad set, ad ids, name and description tied to it. Fields
 * are set and read one by one with no checks or derived values, and toString gathers them all into
 * a single line for logging.
 */
package com.zensavan.media;

import java.util.Arrays;

public class MediaEntity2 {
    private String adDesc = "";
    private long[] adIds;
    private String adName = "";
    private long adSetId;
    private int businessAttribute;
    private long createTime;
    /**
     * Starts at -1 rather than 0, so an entity whose duration was never set reports -1.
     */
    private long durationMs = -1L;
    private String path;
    /**
     * It has a setter but no getter and is read only by toString, where it appears as _id.
     */
    private int rowId;
    private boolean submittedPromoteUrl;
    private boolean watermark;

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getDurationMs() {
        return this.durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isWatermark() {
        return this.watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public int getBusinessAttribute() {
        return this.businessAttribute;
    }

    public void setBusinessAttribute(int businessAttribute) {
        this.businessAttribute = businessAttribute;
    }

    public long getAdSetId() {
        return this.adSetId;
    }

    public void setAdSetId(long adSetId) {
        this.adSetId = adSetId;
    }

    public long[] getAdIds() {
        return this.adIds;
    }

    public void setAdIds(long[] adIds) {
        this.adIds = adIds;
    }

    public String getAdName() {
        return this.adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdDesc() {
        return this.adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    public boolean isSubmittedPromoteUrl() {
        return this.submittedPromoteUrl;
    }

    public void setSubmittedPromoteUrl(boolean submittedPromoteUrl) {
        this.submittedPromoteUrl = submittedPromoteUrl;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the ids as a bracketed list, or "null" when none were set; adName
        // and adDesc start as empty strings, so they print as '' until set.
        return "MediaEntity{_id=" + this.rowId + ", path='" + this.path + '\'' + ", createTime=" + this.createTime + ", durationMs=" + this.durationMs + ", watermark=" + this.watermark + ", businessAttribute=" + this.businessAttribute + ", adSetId=" + this.adSetId + ", adId=" + Arrays.toString(this.adIds) + ", adName='" + this.adName + '\'' + ", adDesc='" + this.adDesc + '\'' + ", submittedPromoteUrl=" + this.submittedPromoteUrl + '}';
    }
}
