/*
 * Extends the base media item with width and height, and parcels them after the base fields in
 * that order.
 */
package com.zensavan.videoandsetting.picker.data;

import android.os.Parcel;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

/**
 * An image of the media picker with its pixel size.
 */
public class ImageInfo extends MediaItem {
    private int width;
    private int height;

    public ImageInfo() {
    }

    /**
     * Takes the base fields from item through MediaItem's copy constructor, which leaves them at
     * their defaults when item is null.
     */
    public ImageInfo(MediaItem item, int width, int height) {
        super(item);
        this.width = width;
        this.height = height;
    }

    /**
     * Base fields are read first to match writeToParcel, then width before height.
     */
    protected ImageInfo(Parcel in) {
        super(in);
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Shadows MediaItem.CREATOR so a parceled image comes back as an ImageInfo.
     */
    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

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
}
