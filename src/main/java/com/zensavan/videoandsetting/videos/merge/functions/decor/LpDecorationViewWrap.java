/*
 * Keeps an ordered list of decoration items over a transparent overlay view, draws them in list
 * order with a handle around the focused one, and turns touches into focus, click, drag, scale and
 * rotate actions. The outer class owns the list, the focused item and the listener, while the
 * inner view reads them in onDraw and onTouchEvent and changes the focused item directly. Most
 * mutators end in refresh(), which only invalidates the view, so items are redrawn on the next
 * frame. A gesture runs down into findTarget, move into onMove, and up or cancel into onUp, which
 * reports to the listener and resets the touch state.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public class LpDecorationViewWrap<T extends DecorationItem> {
    private static final String TAG = "LpDecorationViewWrap";
    protected DecorationView mDecorationView;
    /**
     * removeDecor, removeDecors and clearDecors move or clear focus so it does not stay on a
     * removed item; addDecor leaves it unchanged.
     */
    protected T mFocusedItem;
    protected Listener<T> mListener;
    /**
     * List order is draw order, so later items are drawn on top, and the empty-area hit test in
     * onUp walks the list from the end so the topmost match wins.
     */
    protected List<T> mDecorationItems;

    /**
     * Mirrors what setShowHandle last passed to the handle; the touch gate reads the handle's own
     * flag, not this field.
     */
    protected boolean mIsShowHandle = true;

    public LpDecorationViewWrap(Context context) {
        mDecorationView = new DecorationView(context);
        mDecorationItems = new LinkedList<>();
    }

    public void attachTo(ViewGroup container) {
        container.addView(mDecorationView);
    }

    public void detachFrom(ViewGroup container) {
        if (container == null) {
            return;
        }

        container.removeView(mDecorationView);
    }

    public View getView() {
        return mDecorationView;
    }

    public void addDecor(T item) {
        // The item is appended, so it draws above existing ones; focus is not changed and
        // duplicates are not checked.
        mDecorationItems.add(item);
        refresh();
    }

    public void adjustDecorPosIfNecessary(T decor) {
        Rect parentRect = new Rect();
        // Visible bounds in the overlay's own coordinates, passed to the helper as the parent
        // bounds.
        mDecorationView.getLocalVisibleRect(parentRect);

        RectF rect = decor.getRect();
        DecorationUtils.adjustDecorPosIfNecessary(mDecorationView.getContext(), rect, decor.getRotate(), parentRect);

        // The center is read back from the rect after the helper call, so any shift it applied to
        // the rect becomes the item's new position; width and height are not copied back.
        decor.mCenterX = rect.centerX();
        decor.mCenterY = rect.centerY();

        refresh();
    }

    /**
     * Hook read in onDraw for every visible item on every frame; returning true makes drawing
     * recenter items that have left the view.
     */
    protected boolean isAdjustPositionWhenItemOutOfBounds() {
        return false;
    }

    /**
     * Hook called from onUp only after the focused item's body was dragged, and after the
     * listener's onAdjusted.
     */
    protected void onSelectedItemMove() {

    }

    public void removeDecor(T item) {
        if (item == null) {
            return;
        }

        mDecorationItems.remove(item);

        // Focus moves to the last, topmost item even when the removed item was not the focused
        // one; an empty list clears focus.
        if (mDecorationItems.size() != 0) {
            setFocusedItem(mDecorationItems.get(mDecorationItems.size() - 1));
        } else {
            setFocusedItem(null);
        }
        refresh();
    }

    public void removeDecor(long id) {
        T decor = findDecor(id);
        if (decor != null) {
            removeDecor(decor);
        }
    }

    public void clearDecors() {
        mDecorationItems.clear();
        setFocusedItem(null);
        refresh();
    }

    public T findDecor(long id) {
        for (T decor : mDecorationItems) {
            // Returns the first match in list order, so with duplicate ids the later items are
            // never found.
            if (decor.getId() == id) {
                return decor;
            }
        }

        return null;
    }

    public void setVisible(long id, boolean visible) {
        T item = findDecor(id);
        if (item != null) {
            item.setVisible(visible);
            refresh();
        }
    }

    public void displayItems(List<Long> ids) {
        for (T item : mDecorationItems) {
            if (item == null) {
                continue;
            }

            // The id is boxed to Long for contains; every item whose id is not listed is hidden,
            // so an empty list hides all.
            if (ids.contains(item.getId())) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
        refresh();
    }

    /**
     * 批量添加，必要时子类可以重写
     */
    public void addDecors(List<? extends T> decorations) {
        mDecorationItems.addAll(decorations);
        refresh();
    }

    /**
     * 批量移除，必要时子类可以重写
     */
    public void removeDecors(List<? extends T> decorations) {
        mDecorationItems.removeAll(decorations);
        // Focus is cleared only when the focused item was among those removed, unlike removeDecor,
        // which always refocuses.
        if (mFocusedItem != null && !mDecorationItems.contains(mFocusedItem)) {
            setFocusedItem(null);
        }
        refresh();
    }

    public void setShowHandle(boolean showHandle) {
        mIsShowHandle = showHandle;
        mDecorationView.setShowHandle(showHandle);

        refresh();
    }

    public boolean isIsShowHandle() {
        return mIsShowHandle;
    }

    public void setLeftTopHandleVisibility(boolean visibility) {
        mDecorationView.mFocusedItemHandle.setShowLeftTopHandle(visibility);
        refresh();
    }

    public void setRightTopHandleVisibility(boolean visibility) {
        mDecorationView.mFocusedItemHandle.setShowRightTopHandle(visibility);
        refresh();
    }

    public void setRightBottomHandleVisibility(boolean visibility) {
        mDecorationView.mFocusedItemHandle.setShowRightBottomHandle(visibility);
        refresh();
    }

    public void setFocusedItem(long id) {
        T item = findDecor(id);
        if (item != null) {
            setFocusedItem(item);
        }
    }

    public void setFocusedItem(T decor) {
        // The listener sees the old and new focus before the field changes, and is called even
        // when both are the same item or both are null.
        if (mListener != null) {
            mListener.onFocusedChanged(mFocusedItem, decor);
        }
        mFocusedItem = decor;
        mDecorationView.notifyFocusedItem();
    }

    /**
     * Only sets the handle icon, with no refresh, so the change shows on the next redraw.
     */
    public void setLeftTopHandle(int leftTopHandleResId, int size) {
        mDecorationView.setLeftTopHandle(leftTopHandleResId, size);
    }

    public void setRightTopHandle(int rightTopHandleResId, int size) {
        mDecorationView.setRightTopHandle(rightTopHandleResId, size);
    }

    public void setRightBottomHandle(int rightBottomHandleResId, int size) {
        mDecorationView.setRightBottomHandle(rightBottomHandleResId, size);
    }

    public void setListener(Listener<T> listener) {
        mListener = listener;
    }

    /**
     * Only invalidates; onDraw runs later on the UI thread, so several calls before the next frame
     * lead to a single draw.
     */
    public void refresh() {
        mDecorationView.invalidate();
    }

    public int getWidth() {
        return mDecorationView.getWidth();
    }

    public int getHeight() {
        return mDecorationView.getHeight();
    }

    public T getFocusedItem() {
        return mFocusedItem;
    }

    /**
     * SCALE_HANDLE is reported only through onAdjusted, the two top handles only through onClick
     * when the finger did not move, FOCUSED_ITEM through either, and None only as onClick(null,
     * None) for a tap on empty space.
     */
    public enum Target {
        None,
        FOCUSED_ITEM, SCALE_HANDLE, LEFT_TOP_HANDLE, RIGHT_TOP_HANDLE,
    }

    /**
     * focus切换，以及对item做单击/拖动/移动
     */
    public interface Listener<T> {
        void onClick(T decor, Target target);

        void onAdjusted(T decor, Target target);

        void onFocusedChanged(T current, T next);
    }

    /**
     * When true, the view handles touches even while the handle is hidden.
     */
    public void setFocusHandleTouchEvent(boolean event) {
        mDecorationView.setFocusHandleTouchEvent(event);
    }

    protected class DecorationView extends View {
        /**
         * Set on ACTION_DOWN by findTarget and reset to None at the end of every up or non-drag
         * cancel; it stays None when nothing is focused.
         */
        Target mTarget = Target.None;
        /**
         * Becomes true on the first move past the touch slop and decides between click and adjust
         * in onUp.
         */
        boolean mIsMoved;
        /**
         * Down point, used for the slop test.
         */
        float mTouchOX;
        float mTouchOY;
        /**
         * Point of the previous event, used to turn each move into a delta.
         */
        float mTouchLX;
        float mTouchLY;
        private final int mTouchSlop;
        private final FocusedDecorHandle mFocusedItemHandle;
        private boolean isFocusHandleTouchEvent;

        public DecorationView(Context context) {
            super(context);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mFocusedItemHandle = new FocusedDecorHandle();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // 首次布局时没有旧尺寸，无法按比例缩放
            if (oldw == 0 || oldh == 0) {
                return;
            }

            // Each item's x, y, width and height are scaled per axis by the size ratio through the
            // item's own methods. For example, going from 1000x500 to 2000x750 gives sx = 2 and sy
            // = 1.5.
            for (T decor : mDecorationItems) {
                float sx = w * 1.f / oldw;
                decor.scaleX(sx);
                float sy = h * 1.f / oldh;
                decor.scaleY(sy);
                decor.scaleWidth(sx);
                decor.scaleHeight(sy);
            }
        }

        public void setFocusHandleTouchEvent(boolean event) {
            isFocusHandleTouchEvent = event;
        }

        public void setLeftTopHandle(int leftTopHandleResId, int size) {
            mFocusedItemHandle.setLeftTopHandleIcon(leftTopHandleResId, size);
        }

        public void setRightTopHandle(int rightTopHandleResId, int size) {
            mFocusedItemHandle.setRightTopHandleIcon(rightTopHandleResId, size);
        }

        public void setRightBottomHandle(int rightBottomHandleResId, int size) {
            mFocusedItemHandle.setRightBottomHandleIcon(rightBottomHandleResId, size);
        }

        public void setShowHandle(boolean showHandle) {
            mFocusedItemHandle.setShowHandle(showHandle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawColor(Color.TRANSPARENT);
            for (T items : mDecorationItems) {
                if (items.isVisible()) {
                    if (isAdjustPositionWhenItemOutOfBounds()) { // 当出界后，自动移回中心
                        RectF rotated = items.getRotatedRect();

                        final int width = LpDecorationViewWrap.this.getWidth();
                        final int height = LpDecorationViewWrap.this.getHeight();

                        // Uses the rotated bounds. An item whose box lies wholly left of minus its
                        // edge space, or starts at or past the right edge, is moved to the
                        // horizontal center (for a 1000 px wide view, left = 1000 gives
                        // setX(500)). The vertical case works the same way. The move is written
                        // during drawing, so the item keeps it afterwards.
                        if (rotated.right <= -items.getEdgeSpace() || rotated.left >= width) {
                            items.setX(width / 2);
                        }

                        if (rotated.bottom <= -items.getEdgeSpace() || rotated.top >= height) {
                            items.setY(height / 2);
                        }
                    }

                    items.draw(canvas);
                }
            }

            // The handle is drawn last so it sits over every item.
            mFocusedItemHandle.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false here also declines ACTION_DOWN, so the framework sends no further
            // events of that gesture to this view.
            if (!isFocusHandleTouchEvent) {
                if (!mFocusedItemHandle.isShowHandle()) {// 不显示操作把手，则不处理触摸
                    return false;
                }
            }

            float x = event.getX();
            float y = event.getY();
            // Coordinates are pulled into the view with a 10 px margin: on a 500 px wide view, x =
            // -3 becomes 10 and x = 497 becomes 490.
            if (x < 0) {
                x = 10;
            }
            if (x > getWidth() - 10) {
                x = getWidth() - 10;
            }
            if (y < 0) {
                y = 10;
            }
            if (y > getHeight() - 10) {
                y = getHeight() - 10;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    mTouchOX = x;
                    mTouchOY = y;
                    // Without a focused item the target stays None, so the gesture can only end as
                    // an empty-area tap in onUp.
                    if (mFocusedItem != null)
                        findTarget(x, y);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    onMove(x, y);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // A cancel after a drag still goes through onUp, so the listener learns of the
                    // adjustment; otherwise only the touch highlights are cleared, with no
                    // callback.
                    if (mIsMoved) {
                        onUp(x, y);
                    } else {
                        mTarget = Target.None;
                        mFocusedItemHandle.setTouchedRightBottomHandle(false);
                        mFocusedItemHandle.setTouchedRightTopHandle(false);
                        mFocusedItemHandle.setTouchedLeftTopHandle(false);
                        refresh();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE: {
                    onUp(x, y);
                    break;
                }
            }

            // Updated after every event, including moves skipped inside the slop, so the first
            // drag step is measured from the last event and not from the down point.
            mTouchLX = x;
            mTouchLY = y;
            // Every event that passes the gate is consumed, so the whole gesture keeps coming to
            // this view.
            return true;
        }

        private void onMove(float x, float y) {
            if (mTarget == Target.None)
                return;
            // The slop is tested against the down point on every move, so positions that come back
            // within the slop are skipped even after dragging has started.
            if (Math.abs(x - mTouchOX) < mTouchSlop && Math.abs(y - mTouchOY) < mTouchSlop) {
                return;
            }
            mIsMoved = true;
            // The two top handles have no move action; they only count as moved, so onUp drops
            // their click.
            switch (mTarget) {
                case FOCUSED_ITEM: {
                    moveFocusedItem(x - mTouchLX, y - mTouchLY);
                    break;
                }
                case SCALE_HANDLE: {
                    scaleFocusedItem(x, y);
                    break;
                }
            }
        }

        private void findTarget(float x, float y) {
            // Checked in this order, so where rects overlap the bottom-right handle wins, then
            // left-top, then right-top, and the item body last; a point in none of them leaves
            // mTarget as None.
            if (mFocusedItemHandle.getRightBottomHandleRect().contains(x, y)) {
                mTarget = Target.SCALE_HANDLE;
                mFocusedItemHandle.setTouchedRightBottomHandle(true);
                refresh();
            } else if (mFocusedItemHandle.getLeftTopHandleRect().contains(x, y)) {
                mTarget = Target.LEFT_TOP_HANDLE;
                mFocusedItemHandle.setTouchedLeftTopHandle(true);
                refresh();
            } else if (mFocusedItemHandle.getRightTopHandleRect().contains(x, y)) {
                mTarget = Target.RIGHT_TOP_HANDLE;
                mFocusedItemHandle.setTouchedRightTopHandle(true);
                refresh();
            } else if (mFocusedItem.containPoint(x, y)) {
                mTarget = Target.FOCUSED_ITEM;
            }
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private void onUp(float x, float y) {
            switch (mTarget) {
                case FOCUSED_ITEM:
                    if (!mIsMoved) {
                        if (mListener != null)
                            mListener.onClick(mFocusedItem, Target.FOCUSED_ITEM);
                    } else {
                        if (mListener != null) {
                            mListener.onAdjusted(mFocusedItem, Target.FOCUSED_ITEM);
                        }
                        onSelectedItemMove();
                    }
                    break;
                case SCALE_HANDLE:
                    if (mListener != null)
                        mListener.onAdjusted(mFocusedItem, Target.SCALE_HANDLE);
                    break;
                case LEFT_TOP_HANDLE:
                    if (!mIsMoved) {
                        if (mListener != null)
                            mListener.onClick(mFocusedItem, Target.LEFT_TOP_HANDLE);
                    }
                    break;
                case RIGHT_TOP_HANDLE:
                    if (!mIsMoved) {
                        if (mListener != null)
                            mListener.onClick(mFocusedItem, Target.RIGHT_TOP_HANDLE);
                    }
                    break;
                case None:// 点击贴纸外空白区域 ，不一定是focus
                    int i;
                    // Items are hit-tested from the top of the list down, skipping hidden ones and
                    // the focused item. The first hit is reported as a click with FOCUSED_ITEM
                    // through a raw cast, because the list element is typed as DecorationItem. The
                    // index ends at -1 only when nothing was hit, which reports onClick(null,
                    // None).
                    for (i = mDecorationItems.size() - 1; i >= 0; i--) {
                        DecorationItem item = mDecorationItems.get(i);
                        if (!item.isVisible()) {
                            continue;
                        }
                        if (mFocusedItem == item) {
                            continue;
                        }
                        if (item.containPoint(x, y)) {
                            if (mListener != null)
                                ((Listener) mListener).onClick(item, Target.FOCUSED_ITEM);
                            break;
                        }
                    }
                    if (i < 0) {
                        if (mListener != null)
                            mListener.onClick(null, Target.None);
                    }
                    break;
            }

            // The reset runs for every target so the next gesture starts clean.
            mIsMoved = false;
            mTarget = Target.None;
            mFocusedItemHandle.setTouchedRightBottomHandle(false);
            mFocusedItemHandle.setTouchedRightTopHandle(false);
            mFocusedItemHandle.setTouchedLeftTopHandle(false);

            refresh();
        }

        private void moveFocusedItem(float x, float y) {
            // x and y here are deltas from the previous event, added to the item's current
            // position.
            mFocusedItem.setX(mFocusedItem.getX() + x);
            mFocusedItem.setY(mFocusedItem.getY() + y);
            refresh();
        }

        private void scaleFocusedItem(float x, float y) {
            float centerX = mFocusedItem.mCenterX;
            float centerY = mFocusedItem.mCenterY;
            // The handle is taken as the bottom-right corner of the unrotated box: the center plus
            // half the width and half the height.
            float handleX = centerX + mFocusedItem.getWidth() / 2.f;
            float handleY = centerY + mFocusedItem.getHeight() / 2.f;

            // Scale is the ratio of the finger's distance from the center to the handle's. A
            // 100x100 item centered at (0,0) has its handle at (50,50), about 70.7 away, and a
            // finger at (100,100), about 141.4 away, scales it by 2.
            float oldDistance = (float) Math.sqrt(Math.pow(centerX - handleX, 2) + Math.pow(centerY - handleY, 2));
            float newDistance = (float) Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2));
            float newLength = (float) Math.sqrt(Math.pow(x - handleX, 2) + Math.pow(y - handleY, 2));
            mFocusedItem.scale(newDistance / oldDistance);

            // The law of cosines gives the angle between center-to-handle and center-to-finger. In
            // the example above newLength is about 70.7, so the cosine is (5000 + 20000 - 5000) /
            // 20000 = 1 and the angle is 0.
            float degree = (float) Math.toDegrees(Math.acos((Math.pow(oldDistance, 2) + Math.pow(newDistance, 2) - Math.pow(newLength, 2)) / (2 * oldDistance * newDistance)));

            // acos only returns 0 to 180, so isOnLeftHand supplies the sign that gives the
            // direction of turn.
            int lefts = ViewUtils.isOnLeftHand(
                    new PointF(centerX, centerY),
                    new PointF(handleX, handleY),
                    x,
                    y
            ) ? 1 : -1;
            degree = degree * lefts;
            // NaN comes from a zero distance or a cosine that rounding pushes outside -1..1; the
            // rotation is then left alone, although the scale above was already applied.
            if (Float.isNaN(degree)) {
                return;
            }
            // Angles within 5 degrees of 0, ±90 and ±180 snap to that value, e.g. 88 becomes 90
            // and -178 becomes -180.
            if (degree > -5 && degree < 5) {
                degree = 0;
            }
            if (degree > 85 && degree < 95) {
                degree = 90;
            }
            if (degree > 175 && degree < 185) {
                degree = 180;
            }
            if (degree > -185 && degree < -175) {
                degree = -180;
            }
            if (degree > -95 && degree < -85) {
                degree = -90;
            }
            // The angle is measured from the unrotated handle position and set as the rotation,
            // not added to the current one.
            mFocusedItem.setRotate(degree);
            refresh();
        }

        /**
         * Called by setFocusedItem after the field changes, so the handle receives the new focus.
         */
        public void notifyFocusedItem() {
            mFocusedItemHandle.setFocusedItem(mFocusedItem);
            refresh();
        }
    }
}
