/*
 * Two hooks for a list item: one on selection, one on clearing.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

public interface OnViewHolderCallback {

    void onItemSelected();

    void onItemClear();

}
