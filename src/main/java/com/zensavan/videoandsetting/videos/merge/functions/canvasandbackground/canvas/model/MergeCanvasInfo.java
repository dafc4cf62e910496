/*
 * Records which canvas a merge uses: either one of the fixed ratio ids or a MergeItem whose unique
 * id becomes the decided id. The setters keep the two in step, since setting an item copies its
 * id, and setting a fixed ratio id drops the item. copy and update deep-copy the item and carry
 * over the user-change flag, while equality compares only the id.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.model;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;

// 合拍画面信息
public class MergeCanvasInfo {
    public static final long ID_NONE = -1;
    public static final long ID_1_TO_1 = -11; // 1:1
    public static final long ID_16_TO_9 = -169; // 16:9
    public static final long ID_9_TO_16 = -916; // 9:16

    private long mDecideId = ID_NONE;
    private MergeItem mDecideItem;
    private boolean isChangeByUser;

    public long getDecideId() {
        return mDecideId;
    }

    /**
     * An id other than the four constants leaves mDecideItem in place, so it can still hold the
     * item that id belongs to.
     */
    public void setDecideId(long decideId) {
        mDecideId = decideId;
        if (decideId == ID_NONE || decideId == ID_1_TO_1 || decideId == ID_16_TO_9 || decideId == ID_9_TO_16) {
            mDecideItem = null;
        }
    }

    public MergeItem getDecideItem() {
        return mDecideItem;
    }

    public void setDecideItem(MergeItem decideItem) {
        mDecideItem = decideItem;
        if (decideItem != null) {
            mDecideId = decideItem.getUniqueId();
        } else {
            // Passing null resets the decision to ID_NONE as well.
            mDecideId = ID_NONE;
        }
    }

    public boolean isChangeByUser() {
        return isChangeByUser;
    }

    public void markChangeByUser() {
        isChangeByUser = true;
    }

    /**
     * Replaces the stored item with a copy of a newer one that has the same id; does nothing while
     * a fixed ratio is decided, because no item is held then.
     */
    public void updateDecideItemIfNecessary(MergeItem item) {
        if (item == null) {
            return;
        }
        if (getDecideItem() == null) {
            return;
        }
        if (item.getUniqueId() == getDecideId()) {
            setDecideItem(item.copy());
        }
    }

    public void update(MergeCanvasInfo info) {
        if (info == null) {
            return;
        }
        if (info.getDecideItem() != null) {
            setDecideItem(info.getDecideItem().copy());
        } else {
            setDecideId(info.getDecideId());
        }
        // Copies the flag in both directions, so update can also clear it, which markChangeByUser
        // cannot.
        isChangeByUser = info.isChangeByUser;
    }

    public MergeCanvasInfo copy() {
        MergeCanvasInfo info = new MergeCanvasInfo();
        if (getDecideItem() != null) {
            info.setDecideItem(getDecideItem().copy());
        } else {
            info.setDecideId(getDecideId());
        }
        info.isChangeByUser = isChangeByUser;
        return info;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MergeCanvasInfo)) {
            return false;
        }
        // Two infos with the same id are equal even when their items differ.
        return mDecideId == ((MergeCanvasInfo) obj).getDecideId();
    }

}
