/*
 * Drag-reorder hooks: moves between positions, the start and end of a drag, and whether a position
 * may move.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

public interface OnItemMoveCallback {

    boolean onItemMove(int fromPosition, int toPosition);

    void onStartMove(int pos);
    void onEndMove(int position);
    boolean enabledMove(int pos);

}
