/*
 * Holds one filter choice: its FilterType plus icon and name resource ids, which FilterAdapter
 * binds into a row.
 */
package com.zensavan.videoandsetting.videos.merge.functions.filter;

import com.pelvalix.recorder.media.effect.preset.FilterType;

class FilterItem {
    public FilterType filterType;
    public int iconRes;
    public int nameRes;
}
