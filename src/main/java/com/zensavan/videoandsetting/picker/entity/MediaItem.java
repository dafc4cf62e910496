/*
 * Describes one media file with its id, path, type, date added, size and priority, and serves as
 * the base that the image, video and audio types extend through the copy constructor and the
 * protected Parcel constructor. Equality and hashing use only the path. Subclasses parcel these
 * six fields first and then their own, so the field order here fixes where every subclass's data
 * starts.
 */
package com.zensavan.videoandsetting.picker.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One media file found by the picker loaders: MediaStore id, path, type, date added, size and the
 * priority its folder sorts by. Identity is the path.
 */
public class MediaItem implements Parcelable, Priority {

    /**
     * value is used as the adapters' item view type.
     */
    public enum MediaType {
        /**
         * Each value equals the constant's ordinal, and parceling stores the ordinal, so
         * reordering constants changes how parceled types decode.
         */
        INVALID(0), IMAGE(1), VIDEO(2), AUDIO(3);

        public final int value;

        MediaType(int value) {
            this.value = value;
        }
    }

    private int id;
    private String path;
    private MediaType type = MediaType.INVALID;
    private long dateAdded;
    private long size;
    private int priority = PRIORITY_OTHER;

    public MediaItem() {
    }

    /**
     * Copies the fields read by the base loader into a subclass instance.
     */
    public MediaItem(MediaItem item) {
        // A null item leaves every field at its default: id 0, null path, type INVALID, priority
        // PRIORITY_OTHER.
        if (item != null) {
            this.id = item.id;
            this.path = item.path;
            this.type = item.type;
            this.dateAdded = item.dateAdded;
            this.size = item.size;
            this.priority = item.priority;
        }
    }

    /**
     * Size is not a parameter and stays 0 until setSize is called.
     */
    public MediaItem(int id, String path, int priority, long dateAdded, MediaType type) {
        this.id = id;
        this.path = path;
        this.priority = priority;
        this.dateAdded = dateAdded;
        this.type = type;
    }

    protected MediaItem(Parcel in) {
        id = in.readInt();
        path = in.readString();
        // Looks the type up by ordinal; a null type was written as 0 and so comes back as INVALID.
        type = MediaType.values()[in.readInt()];
        dateAdded = in.readLong();
        size = in.readLong();
        priority = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        // Stores the ordinal, not value; for these constants the two are the same number.
        dest.writeInt(type == null ? 0 : type.ordinal());
        dest.writeLong(dateAdded);
        dest.writeLong(size);
        dest.writeInt(priority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a plain MediaItem; subclasses declare their own CREATOR so they unparcel as their
     * own type.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaItem)) {
            return false;
        }
        // Compares paths only, so a VideoInfo and an ImageInfo with the same path are equal, and
        // two items with null paths are equal.
        return TextUtils.equals(path, ((MediaItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
