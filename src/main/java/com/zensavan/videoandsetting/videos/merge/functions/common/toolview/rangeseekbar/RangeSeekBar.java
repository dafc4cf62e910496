/*
 * Draws a horizontal range selector over a strip of up to ten thumbnail bitmaps, with a left and a
 * right handle whose positions map linearly to values from 0 to a maximum and are kept at least
 * 1000 value units apart. Values requested through setMax or setRange are only stored at first.
 * Once the view width is known, onDraw turns them into pixel positions, applying the right value
 * before the left one, and nothing is drawn until a range has been requested. Touch events pick a
 * handle with queryCursor, move its pixel position, clamp it, derive the value back from the
 * position and notify every registered listener. Each draw layers the track thumbnails, the mask,
 * the selection frame and the two handle images.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zensavan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal layout from left to right: left padding, one cursor width reserved for the left
 * handle, the track, one cursor width for the right handle, then right padding. mLeftCursorX is
 * the right edge of the left handle and mRightCursorX the left edge of the right handle, both in
 * view pixels.
 */
public class RangeSeekBar extends View {

    /**
     * CENTER shades the track between the cursors and BESIDES shades it outside them; any other
     * mode value draws neither a mask nor a frame.
     */
    public static final int MASK_MODE_CENTER = 0;
    public static final int MASK_MODE_BESIDES = 1;

    /**
     * ARGB colour given to the mask paint in both mask modes.
     */
    private static final int BESIDES_MASK_COLOR = 0xA0000000;
    /**
     * Possible values of mCurrentPressedCursor, as returned by queryCursor.
     */
    private static final int CURSOR_PRESS_NEITHER = 0;
    private static final int CURSOR_PRESS_LEFT = 1;
    private static final int CURSOR_PRESS_RIGHT = 2;
    /**
     * Number of thumbnail slots drawn, and the multiple that onMeasure rounds the track width down
     * to.
     */
    private static final int TRACK_FIX_ITEM_SIZE = 10;
    /**
     * Computed once at class load from the system display metrics, because a static initializer
     * has no context; a touch this many pixels outside a handle still grabs it.
     */
    private static final int EXTRA_RECOGNIZE_WIDTH = dipToPx(4) + 6;
    /**
     * Minimum distance between the two cursors in value units; with the default maximum of 60000
     * this is one sixtieth of the track.
     */
    private static final long MIN_VALUE_GAP = 1000;
    /**
     * Returned by getSelectedCursorValue when no cursor is selected, and marks a pending request
     * as already applied.
     */
    public static final int CURSOR_VALUE_INVALID = -1;
    public static final int DEFAULT_MAX_VALUE = 60000;

    private long mMaxValue = DEFAULT_MAX_VALUE;
    /**
     * Stays false until setMax or setRange is called, and onDraw draws nothing while it is false.
     */
    private boolean mRangeSet = false;
    /**
     * Pending values, applied on the next draw and then reset, so later draws don't undo the
     * user's drags.
     */
    private int mRequestLeftValue = CURSOR_VALUE_INVALID;
    private int mRequestRightValue = CURSOR_VALUE_INVALID;

    public enum Select {
        LEFT, RIGHT, NONE
    }

    /**
     * Chooses which cursor setSelectedCursorValue and getSelectedCursorValue act on; touches on a
     * handle also change it.
     */
    private Select mSelect = Select.LEFT;

    private Drawable mCursorDrawableNormal;
    private Drawable mCursorDrawablePressed;
    /**
     * Handle grabbed by the current gesture; it is set on down and not cleared on up, and the next
     * down replaces it.
     */
    private int mCurrentPressedCursor = CURSOR_PRESS_NEITHER;

    /**
     * Thumbnails in drawing order; only the first ten appear.
     */
    private List<Bitmap> mBitmaps = new ArrayList<>();
    /**
     * Rectangles reused on every draw, so onDraw does not allocate them.
     */
    private RectF mTrackBitmapRect = new RectF();

    private int mMaskMode = MASK_MODE_BESIDES;
    private Paint mMaskPaint;
    private float mFrameStrokeWidth = dipToPx(8) - 1;
    private Paint mFramePaint;

    /**
     * Copied from getWidth at the start of each onDraw, so value and pixel conversions made before
     * the first draw use a width of 0.
     */
    private int mViewWidth;

    private int mLeftCursorValue;
    private int mLeftCursorX;
    private RectF mLeftRect = new RectF();

    private int mRightCursorValue;
    private int mRightCursorX;
    private RectF mRightRect = new RectF();

    /**
     * Each listener is called on every programmatic cursor set and on every touch update of a
     * handle, even when the value did not change.
     */
    private List<OnSeekBarChangeListener> mOnSeekBarChangeListeners = new ArrayList<>();

    private Interaction mInteraction;

    /**
     * Called on every up or cancel event, whether or not a handle moved.
     */
    public interface Interaction {
        void onSlideOnce();
    }

    public void setInteraction(Interaction interaction){
        mInteraction = interaction;
    }

    public interface OnSeekBarChangeListener {
        void onLeftCursorChanged(RangeSeekBar bar, long value, boolean fromUser);

        void onRightCursorChanged(RangeSeekBar bar, long value, boolean fromUser);
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDefaultConfig(context);
    }

    /**
     * Only the normal drawable's intrinsic width sets the cursor width, and that width is used for
     * both handles.
     */
    private void initDefaultConfig(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        mCursorDrawableNormal = resources.getDrawable(R.drawable.drag_left_big);
        mCursorDrawablePressed = resources.getDrawable(R.drawable.drag_right_big);
    }

    /**
     * Values below 1 are raised to 1, which keeps the later divisions by mMaxValue off zero. The
     * full range is then requested, so the current selection is replaced on the next draw.
     */
    public void setMax(int max) {
        if (max < 1) {
            max = 1;
        }
        mMaxValue = max;
        setRange(0, max);
    }

    public int getMax() {
        return (int) mMaxValue;
    }

    /**
     * Only records the request, because pixel positions depend on the view width that onDraw
     * reads; the values are clamped later by the setters.
     */
    public void setRange(int leftValue, int rightValue) {
        mRequestLeftValue = leftValue;
        mRequestRightValue = rightValue;
        mRangeSet = true;
    }

    /**
     * With NONE selected the value is dropped and no redraw is posted; postInvalidate allows the
     * call off the UI thread.
     */
    public void setSelectedCursorValue(int value, boolean fromUser) {
        if (Select.LEFT.equals(mSelect)) {
            setLeftCursorValue(value, fromUser);
        } else if (Select.RIGHT.equals(mSelect)) {
            setRightCursorValue(value, fromUser);
        } else {
            return;
        }
        postInvalidate();
    }

    public int getSelectedCursorValue() {
        if (Select.LEFT.equals(mSelect)) {
            return getLeftCursorValue();
        } else if (Select.RIGHT.equals(mSelect)) {
            return getRightCursorValue();
        }
        return CURSOR_VALUE_INVALID;
    }

    public void setCursorStatus(Select select) {
        mSelect = select;
        postInvalidate();
    }

    public Select getCursorStatus() {
        return mSelect;
    }

    /**
     * Both fields are assigned before either setter runs, so leftValueFix compares against the new
     * right value (the maximum) and not a stale one. This uses invalidate, so it expects the UI
     * thread.
     */
    public void resetCursor() {
        mSelect = Select.LEFT;
        mLeftCursorValue = 0;
        mRightCursorValue = getMax();
        setLeftCursorValue(mLeftCursorValue, false);
        setRightCursorValue(mRightCursorValue, false);
        invalidate();
    }

    /**
     * Example with max 60000, a 600 px track, no padding and a 30 px cursor: value 30000 gives X =
     * 30 + 300 = 330. If the pixel clamp moves X, the value is recomputed from X so the two agree.
     * The value clamp then runs, and listeners get the final value.
     */
    public void setLeftCursorValue(int leftCursorValue, boolean fromUser) {
        mLeftCursorValue = leftCursorValue;
        mLeftCursorX = cursorValueToCursorX(leftCursorValue);
        if (leftCursorFix()) {
            mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
        }
        leftValueFix();

        notifyAllLeftCursorListener(fromUser);
    }

    /**
     * With the numbers above, minGap = 1000 * 600 / 60000 = 10 px. The gap check runs before the
     * track-start check, so the track start wins when they conflict. Returns whether X was moved.
     */
    private boolean leftCursorFix() {
        int minGap = (int) (MIN_VALUE_GAP * getTrackWidth() / mMaxValue);

        boolean fix = false;
        if (mLeftCursorX > mRightCursorX - minGap) {
            mLeftCursorX = mRightCursorX - minGap;
            fix = true;
        }

        if (mLeftCursorX < getCursorWidth() + getPaddingLeft()) {
            mLeftCursorX = getCursorWidth() + getPaddingLeft();
            fix = true;
        }

        return fix;
    }

    /**
     * Applies the same two limits in value units; the floor of 0 runs last, so it wins over the
     * gap.
     */
    private void leftValueFix() {
        if (mLeftCursorValue > mRightCursorValue - MIN_VALUE_GAP) {
            mLeftCursorValue = (int) (mRightCursorValue - MIN_VALUE_GAP);
        }

        if (mLeftCursorValue < 0) {
            mLeftCursorValue = 0;
        }
    }

    private void notifyAllLeftCursorListener(boolean fromUser) {
        for (OnSeekBarChangeListener listener : mOnSeekBarChangeListeners) {
            listener.onLeftCursorChanged(this, mLeftCursorValue, fromUser);
        }
    }

    public int getLeftCursorValue() {
        return mLeftCursorValue;
    }

    public int getLeftCursorX() {
        return mLeftCursorX;
    }

    /**
     * Mirror of setLeftCursorValue: the pixel clamp recomputes the value, the value clamp runs,
     * then listeners are notified.
     */
    public void setRightCursorValue(int rightCursorValue, boolean fromUser) {
        mRightCursorValue = rightCursorValue;
        mRightCursorX = cursorValueToCursorX(rightCursorValue);
        if (rightCursorFix()) {
            mRightCursorValue = cursorXToCursorValue(mRightCursorX);
        }
        rightValueFix();

        notifyAllRightCursorListener(fromUser);
    }

    /**
     * Keeps the right edge at least minGap pixels right of the left cursor, then no further than
     * the track end. The end check runs last, so it wins.
     */
    private boolean rightCursorFix() {
        int minGap = (int) (MIN_VALUE_GAP * getTrackWidth() / mMaxValue);

        boolean fix = false;
        if (mRightCursorX < mLeftCursorX + minGap) {
            mRightCursorX = mLeftCursorX + minGap;
            fix = true;
        }
        if (mRightCursorX > getTotalWidth() - getCursorWidth() - getPaddingRight()) {
            mRightCursorX = getTotalWidth() - getCursorWidth() - getPaddingRight();
            fix = true;
        }
        return fix;
    }

    /**
     * Gap to the left value first, then the mMaxValue ceiling, which wins if they conflict.
     */
    private void rightValueFix() {
        if (mRightCursorValue < mLeftCursorValue + MIN_VALUE_GAP) {
            mRightCursorValue = (int) (mLeftCursorValue + MIN_VALUE_GAP);
        }
        if (mRightCursorValue > mMaxValue) {
            mRightCursorValue = (int) (mMaxValue);
        }
    }

    public int getRightCursorValue() {
        return mRightCursorValue;
    }

    public int getRightCursorX() {
        return mRightCursorX;
    }

    /**
     * Maps 0..max linearly onto the track start..end. The long parameter makes the multiplication
     * long, so large values times the width don't overflow int.
     */
    private int cursorValueToCursorX(long value) {
        if (mMaxValue <= 0) {
            return 0;
        } else {
            return getPaddingLeft() + getCursorWidth() + (int) (value * getTrackWidth() / mMaxValue);
        }
    }

    /**
     * Inverse mapping. Integer division truncates, so a round trip can lose up to one pixel's
     * worth of value; with 60000 over 600 px that is 100 units.
     */
    private int cursorXToCursorValue(int x) {
        int width = getTrackWidth();
        if (width == 0) {
            return 0;
        } else {
            return (int) ((x - getCursorWidth() - getPaddingLeft()) * mMaxValue / width);
        }
    }

    private void notifyAllRightCursorListener(boolean fromUser) {
        for (OnSeekBarChangeListener listener : mOnSeekBarChangeListeners) {
            listener.onRightCursorChanged(this, mRightCursorValue, fromUser);
        }
    }

    private int getTotalWidth() {
        return mViewWidth;
    }

    private int getTrackWidth() {
        // Width between the two reserved handle areas; it can be zero or negative before the first
        // draw.
        return mViewWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
    }

    private int getCursorWidth() {
        return mCursorDrawableNormal == null ? 0 : mCursorDrawableNormal.getIntrinsicWidth();
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture, and
     * redraws after each event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int touchX = (int) x;
                mCurrentPressedCursor = queryCursor(touchX);
                if (CURSOR_PRESS_LEFT == mCurrentPressedCursor) {
                    mSelect = Select.LEFT;
                    // The touch point is treated as the middle of the cursor image, so the inner
                    // edge sits half a cursor width away. On down the X, the value and the
                    // listeners are updated just as on a move.
                    mLeftCursorX = touchX + getCursorWidth() / 2;
                    leftCursorFix();
                    mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
                    leftValueFix();
                    notifyAllLeftCursorListener(true);
                } else if (CURSOR_PRESS_RIGHT == mCurrentPressedCursor) {
                    mSelect = Select.RIGHT;
                    // The touch point is taken as the middle of the right handle, so its inner
                    // edge sits half a cursor width to the left.
                    mRightCursorX = touchX - getCursorWidth() / 2;
                    rightCursorFix();
                    mRightCursorValue = cursorXToCursorValue(mRightCursorX);
                    rightValueFix();
                    notifyAllRightCursorListener(true);
                }
                break;
            // With a handle grabbed, the pixel position follows the finger, is clamped, then the
            // value is derived, clamped and sent to listeners, as on down.
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPressedCursor == CURSOR_PRESS_LEFT) {
                    mLeftCursorX = (int) x + getCursorWidth() / 2;
                    leftCursorFix();
                    mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
                    leftValueFix();
                    notifyAllLeftCursorListener(true);
                } else if (mCurrentPressedCursor == CURSOR_PRESS_RIGHT) {
                    mRightCursorX = (int) x - getCursorWidth() / 2;
                    rightCursorFix();
                    mRightCursorValue = cursorXToCursorValue(mRightCursorX);
                    rightValueFix();
                    notifyAllRightCursorListener(true);
                } else {
                    // With no handle grabbed, a finger sliding onto a handle grabs and selects it;
                    // it only moves on the following move events.
                    int cursor = queryCursor((int) x);
                    if (cursor != mCurrentPressedCursor) {
                        mCurrentPressedCursor = cursor;

                        if (CURSOR_PRESS_LEFT == mCurrentPressedCursor) {
                            mSelect = Select.LEFT;
                        } else if (CURSOR_PRESS_RIGHT == mCurrentPressedCursor) {
                            mSelect = Select.RIGHT;
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // The grabbed handle stays recorded here; only the interaction callback runs.
            case MotionEvent.ACTION_UP:
                if (mInteraction != null){
                    mInteraction.onSlideOnce();
                }
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Exact handle boxes are tested first, so a touch inside the right handle is not claimed by
     * the left handle's widened zone. Left is tested before right in each pass, so it wins where
     * areas overlap. Example: a 30 px cursor with mLeftCursorX 100 has an exact box from 70 to
     * 100.
     */
    private int queryCursor(int touchX) {
        int cursorWidth = getCursorWidth();

        if (between(touchX, mLeftCursorX - cursorWidth, mLeftCursorX)) {
            return CURSOR_PRESS_LEFT;
        }
        if (between(touchX, mRightCursorX, mRightCursorX + cursorWidth)) {
            return CURSOR_PRESS_RIGHT;
        }

        if (between(touchX, mLeftCursorX - cursorWidth - EXTRA_RECOGNIZE_WIDTH, mLeftCursorX + EXTRA_RECOGNIZE_WIDTH)) {
            return CURSOR_PRESS_LEFT;
        }
        if (between(touchX, mRightCursorX - EXTRA_RECOGNIZE_WIDTH, mRightCursorX + cursorWidth + EXTRA_RECOGNIZE_WIDTH)) {
            return CURSOR_PRESS_RIGHT;
        }

        return CURSOR_PRESS_NEITHER;
    }

    /**
     * Both bounds are exclusive, so a touch exactly on an edge misses.
     */
    public static boolean between(int value, int low, int high) {
        return value > low && value < high;
    }

    private static int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Rounds the track part of the width down to a multiple of ten, so every thumbnail slot gets
     * the same whole-pixel width. Example: 1085 px with 30 px cursors and no padding gives reqSize
     * 60, then 1025 / 10 * 10 = 1020, so 1080 is measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int reqSize = getCursorWidth() * 2 + getPaddingLeft() + getPaddingRight();
        int actualSize = (width - reqSize) / TRACK_FIX_ITEM_SIZE * TRACK_FIX_ITEM_SIZE + reqSize;
        super.onMeasure(MeasureSpec.makeMeasureSpec(actualSize, mode), heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mViewWidth = getWidth();

        if (mMaxValue < 0) {
            return;
        }

        // Right is applied before left because leftCursorFix clamps against mRightCursorX; applied
        // first on the initial draw, with mRightCursorX still 0, the left cursor would be pushed
        // to the track start.
        if (mRangeSet) {
            if (mRequestRightValue != CURSOR_VALUE_INVALID) {
                setRightCursorValue(mRequestRightValue, false);
                mRequestRightValue = CURSOR_VALUE_INVALID;
            }
            if (mRequestLeftValue != CURSOR_VALUE_INVALID) {
                setLeftCursorValue(mRequestLeftValue, false);
                mRequestLeftValue = CURSOR_VALUE_INVALID;
            }

            // 1.draw track
            drawTrack(canvas);

            // 2.draw mask
            drawMask(canvas);

            // 3.draw selected frame
            drawSelectedFrame(canvas);

            // 4.draw cursor
            drawCursor(canvas);
        }
    }

    /**
     * Null bitmaps are ignored; a redraw is posted for the new one.
     */
    public void addTrackBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        mBitmaps.add(bitmap);
        postInvalidate();
    }

    /**
     * Null entries are skipped, and a single redraw is posted after the loop.
     */
    public void addTrackBitmaps(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                continue;
            }
            mBitmaps.add(bitmap);
        }
        postInvalidate();
    }

    public void removeAllBitmaps() {
        mBitmaps.clear();
        postInvalidate();
    }

    /**
     * Track, mask, frame and handles all fill the vertical span between the top and bottom
     * padding.
     */
    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    /**
     * Each slot is trackWidth / 10 wide, for example 60 px on a 600 px track, filled left to right
     * from the track start. Each bitmap is stretched to its slot, and with fewer than ten bitmaps
     * the right part of the track stays empty.
     */
    private void drawTrack(Canvas canvas) {
        int size = mBitmaps.size();
        if (size == 0) {
            return;
        }

        int item = getTrackWidth() / TRACK_FIX_ITEM_SIZE;
        int currX = getCursorWidth() + getPaddingLeft();
        for (int i = 0; i < Math.min(size, TRACK_FIX_ITEM_SIZE); i++) {
            Bitmap bitmap = mBitmaps.get(i);
            int newCurrX = currX + item;
            mTrackBitmapRect.left = currX;
            mTrackBitmapRect.right = newCurrX;
            mTrackBitmapRect.top = getContentTop();
            mTrackBitmapRect.bottom = getContentBottom();

            // A bitmap that fails to draw leaves its slot empty, and later bitmaps still move on
            // to their own slots.
            try {
                canvas.drawBitmap(bitmap, null, mTrackBitmapRect, null);
            } catch (RuntimeException e){
                //ignore.
            }

            currX = newCurrX;
        }
    }

    /**
     * Not validated; a value other than the two mode constants turns off both mask and frame.
     */
    public void setMaskMode(int maskMode) {
        mMaskMode = maskMode;
        invalidate();
    }

    public int getMaskMode() {
        return mMaskMode;
    }

    /**
     * The paint is created on the first draw and reused afterwards.
     */
    private void drawMask(Canvas canvas) {
        if (mMaskPaint == null) {
            mMaskPaint = new Paint();
            mMaskPaint.setColor(BESIDES_MASK_COLOR);
        }
        if (mMaskMode == MASK_MODE_CENTER) {
            canvas.drawRect(mLeftCursorX, getContentTop(), mRightCursorX, getContentBottom(), mMaskPaint);
        } else if (mMaskMode == MASK_MODE_BESIDES) {
            int left = getCursorWidth() + getPaddingLeft();
            // Track end: the right edge of the track area.
            int right = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            canvas.drawRect(left, getContentTop(), mLeftCursorX, getContentBottom(), mMaskPaint);// left Mask
            canvas.drawRect(mRightCursorX, getContentTop(), right, getContentBottom(), mMaskPaint);// right Mask
        }
    }

    /**
     * Round caps reach half the stroke width past each end, so horizontal line ends are pulled in
     * by that amount to stay inside their endpoints.
     */
    private void drawSelectedFrame(Canvas canvas) {
        if (mFramePaint == null) {
            mFramePaint = new Paint();
            mFramePaint.setColor(getResources().getColor(R.color.durec_colorPrimary));
            mFramePaint.setStrokeWidth(mFrameStrokeWidth);
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStrokeCap(Paint.Cap.ROUND);
            mFramePaint.setAntiAlias(true);
        }

        if (mMaskMode == MASK_MODE_CENTER) {
            int left = getCursorWidth() + getPaddingLeft();
            // Simplifies to left + trackWidth, the track end.
            int right = left - getCursorWidth() + getTrackWidth() + getCursorWidth();

            // 左边框，只有在滑动之后才绘制
            if (mLeftCursorX > left + getCursorWidth()) {
                // Drawn only once the left cursor is more than one cursor width past the track
                // start: a vertical line at the track start plus top and bottom lines reaching the
                // cursor.
                canvas.drawLine(getCursorWidth() + getPaddingLeft(), getContentTop(),
                        getCursorWidth() + getPaddingLeft(), getContentBottom(), mFramePaint);
                canvas.drawLine(left + mFrameStrokeWidth / 2, getContentTop(), mLeftCursorX - mFrameStrokeWidth / 2, getContentTop(), mFramePaint);
                canvas.drawLine(left + mFrameStrokeWidth / 2, getContentBottom(), mLeftCursorX - mFrameStrokeWidth / 2, getContentBottom(), mFramePaint);
            }

            // 右边框，只有在滑动之后才绘制
            if (mRightCursorX < right - getCursorWidth()) {
                canvas.drawLine(mRightCursorX + mFrameStrokeWidth / 2, getContentTop(), right - mFrameStrokeWidth / 2, getContentTop(), mFramePaint);
                canvas.drawLine(mRightCursorX + mFrameStrokeWidth / 2, getContentBottom(), right - mFrameStrokeWidth / 2, getContentBottom(), mFramePaint);
                // Equals the track end when mViewWidth matches getWidth, which onDraw ensures.
                canvas.drawLine(getWidth() - getPaddingRight() - getCursorWidth(), getContentTop(),
                        getWidth() - getPaddingRight() - getCursorWidth(), getContentBottom(), mFramePaint);
            }
        } else if (mMaskMode == MASK_MODE_BESIDES) {
            // Top and bottom lines span from the outer edge of the left handle to the outer edge
            // of the right handle, with no vertical sides.
            canvas.drawLine(mLeftCursorX - getCursorWidth() + mFrameStrokeWidth / 2, getContentTop(),
                    mRightCursorX + getCursorWidth() - mFrameStrokeWidth / 2, getContentTop(), mFramePaint);
            canvas.drawLine(mLeftCursorX - getCursorWidth() + mFrameStrokeWidth / 2, getContentBottom(),
                    mRightCursorX + getCursorWidth() - mFrameStrokeWidth / 2, getContentBottom(), mFramePaint);
        }
    }

    private void drawCursor(Canvas canvas) {
        drawLeftAndRightCursor(canvas);
    }

    /**
     * Both drawables are converted on every draw. A drawable that is not a BitmapDrawable yields
     * null and its handle is skipped. The right handle uses the second drawable.
     */
    private void drawLeftAndRightCursor(Canvas canvas) {
        final Bitmap leftThumb, rightThumb;
        leftThumb = drawableToBitmap(mCursorDrawableNormal);
        rightThumb = drawableToBitmap(mCursorDrawablePressed);

        if (leftThumb != null) {
            // The image is 1.5 cursor widths wide and extends outward from the cursor X, while the
            // touch box is one cursor width: a 40 px cursor draws 60 px but grabs in 40.
            int cursorWidth = getCursorWidth() + getCursorWidth() / 2;
            mLeftRect.left = mLeftCursorX - cursorWidth;
            mLeftRect.right = mLeftCursorX;
            mLeftRect.top = getContentTop();
            mLeftRect.bottom = getContentBottom();

            canvas.drawBitmap(leftThumb, null, mLeftRect, null);
        }
        if (rightThumb != null) {
            int cursorWidth = getCursorWidth() + getCursorWidth() / 2;
            mRightRect.left = mRightCursorX;
            mRightRect.right = mRightCursorX + cursorWidth;
            mRightRect.top = getContentTop();
            mRightRect.bottom = getContentBottom();

            canvas.drawBitmap(rightThumb, null, mRightRect, null);
        }
    }

    /**
     * Adds a listener that will be invoked when a cursor value changes.
     *
     * @param listener OnSeekBarChangeListener that will be invoked.
     */
    public void addOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice; there is no way
        // to remove one.
        mOnSeekBarChangeListeners.add(listener);
    }

    /**
     * Returns the drawable's own bitmap for a BitmapDrawable and null for any other type,
     * including null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // other drawable types are not supported
            return null;
        }
    }
}
