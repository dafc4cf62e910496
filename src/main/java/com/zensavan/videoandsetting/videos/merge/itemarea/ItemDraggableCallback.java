/*
 * An ItemTouchHelper callback that turns on long-press drag reordering in the left and right
 * directions only, with swiping disabled. It asks the OnItemMoveCallback which positions may move.
 * Each hop between holders of the same view type goes to onItemMove. The callback is told the
 * start position when a drag begins and the last target position when the drag returns to idle.
 * Holders that implement OnViewHolderCallback get onItemSelected at drag start and onItemClear
 * when the helper clears the view.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 拖拽的实现类
 *
 */
public class ItemDraggableCallback extends ItemTouchHelper.Callback {

    private OnItemMoveCallback mMoveCallback;

    private int mMoveSourcePosition; //拖拽的时候定义一个源下标

    private int mMoveTargetPosition; //拖拽目标下标

    public ItemDraggableCallback(OnItemMoveCallback moveCallback) {
        super();
        mMoveCallback = moveCallback;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // 允许长按拖拽
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Returning 0 makes the item undraggable; the adapter position passed can be NO_POSITION,
        // so the move callback must reject out-of-range values.
        if (!mMoveCallback.enabledMove(viewHolder.getAdapterPosition())) {
            return 0;
        }
        int dragFlag = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT; //支持的拖拽方向，支持左右拖拽
        // Swipe flags are 0, so the helper never starts a swipe and onSwiped stays empty.
        return makeMovementFlags(dragFlag, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        //不支持不同类型绑定holder之间的拖动
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The target is stored before the callback answers, so onEndMove later reports the
        // position of the last attempted hop.
        mMoveSourcePosition = viewHolder.getAdapterPosition();
        mMoveTargetPosition = target.getAdapterPosition();
        return mMoveCallback.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            if (viewHolder instanceof OnViewHolderCallback) {
                ((OnViewHolderCallback) viewHolder).onItemSelected();
            }
            // Both are reset to the start position, so a drag released without any hop reports the
            // item's own position at the end.
            mMoveSourcePosition = mMoveTargetPosition = viewHolder.getAdapterPosition();
            mMoveCallback.onStartMove(mMoveSourcePosition);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // In the idle state the helper may pass a null holder, which is why the stored target
            // is used instead of the holder's position.
            mMoveCallback.onEndMove(mMoveTargetPosition);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // 手指松开需要处理自己的效果
        if (viewHolder instanceof OnViewHolderCallback){
            ((OnViewHolderCallback) viewHolder).onItemClear();
        }
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

}
