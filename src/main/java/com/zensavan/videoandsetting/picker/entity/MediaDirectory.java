/*
 * Groups picker media items under one folder with a display name, cover path, date and sort
 * priority. Equality and hashing use only the id, so directories for the same folder match even
 * when their item lists differ.
 */
package com.zensavan.videoandsetting.picker.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder (MediaStore bucket) of media items with its cover, newest date and sort priority.
 * Identity is the bucket id.
 */
public class MediaDirectory<T> implements Priority {
    private String id;
    private String name;
    private String coverPath;
    private long dateAdded;
    /**
     * Starts at PRIORITY_OTHER from Priority until a caller sets another value.
     */
    private int priority = PRIORITY_OTHER;
    protected List<T> mediaItems = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<T> getMediaItems() {
        return mediaItems;
    }

    /**
     * Replaces the list reference without copying, so later addMediaItem calls append to the
     * caller's list; passing null makes addMediaItem throw.
     */
    public void setMediaItems(List<T> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public void addMediaItem(T item) {
        mediaItems.add(item);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaDirectory)) {
            return false;
        }
        // Type arguments are erased at runtime, so directories of different item types with the
        // same id compare equal.
        return TextUtils.equals(id, ((MediaDirectory<?>) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
