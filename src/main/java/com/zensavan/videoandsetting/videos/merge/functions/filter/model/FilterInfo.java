/*
 * Holds the filter chosen for a merge item: a FilterType that starts as NONE, and a name. update
 * copies both fields from another instance, while equals compares only filterType, so instances
 * that differ only in name are equal.
 */
package com.zensavan.videoandsetting.videos.merge.functions.filter.model;

import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.pelvalix.recorder.media.effect.preset.FilterType;

public class FilterInfo {

    public FilterType filterType = FilterType.NONE;
    public String filterName;

    public void update(FilterInfo other) {
        filterType = other.filterType;
        filterName = other.filterName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterInfo)){
            return false;
        }
        FilterInfo other = (FilterInfo) obj;
        return EqualsUtil.objectEquals(filterType,other.filterType);
    }

    @Override
    public String toString() {
        return "FilterInfo{" +
                "filterType='" + filterType + '\'' +
                "filterName='" + filterName + '\'' +
                '}';
    }
}
