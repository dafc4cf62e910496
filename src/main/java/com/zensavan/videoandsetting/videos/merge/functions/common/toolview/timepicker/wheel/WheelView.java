/*
 * Draws a vertical number wheel and turns vertical drags into item steps. Each touch move adds to
 * mScrollOffset. Every half item height of offset becomes one call to step, which changes
 * mCurrentItem and notifies the changing listeners. onDraw paints the current item and its
 * neighbours, shifted by the leftover offset. Scrolling listeners hear the first move of a gesture
 * and its end, when the offset snaps back to 0. Until an adapter with items is set, touches are
 * swallowed and nothing is drawn.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.adapters.NumericWheelAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel showing the adapter's items, the current one in the middle. Dragging moves it
 * item by item; each step is reported to the changing listeners. setCurrentItem from code does
 * not report.
 */
public class WheelView extends View {
    /**
     * Used to derive the default row height; onDraw paints one extra row beyond it on each side.
     */
    private static final int VISIBLE_ITEMS = 3;

    private NumericWheelAdapter mAdapter;
    /**
     * An index into the adapter, kept within 0..count-1 by setCurrentItem and step. setViewAdapter
     * does not reset it.
     */
    private int mCurrentItem;
    private boolean mCyclic;
    private boolean mScrollEnable = true;

    private final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<OnWheelChangedListener> mChangingListeners = new LinkedList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new LinkedList<>();

    private float mLastY;
    /**
     * Drag in pixels not yet turned into a step. After each move it lies between minus and plus
     * half an item height, or is 0 at an end of a non-cyclic wheel.
     */
    private float mScrollOffset;
    private boolean mScrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mNormalPaint.setTextAlign(Paint.Align.CENTER);
        mSelectPaint.setTextAlign(Paint.Align.CENTER);
        mSelectPaint.setFakeBoldText(true);
    }

    public void setTextNormalTextSize(int size) {
        mNormalPaint.setTextSize(size);
        invalidate();
    }

    public void setTextSelectTextSize(int size) {
        mSelectPaint.setTextSize(size);
        invalidate();
    }

    public void setTextNormalColor(int color) {
        mNormalPaint.setColor(color);
        invalidate();
    }

    public void setTextSelectColor(int color) {
        mSelectPaint.setColor(color);
        invalidate();
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        mScrollOffset = 0;
        invalidate();
    }

    public NumericWheelAdapter getViewAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (mCyclic) {
                // The double modulo also maps negative indexes: with 60 items, -1 gives ((-1 % 60)
                // + 60) % 60 = 59, and 61 gives 1.
                index = ((index % count) + count) % count;
            } else {
                // A non-cyclic wheel clamps instead: index 70 with 60 items becomes 59.
                index = Math.max(0, Math.min(index, count - 1));
            }
        }
        mCurrentItem = index;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return mCyclic;
    }

    public void setScrollEnable(boolean enable) {
        mScrollEnable = enable;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.remove(listener);
    }

    public void removeAllChangingListener() {
        mChangingListeners.clear();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.remove(listener);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private int getItemHeight() {
        // An adapter height wins; otherwise the view height is split into three rows. Before
        // layout getHeight is 0, so the result floors at 1. With a height of 0 the step loops in
        // onTouchEvent could never move the offset past their threshold.
        if (mAdapter != null && mAdapter.getItemHeight() > 0) {
            return mAdapter.getItemHeight();
        }
        int h = getHeight() / VISIBLE_ITEMS;
        return h > 0 ? h : 1;
    }

    /**
     * Moves one item up (step 1) or down (step -1), wrapping when cyclic, and reports it.
     */
    private boolean step(int step) {
        int count = getItemsCount();
        if (count == 0) {
            return false;
        }
        int old = mCurrentItem;
        int next = old + step;
        if (next < 0 || next >= count) {
            if (!mCyclic) {
                return false;
            }
            // Only single steps reach this line, so adding count once is enough to wrap: -1
            // becomes count-1, and count becomes 0.
            next = (next + count) % count;
        }
        mCurrentItem = next;
        // The listeners are called on a copy, so one may remove itself or others inside onChanged.
        for (OnWheelChangedListener listener : new LinkedList<>(mChangingListeners)) {
            listener.onChanged(this, old, next);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still consumes the gesture, so touches on a disabled or empty wheel do
        // not reach the views behind it.
        if (!isEnabled() || !mScrollEnable || getItemsCount() == 0) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                // A downward finger move gives a positive offset. Example: item height 40 and a
                // drag of -25 make the offset -25, which is at most -20. The offset becomes 15 and
                // the wheel steps to the next item.
                mScrollOffset += event.getY() - mLastY;
                mLastY = event.getY();
                int itemHeight = getItemHeight();
                while (mScrollOffset <= -itemHeight / 2f) {
                    mScrollOffset += itemHeight;
                    // At the end of a non-cyclic wheel the step fails. Clearing the offset stops
                    // further drag from piling up past the last item.
                    if (!step(1)) {
                        mScrollOffset = 0;
                        break;
                    }
                }
                while (mScrollOffset >= itemHeight / 2f) {
                    mScrollOffset -= itemHeight;
                    if (!step(-1)) {
                        mScrollOffset = 0;
                        break;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The leftover offset is dropped, so the wheel snaps to the current item without
                // animation.
                mScrollOffset = 0;
                invalidate();
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f + mScrollOffset;
        float x = getWidth() / 2f;
        // With three visible rows i runs from -2 to 2. The rows above and below are already
        // painted as they slide in during a drag.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= count) {
                if (!mCyclic) {
                    continue;
                }
                index = ((index % count) + count) % count;
            }
            CharSequence text = mAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            Paint paint = i == 0 ? mSelectPaint : mNormalPaint;
            // Subtracting half of descent plus ascent centres the glyphs on the row line instead
            // of sitting them on the baseline.
            float y = centerY + i * itemHeight - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text.toString(), x, y, paint);
        }
    }
}
