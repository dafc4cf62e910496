/*
 * Holds the state that the picker's RecyclerView adapters share: the directory list, the index of
 * the directory on screen and the list of selected media. Selection is a list searched with
 * contains, indexOf and remove, so it relies on MediaItem equality and keeps items in the order
 * they were picked. The current-media helpers index mMediaDirectories by currentDirectoryIndex, so
 * an index out of range makes them throw.
 */
package com.zensavan.videoandsetting.picker.adapter;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.event.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Selectable {
    private static final String TAG = "sar";

    public int currentDirectoryIndex = 0;

    protected List<MediaDirectory> mMediaDirectories;

    protected List<MediaItem> mSelectedMedia;

    {
        mMediaDirectories = new ArrayList<>();
        mSelectedMedia = new ArrayList<>();
    }

    @Override
    public boolean isSelected(MediaItem item) {
        return getSelectedMedia().contains(item);
    }

    /**
     * Returns the item's place in pick order, or -1 when it isn't selected.
     */
    public int indexOfSelected(MediaItem item) {
        return getSelectedMedia().indexOf(item);
    }

    @Override
    public void toggleSelection(MediaItem media) {
        // Adds the item if it is absent, otherwise removes its first equal entry, so two calls in
        // a row restore the selection.
        if (mSelectedMedia.contains(media)) {
            mSelectedMedia.remove(media);
        } else {
            mSelectedMedia.add(media);
        }
    }

    @Override
    public void clearSelection() {
        mSelectedMedia.clear();
    }

    @Override
    public int getSelectedItemCount() {
        return mSelectedMedia.size();
    }



    public void setCurrentDirectoryIndex(int currentDirectoryIndex) {
        this.currentDirectoryIndex = currentDirectoryIndex;
    }

    public List<MediaItem> getCurrentMedia() {
        MediaDirectory directory = mMediaDirectories.get(currentDirectoryIndex);
        return directory.getMediaItems();
    }

    public List<String> getCurrentPhotoPaths() {
        // Builds a new list of paths in directory order; changing it does not touch the directory.
        List<String> photoPaths = new ArrayList<>(getCurrentMedia().size());
        for (MediaItem mediaItem : getCurrentMedia()) {
            photoPaths.add(mediaItem.getPath());
        }
        return photoPaths;
    }

    public List<MediaItem> getSelectedMedia() {
        return mSelectedMedia;
    }

    public MediaItem getMediaItemWithPath(String path) {
        MediaItem dstItem = null;
        // Searches only the first directory, whatever currentDirectoryIndex is, and returns the
        // first item whose path matches, or null. TextUtils.equals lets a null path match an item
        // whose path is null.
        for (MediaItem item : (List<MediaItem>) mMediaDirectories.get(0).getMediaItems()) {
            if (TextUtils.equals(path, item.getPath())) {
                dstItem = item;
                break;
            }
        }
        return dstItem;
    }
}
