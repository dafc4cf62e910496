/*
 * Selection contract over MediaItems: query one item, count the selected items, toggle one item or
 * clear all.
 */
package com.zensavan.videoandsetting.picker.event;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

public interface Selectable {
    boolean isSelected(MediaItem item);
    int getSelectedItemCount();
    void toggleSelection(MediaItem item);
    void clearSelection();
}
