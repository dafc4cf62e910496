/*
 * Extends the base media item with a title, duration and pixel size; writeToParcel appends them
 * after the base fields and the Parcel constructor reads them back in the same order.
 */
package com.zensavan.videoandsetting.picker.data;

import android.os.Parcel;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

/**
 * A video of the media picker with its title, duration and pixel size.
 */
public class VideoInfo extends MediaItem {
    private String title;
    private long duration;
    private int width;
    private int height;

    public VideoInfo() {
    }

    /**
     * Base fields come from item via MediaItem's copy constructor; a null item leaves them at
     * their defaults, including type INVALID.
     */
    public VideoInfo(MediaItem item, String title, long duration, int width, int height) {
        super(item);
        this.title = title;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    /**
     * Order here is base fields, title, duration, width, height, matching writeToParcel; changing
     * one side alone misreads the rest.
     */
    protected VideoInfo(Parcel in) {
        super(in);
        title = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
    }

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

    /**
     * Exposes the title field under the name accessor, so code reading names from audio and video
     * items calls the same method name.
     */
    public String getName() {
        return title;
    }

    public void setName(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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
}
