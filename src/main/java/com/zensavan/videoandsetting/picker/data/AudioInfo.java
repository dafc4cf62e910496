/*
 * Extends the base media item with a track name, duration, album id, a downloaded flag and a
 * category index, plus play state, download state and progress held only in memory. Parceling
 * writes the base fields first and then the five own fields; the two states and the progress are
 * not written, so an unparceled copy starts at PREPARED with progress 0.
 */
package com.zensavan.videoandsetting.picker.data;

import android.os.Parcel;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

/**
 * A local or online music item of the music picker, with its play and download state.
 */
public class AudioInfo extends MediaItem {

    public enum State {
        PREPARED, PLAYING, STOPPED, ERROR
    }

    public enum DownloadState {
        PREPARED, DOWNLOADING, COMPLETED
    }

    private String name;
    private long duration;
    private int albumId;
    private boolean isDownload;
    private int categoryIndex;
    private State state = State.PREPARED;
    private DownloadState downloadState = DownloadState.PREPARED;
    /**
     * Not parceled, so it is lost whenever the item passes through a Parcel.
     */
    private int downloadProgress;

    public AudioInfo() {
    }

    /**
     * Copies the base fields from item through MediaItem's copy constructor; categoryIndex stays 0
     * and both states stay PREPARED.
     */
    public AudioInfo(MediaItem item, String name, long duration, int albumId, boolean isDownload) {
        super(item);
        this.name = name;
        this.duration = duration;
        this.albumId = albumId;
        this.isDownload = isDownload;
    }

    /**
     * super(in) must run first because writeToParcel writes the base fields before these; the
     * remaining reads follow the write order exactly.
     */
    protected AudioInfo(Parcel in) {
        super(in);
        name = in.readString();
        duration = in.readLong();
        albumId = in.readInt();
        // The flag travels as one byte, 1 for true and 0 for false, so any non-zero byte reads as
        // true.
        isDownload = in.readByte() != 0;
        categoryIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeLong(duration);
        dest.writeInt(albumId);
        dest.writeByte((byte) (isDownload ? 1 : 0));
        dest.writeInt(categoryIndex);
    }

    /**
     * Declared here so unparceling yields an AudioInfo rather than the base class's MediaItem.
     */
    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            return new AudioInfo(in);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public boolean isDownloaded() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }
}
