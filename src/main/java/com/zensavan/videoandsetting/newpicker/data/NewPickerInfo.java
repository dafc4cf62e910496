/*
 * Holds one picker entry's file fields plus its folder name, order and file count, and moves them
 * between components as a Parcelable. writeToParcel and the Parcel constructor use the same fixed
 * field order, so a field added to one must go at the same spot in the other. Equality and hashing
 * look only at the path, so entries with equal paths collapse in sets and maps whatever their
 * other fields hold.
 */
package com.zensavan.videoandsetting.newpicker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A video or image of the new media picker (also a folder entry of its folder list, which uses
 * path as the cover, folderName and folderFileSize). Identity is the path.
 */
public class NewPickerInfo implements Parcelable {
    private long id;
    private String path;
    private long size;
    private String title;
    private long createTime;
    private String mimeType;
    private int width;
    private int height;
    private long duration;
    private int dataType;
    private String folderName;
    private int folderOrder;
    private int folderFileSize;

    public NewPickerInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (long, string, long, string and
     * so on); reordering either side without the other misreads every later field.
     */
    protected NewPickerInfo(Parcel in) {
        id = in.readLong();
        path = in.readString();
        size = in.readLong();
        title = in.readString();
        createTime = in.readLong();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        dataType = in.readInt();
        folderName = in.readString();
        folderOrder = in.readInt();
        folderFileSize = in.readInt();
    }

    /**
     * The three strings may be null; Parcel.writeString accepts null and the constructor reads it
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(title);
        dest.writeLong(createTime);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeInt(dataType);
        dest.writeString(folderName);
        dest.writeInt(folderOrder);
        dest.writeInt(folderFileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel and Intent extras rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<NewPickerInfo> CREATOR = new Creator<NewPickerInfo>() {
        @Override
        public NewPickerInfo createFromParcel(Parcel in) {
            return new NewPickerInfo(in);
        }

        @Override
        public NewPickerInfo[] newArray(int size) {
            return new NewPickerInfo[size];
        }
    };

    /**
     * By MIME type, so "video" and "video/mp4" both count.
     */
    public boolean isVideo() {
        // Case-insensitive substring test: "VIDEO/MP4" lowercases to "video/mp4" and matches,
        // while a null type returns false rather than throwing.
        return mimeType != null && mimeType.toLowerCase().contains("video");
    }

    /**
     * Same substring test as isVideo but with "image"; a type containing both words would make
     * both methods return true.
     */
    public boolean isImage() {
        return mimeType != null && mimeType.toLowerCase().contains("image");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getFolderOrder() {
        return folderOrder;
    }

    public void setFolderOrder(int folderOrder) {
        this.folderOrder = folderOrder;
    }

    public int getFolderFileSize() {
        return folderFileSize;
    }

    public void setFolderFileSize(int folderFileSize) {
        this.folderFileSize = folderFileSize;
    }

    /**
     * Compares paths only; TextUtils.equals treats two null paths as equal, so two entries without
     * a path are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewPickerInfo)) {
            return false;
        }
        return TextUtils.equals(path, ((NewPickerInfo) o).path);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal entries always share a hash; a null
        // path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}
