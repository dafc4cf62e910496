/*
 * Orders media items newest first by their added time.
 */
package com.zensavan.videoandsetting.picker.utils;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

import java.util.Comparator;

/**
 * 对MediaItem的DateAdded属性即添加时间比较的工具类
 */
public class DateAddedComparator implements Comparator<MediaItem>{
    @Override
    public int compare(MediaItem left, MediaItem right) {

        // The result is inverted: left 200 and right 100 give -1, so the later item sorts first,
        // and equal times give 0.
        if (left.getDateAdded() < right.getDateAdded()) {
            return 1;
        } else if (left.getDateAdded() == right.getDateAdded()){
            return 0;
        } else {
            return -1;
        }
    }
}
