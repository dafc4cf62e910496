/*
 * Directory that appends items of any type T to the inherited mediaItems list and reorders that
 * list in place with PriorityComparator when sort is called.
 */
package com.zensavan.videoandsetting.picker.entity;

import com.zensavan.videoandsetting.picker.utils.PriorityComparator;

import java.util.Collections;

public class AllMediaDirectory<T> extends MediaDirectory {

    public void addItem(T item) {
        mediaItems.add(item);
    }

    public void sort() {
        Collections.sort(mediaItems, new PriorityComparator());
    }
}
