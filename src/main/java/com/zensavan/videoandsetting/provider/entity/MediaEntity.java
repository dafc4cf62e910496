/*
 * Mutable record for one media file. MediaEntityProvider builds it from the media store, or
 * MediaPersistence loads it, and its values are later copied into VideoInfo or ImageInfo. Nothing
 * is validated, so the defaults carry meaning: durationMs starts at -1 for an unknown duration,
 * adName and adDesc start empty rather than null, and adId starts null.
 */
package com.zensavan.videoandsetting.provider.entity;

import java.util.Arrays;

public class MediaEntity {
    private int _id;

    // 文件路径
    private String path;
    // 文件时间
    private long createTime;
    // 文件时长
    private long durationMs = -1;
    // 是否水印
    private boolean watermark;

    /**
     * Compared against VideoInfo's ATTRIBUTE_ constants; the default 0 equals ATTRIBUTE_NORMAL.
     */
    private int businessAttribute;
    // 广告组ID
    private long adSetId;
    // 广告ID
    private long[] adId;
    // 广告名称
    private String adName = "";
    // 广告描述
    private String adDesc = "";
    // 是否已经提交过推广链接
    private boolean submittedPromoteUrl;


    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Held in seconds, either DATE_ADDED from the media store or lastModified divided by 1000; a
     * persisted record keeps whatever it was saved with.
     */
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * A value of zero or less is what getVideoEntity treats as missing before it falls back to the
     * file.
     */
    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public int getBusinessAttribute() {
        return businessAttribute;
    }

    public void setBusinessAttribute(int businessAttribute) {
        this.businessAttribute = businessAttribute;
    }

    public long getAdSetId() {
        return adSetId;
    }

    public void setAdSetId(long adSetId) {
        this.adSetId = adSetId;
    }

    /**
     * The array is returned and stored as the same reference, so changing its elements changes
     * this entity.
     */
    public long[] getAdId() {
        return this.adId;
    }

    public void setAdId(long[] adId) {
        this.adId = adId;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdDesc() {
        return adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    public boolean isSubmittedPromoteUrl() {
        return submittedPromoteUrl;
    }

    public void setSubmittedPromoteUrl(boolean submittedPromoteUrl) {
        this.submittedPromoteUrl = submittedPromoteUrl;
    }

    /**
     * Arrays.toString prints adId's elements, or null when it is unset.
     */
    @Override
    public String toString() {
        return "MediaEntity{" +
                "_id=" + _id +
                ", path='" + path + '\'' +
                ", createTime=" + createTime +
                ", durationMs=" + durationMs +
                ", watermark=" + watermark +
                ", businessAttribute=" + businessAttribute +
                ", adSetId=" + adSetId +
                ", adId=" + Arrays.toString(adId) +
                ", adName='" + adName + '\'' +
                ", adDesc='" + adDesc + '\'' +
                ", submittedPromoteUrl=" + submittedPromoteUrl +
                '}';
    }
}
