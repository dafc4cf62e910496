/*
 * Sorts Priority items in ascending order of their priority value.
 */
package com.zensavan.videoandsetting.picker.utils;

import com.zensavan.videoandsetting.picker.entity.Priority;

import java.util.Comparator;

/**
 * Priority数据集合排序的工具类
 */
public class PriorityComparator implements Comparator<Priority> {
    @Override
    public int compare(Priority left, Priority right) {
        // Lower values come first: 1 against 3 gives -1, so priority 1 sorts ahead.
        if (left.getPriority() > right.getPriority()) {
            return 1;
        } else if (left.getPriority() == right.getPriority()) {
            return 0;
        } else {
            return -1;
        }
    }
}
