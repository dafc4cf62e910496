/*
 * Contract for holders that display one media item at a given list position.
 */
package com.zensavan.videoandsetting.picker.adapter;

import com.zensavan.videoandsetting.picker.entity.MediaItem;

public interface IMediaViewHolder {


    void onBindViewHolder(MediaItem item , int position);


}
