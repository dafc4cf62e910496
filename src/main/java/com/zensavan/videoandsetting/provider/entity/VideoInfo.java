/*
 * Parcelable record for one video. It combines file facts, ad and promotion data copied from a
 * MediaEntity, a folder-based classification, and further state for selection, repair and
 * renaming. VideoInfoProvider fills it, and Parcel support lets it pass between Android components
 * with every field kept. Identity is the path alone, so equals and hashCode ignore all mutable
 * state, and two instances for the same file match in sets and list lookups.
 */
package com.zensavan.videoandsetting.provider.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public class VideoInfo implements Parcelable {
    /**
     * Values for classify. VIDEO_CLASSIFY_ALL equals the field's default, which VideoInfoProvider
     * leaves in place for folders it does not recognise.
     */
    public final static int VIDEO_CLASSIFY_ALL = 0;
    public final static int VIDEO_CLASSIFY_ORIGIN = 1;
    public final static int VIDEO_CLASSIFY_EDIT = 2;

    /**
     * Values for businessAttribute, tested by isPromotedVideo and isRetailerVideo and used by
     * MediaEntityProvider to pick promoted videos.
     */
    public final static int ATTRIBUTE_NORMAL = 0;
    public final static int ATTRIBUTE_PROMOTE = 1;
    public final static int ATTRIBUTE_RETAILER = 2;

    // 文件路径
    private String path;
    // 文件名称
    private String fileName;
    // 文件名称-不带后缀
    private String fileTitle;
    // 文件大小
    private long fileSize;
    // 文件时长
    private long durationMs;
    // 文件创建时间
    private long createTime;
    // 是否水印
    private boolean watermark;
    // 是否修复
    private boolean repaired;


    private int businessAttribute = ATTRIBUTE_NORMAL;
    // 广告组ID
    private long adSetId;
    // 广告ID
    private long[] adId;
    // 广告名称
    private String adName;
    // 广告描述
    private String adDesc;
    // 是否已经提交过推广链接
    private boolean submittedPromoteUrl;

    // 视频分类
    private int classify;

    /**
     * VideoInfoProvider does not fill repairState or repairProgress; both start at 0 and change
     * only through their setters and the Parcel.
     */
    private int repairState = 0;
    private int repairProgress;

    /**
     * VideoInfoProvider does not set selected or canRename; selected starts false and canRename
     * starts true.
     */
    private boolean selected;
    private boolean canRename = true;


    public VideoInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which differs from declaration
     * order (businessAttribute comes after adDesc). Adding, removing or reordering a field on one
     * side only shifts every later value. Booleans come back true for any nonzero byte.
     */
    protected VideoInfo(Parcel in) {
        path = in.readString();
        fileName = in.readString();
        fileTitle = in.readString();
        fileSize = in.readLong();
        durationMs = in.readLong();
        createTime = in.readLong();
        watermark = in.readByte() != 0;
        repaired = in.readByte() != 0;
        adSetId = in.readLong();
        // createLongArray returns null when a null array was written, so an unset adId stays null
        // after the round trip.
        adId = in.createLongArray();
        adName = in.readString();
        adDesc = in.readString();
        businessAttribute = in.readInt();
        submittedPromoteUrl = in.readByte() != 0;
        classify = in.readInt();
        repairState = in.readInt();
        repairProgress = in.readInt();
        selected = in.readByte() != 0;
        canRename = in.readByte() != 0;
    }

    /**
     * Parcelable requires this for unmarshalling; newArray only allocates, leaving every slot
     * null.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public boolean isRepaired() {
        return repaired;
    }

    public void setRepaired(boolean repaired) {
        this.repaired = repaired;
    }

    public long getAdSetId() {
        return adSetId;
    }

    public void setAdSetId(long adSetId) {
        this.adSetId = adSetId;
    }

    public long[] getAdId() {
        return adId;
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

    public int getBusinessAttribute() {
        return businessAttribute;
    }

    public void setBusinessAttribute(int businessAttribute) {
        this.businessAttribute = businessAttribute;
    }

    public boolean isSubmittedPromoteUrl() {
        return submittedPromoteUrl;
    }

    public void setSubmittedPromoteUrl(boolean submittedPromoteUrl) {
        this.submittedPromoteUrl = submittedPromoteUrl;
    }

    /**
     * Set by VideoInfoProvider from the parent folder. The Repaired folder also maps to
     * VIDEO_CLASSIFY_ORIGIN and is told apart only by isRepaired.
     */
    public int getClassify() {
        return classify;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public int getRepairState() {
        return repairState;
    }

    public void setRepairState(int repairState) {
        this.repairState = repairState;
    }

    public int getRepairProgress() {
        return repairProgress;
    }

    public void setRepairProgress(int repairProgress) {
        this.repairProgress = repairProgress;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * This check and isRetailerVideo cannot both be true, and a normal video passes neither.
     */
    public boolean isPromotedVideo() {
        return businessAttribute == ATTRIBUTE_PROMOTE;
    }

    public boolean isRetailerVideo() {
        return businessAttribute == ATTRIBUTE_RETAILER;
    }

    public boolean isCanRename() {
        return canRename;
    }

    public void setCanRename(boolean canRename) {
        this.canRename = canRename;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VideoInfo videoInfo = (VideoInfo) o;
        // Equality rests on the path alone, compared null-safely, so a copy with a different
        // selection or repair state still matches; hashCode hashes the same field so the two stay
        // consistent.
        return Objects.equals(path, videoInfo.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileTitle='" + fileTitle + '\'' +
                ", fileSize=" + fileSize +
                ", durationMs=" + durationMs +
                ", createTime=" + createTime +
                ", watermark=" + watermark +
                ", repaired=" + repaired +
                ", adSetId=" + adSetId +
                ", adId=" + Arrays.toString(adId) +
                ", adName='" + adName + '\'' +
                ", adDesc='" + adDesc + '\'' +
                ", businessAttribute=" + businessAttribute +
                ", submittedPromoteUrl=" + submittedPromoteUrl +
                ", classify=" + classify +
                ", repairState=" + repairState +
                ", repairProgress=" + repairProgress +
                ", selected=" + selected +
                ", canRename=" + canRename +
                '}';
    }

    /**
     * No file descriptors are written, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors the Parcel constructor: writes one byte per boolean, 1 or 0, and must keep the same
     * field order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(fileName);
        dest.writeString(fileTitle);
        dest.writeLong(fileSize);
        dest.writeLong(durationMs);
        dest.writeLong(createTime);
        dest.writeByte((byte) (watermark ? 1 : 0));
        dest.writeByte((byte) (repaired ? 1 : 0));
        dest.writeLong(adSetId);
        // writeLongArray accepts null, which createLongArray turns back into null on the read
        // side.
        dest.writeLongArray(adId);
        dest.writeString(adName);
        dest.writeString(adDesc);
        dest.writeInt(businessAttribute);
        dest.writeByte((byte) (submittedPromoteUrl ? 1 : 0));
        dest.writeInt(classify);
        dest.writeInt(repairState);
        dest.writeInt(repairProgress);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (canRename ? 1 : 0));
    }
}
