/*
 * Draws a horizontal range selector: two range cursors bound a span of 0..max, and a needle cursor
 * normally stays inside that span, with drawables, sizes and label style read from styled
 * attributes. Each cursor keeps a value and a pixel x; setters and drags convert one into the
 * other through the track geometry, clamp both, and report every change to the registered
 * listeners. The geometry depends on the view width, which is only captured in onDraw, so setters
 * called before the first draw just store the value, and a pending flag makes the next draw place
 * every cursor again. Touch handling finds the cursor under the finger, drags it, and wraps the
 * drag in start and stop callbacks.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.toolview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zensavan.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar extends View {
    /**
     * Codes for which cursor a touch has grabbed, held in mCurrentPressedCursor; NEITHER means the
     * touch is not dragging anything.
     */
    private static final int CURSOR_PRESS_NEITHER = 0;
    private static final int CURSOR_PRESS_LEFT = 1;
    private static final int CURSOR_PRESS_RIGHT = 2;
    private static final int CURSOR_PRESS_NEEDLE = 3;
    /**
     * Returned by getSelectedCursorValue when the selection is Select.NONE.
     */
    public static final int CURSOR_VALUE_INVALID = -1;

    private static final int DEFAULT_TRACK_HEIGHT = 16;
    public static final int DEFAULT_MAX_VALUE = 60 * 1000;
    private static final long MIN_VALUE_GAP = 0;

    private static final int DEFAULT_LABEL_COLOR = 0xFF999999;
    /**
     * Horizontal slop, in pixels, on each side of the needle's x that still counts as a needle
     * hit; it is computed once from the system display metrics when the class loads.
     */
    private static final int EXTRA_RECOGNIZE_WIDTH = dipToPx(4) + 6;

    /**
     * Choose which drawable fills the full track and which is painted over the parts outside the
     * two range cursors; see drawTrack.
     */
    public static final int MASK_MODE_CENTER = 0;
    public static final int MASK_MODE_BESIDES  = 1;

    // fields
    private int mTrackHeight;
    private Drawable mDefaultTrackDrawable;
    private Drawable mDisabledTrackDrawable;
    private Drawable mActiveTrackDrawable;
    private Drawable mCursorDrawable;
    private Drawable mNeedleDrawable;

    private long mMaxValue = DEFAULT_MAX_VALUE;
    private boolean mShowLabels = true;
    private int mLabelSize;
    private int mLabelNormalColor;
    private int mLabelSelectedColor;
    private int mLabelEmptyColor;
    private int mLabelMarginBottom;

    /**
     * Stays 0 until the first onDraw. While it is 0 the value setters store values without
     * computing any x positions.
     */
    private int mViewWidth;

    private int mLeftCursorValue;
    private int mRightCursorValue;
    private int mNeedleCursorValue;

    /**
     * Pixel centres of the cursors, in the same coordinates as MotionEvent.getX, so they can be
     * hit-tested and drawn directly.
     */
    private int mLeftCursorX, mRightCursorX, mNeedleCursorX;

    private Paint mLabelPaint;
    private Format mLabelFormat;

    /**
     * Measured widths of the labels for 0 and for max. They reserve room at the track ends, so
     * they change getTrackStart and getTrackWidth.
     */
    private int mMinLabelWidth, mMaxLabelWidth;

    private Select mSelect = Select.LEFT;
    /**
     * Decides which range cursor is hit-tested first, drawn on top and labelled with the selected
     * colour. Only LEFT or RIGHT selections change it.
     */
    private boolean mLeftCursorSelected = false;
    private int mCurrentPressedCursor = CURSOR_PRESS_NEITHER;

    private int mMaskMode;

    /**
     * When true, the next onDraw places both range cursors again and moves the needle to the left
     * value. It is set at init and by setMax.
     */
    private boolean mFlagSetCursor = false;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle, 0);
    }

    /**
     * Starts from the defaults in initRangeSeekBar, so each attribute missing from the layout
     * keeps its default. Resolves the drawables and label colours, then measures the labels once
     * the paint exists.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        initRangeSeekBar();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyleAttr, defStyleRes);

        Drawable trackDrawable = a.getDrawable(R.styleable.RangeSeekBar_trackDrawable);
        if (trackDrawable != null) {
            // A layer list is split by its progress and background layer ids into the active and
            // default track drawables. Any other drawable becomes only the active track, which
            // leaves the default track null.
            if (trackDrawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable)trackDrawable;
                mActiveTrackDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
                mDefaultTrackDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
                if (mActiveTrackDrawable != null) {
                    // 10000 is the highest drawable level, so any layer whose drawing depends on
                    // its level draws in full.
                    mActiveTrackDrawable.setLevel(10000);
                }
                if (mDefaultTrackDrawable != null) {
                    mDefaultTrackDrawable.setLevel(10000);
                }
            } else {
                mActiveTrackDrawable = trackDrawable;
            }
        }
        mDisabledTrackDrawable = a.getDrawable(R.styleable.RangeSeekBar_trackDisabledDrawable);
        // Without a dedicated disabled drawable, the disabled track reuses the background layer,
        // which may itself be null.
        if (mDisabledTrackDrawable == null) {
            mDisabledTrackDrawable = mDefaultTrackDrawable;
        }

        mCursorDrawable = a.getDrawable(R.styleable.RangeSeekBar_thumb);
        mNeedleDrawable = a.getDrawable(R.styleable.RangeSeekBar_needle);

        mTrackHeight = a.getDimensionPixelSize(R.styleable.RangeSeekBar_trackHeight, mTrackHeight);
        mMaxValue = a.getInt(R.styleable.RangeSeekBar_max, (int) mMaxValue);
        mMaskMode = a.getInt(R.styleable.RangeSeekBar_maskMode, mMaskMode);

        mShowLabels = a.getBoolean(R.styleable.RangeSeekBar_showLabels, mShowLabels);
        mLabelSize = a.getDimensionPixelSize(R.styleable.RangeSeekBar_labelSize, mLabelSize);
        final ColorStateList labelColors = a.getColorStateList(R.styleable.RangeSeekBar_labelColor);
        if (labelColors != null) {
            mLabelNormalColor = labelColors.getColorForState(ENABLED_STATE_SET, DEFAULT_LABEL_COLOR);
            mLabelSelectedColor = labelColors.getColorForState(SELECTED_STATE_SET, DEFAULT_LABEL_COLOR);
            mLabelEmptyColor = labelColors.getColorForState(EMPTY_STATE_SET, DEFAULT_LABEL_COLOR);
        }
        mLabelMarginBottom = a.getDimensionPixelSize(R.styleable.RangeSeekBar_labelMarginBottom, mLabelMarginBottom);

        // The right cursor starts at the maximum just read, so the initial span covers the whole
        // track.
        mRightCursorValue = (int) mMaxValue;
        mLabelPaint = new Paint();
        mLabelPaint.setTextSize(mLabelSize);
        mLabelPaint.setColor(mLabelNormalColor);
        mLabelPaint.setAntiAlias(true);

        // calculate min & max label width
        updateLabelWidth();

        a.recycle();

        // Pushes the current enabled state into the needle drawable now that the needle drawable
        // has been loaded.
        setEnabled(isEnabled());
    }

    private void initRangeSeekBar() {
        // The defaults used as attribute fallbacks. Labels are off by default here, which
        // overrides the field initializer.
        mTrackHeight = DEFAULT_TRACK_HEIGHT;
        mMaxValue = DEFAULT_MAX_VALUE;
        mShowLabels = false;
        mLabelSize = 40;
        mLabelNormalColor = DEFAULT_LABEL_COLOR;
        mLabelSelectedColor = DEFAULT_LABEL_COLOR;
        mLabelEmptyColor = DEFAULT_LABEL_COLOR;
        mLabelMarginBottom = 20;
        mFlagSetCursor = true;
        mMaskMode = MASK_MODE_BESIDES;
        mLeftCursorValue = 0;
        mRightCursorValue = (int) mMaxValue;
    }

    /**
     * set maximum data value for range seek bar's track, if max value less thin 1, will set max as 1
     *
     * @param max maximum value
     */
    public void setMax(int max) {
        // A max of 0 or less becomes 1, which keeps the divisions by mMaxValue in the value/x
        // conversions and the gap math nonzero.
        if (max < 1) {
            max = 1;
        }
        // Only a real change moves the right cursor to the new max and schedules a re-placement on
        // the next draw. The left value is kept as it is.
        if (max != mMaxValue) {
            mFlagSetCursor = true;
            mMaxValue = max;
            mRightCursorValue = max;
        }
        // Runs even when max did not change, since the label for max is measured from the current
        // max.
        updateLabelWidth();
    }

    public int getMax() {
        return (int)mMaxValue;
    }

    /**
     * update selected cursor value
     * @param sl value to be changed, could be minus value
     */
    public void setCurrentSelectedCursorValue(int sl) {
        // Adds a signed delta to the selected cursor, so the setter's clamping applies. For
        // example, with LEFT selected at 1000, sl = -200 calls setLeftCursorValue(800). With NONE
        // nothing changes and no redraw is posted.
        if (Select.LEFT.equals(mSelect)) {
            setLeftCursorValue(getLeftCursorValue() + sl);
        } else if (Select.RIGHT.equals(mSelect)) {
            setRightCursorValue(getRightCursorValue() + sl);
        } else if (Select.NEEDLE.equals(mSelect)) {
            setNeedleCursorValue(getNeedleCursorValue() + sl);
        } else {
            return;
        }
        postInvalidate();
    }

    public void setSelectedCursorValue(int sl) {
        if (Select.LEFT.equals(mSelect)) {
            setLeftCursorValue(sl);
        } else if (Select.RIGHT.equals(mSelect)) {
            setRightCursorValue(sl);
        } else if (Select.NEEDLE.equals(mSelect)) {
            setNeedleCursorValue(sl);
        } else {
            return;
        }
        postInvalidate();
    }

    public int getSelectedCursorValue() {
        if (Select.LEFT.equals(mSelect)) {
            return getLeftCursorValue();
        }
        if (Select.RIGHT.equals(mSelect)) {
            return getRightCursorValue();
        }
        if (Select.NEEDLE.equals(mSelect)) {
            return getNeedleCursorValue();
        }

        return CURSOR_VALUE_INVALID;
    }

    public void setCursorStatus(Select status) {
        // NEEDLE and NONE leave mLeftCursorSelected as it was, so the last chosen range cursor
        // keeps its drawing and hit-test priority.
        mSelect = status;
        if (Select.LEFT.equals(status)) {
            mLeftCursorSelected = true;
        } else if (Select.RIGHT.equals(status)) {
            mLeftCursorSelected = false;
        }

        postInvalidate();
    }

    public Select getCursorStatus() {
        return mSelect;
    }

    /**
     * The right cursor is placed first so that the left cursor's x clamp compares against an
     * up-to-date right x.
     */
    private void setCursorsValue(int leftValue, int rightValue) { //init
        setRightCursorValue(rightValue);
        setLeftCursorValue(leftValue);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mNeedleDrawable != null) {
            mNeedleDrawable.setState(enabled?ENABLED_STATE_SET:EMPTY_STATE_SET);
        }
    }

    /**
     * Stores the value, then, once the width is known, maps it to x. If the x had to be clamped,
     * the value is taken back from the clamped x, and then the value itself is clamped. For
     * example, if the right cursor sits at x 500 and the value maps to x 520, the left x becomes
     * 500 and the value is derived from 500. Listeners get fromUser false. Before the first draw
     * nothing is clamped and no listener is called.
     */
    public void setLeftCursorValue(int value) {
        mLeftCursorValue = value;
        if (mViewWidth <= 0) {
            return;
        }
        mLeftCursorX = cursorValueToCursorX(value); // update left cursor x
        if (leftCursorFix()) {
            mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
        }
        leftValueFix();
        notifyAllCursorChanged(Select.LEFT, mLeftCursorValue, false);
    }


    /**
     * Keeps the left x at least the gap (in pixels) to the left of the right x, and no less than
     * the track start. Returns whether either clamp changed it. With MIN_VALUE_GAP at 0 the two
     * cursors may meet.
     */
    private boolean leftCursorFix() {
        boolean fix = false;
        int minGapX = (int) (getTrackWidth() * MIN_VALUE_GAP / mMaxValue);
        if (mLeftCursorX > mRightCursorX - minGapX) {
            mLeftCursorX = mRightCursorX - minGapX;
            fix = true;
        }
        if (mLeftCursorX < getTrackStart()) {
            mLeftCursorX = getTrackStart();
            fix = true;
        }

        return fix;
    }

    /**
     * Value-side clamp to the range [0, right value - gap], applied after any value was derived
     * from x.
     */
    private void leftValueFix() {
        if (mLeftCursorValue > mRightCursorValue - MIN_VALUE_GAP) {
            mLeftCursorValue = (int) (mRightCursorValue - MIN_VALUE_GAP);
        }
        if (mLeftCursorValue < 0) {
            mLeftCursorValue = 0;
        }
    }

    public int getLeftCursorValue() {
        return mLeftCursorValue;
    }

    public int getLeftCursorX() {
        return mLeftCursorX;
    }

    /**
     * Mirrors setLeftCursorValue: x is clamped between the left x plus the gap and the track end,
     * and the value is clamped to [left + gap, max].
     */
    public void setRightCursorValue(int value) {
        mRightCursorValue = value;
        if (mViewWidth <= 0) {
            return;
        }
        mRightCursorX = cursorValueToCursorX(value);
        if (rightCursorFix()) {
            mRightCursorValue = cursorXToCursorValue(mRightCursorX);
        }
        rightValueFix();
        notifyAllCursorChanged(Select.RIGHT, mRightCursorValue, false);
    }

    private boolean rightCursorFix() {
        boolean fix = false;
        final int minGapX = (int) (getTrackWidth() * MIN_VALUE_GAP / mMaxValue);
        if (mRightCursorX < mLeftCursorX + minGapX) {
            mRightCursorX = mLeftCursorX + minGapX;
            fix = true;
        }
        if (mRightCursorX > getTrackEnd()) {
            mRightCursorX = getTrackEnd();
            fix = true;
        }

        return fix;
    }

    private void rightValueFix() {
        if (mRightCursorValue < mLeftCursorValue + MIN_VALUE_GAP) {
            mRightCursorValue = (int) (mLeftCursorValue + MIN_VALUE_GAP);
        }
        if (mRightCursorValue > mMaxValue) {
            mRightCursorValue = (int) mMaxValue;
        }
    }

    public int getRightCursorValue() {
        return mRightCursorValue;
    }

    public int getRightCursorX() {
        return mRightCursorX;
    }

    /**
     * Linear mapping from value to pixel. For example, with track start 30, track width 600 and
     * max 60000, value 15000 gives 30 + 15000 * 600 / 60000 = 180. Because value is a long, the
     * product cannot overflow int.
     */
    private int cursorValueToCursorX(long value) {
        if (mMaxValue <= 0) {
            return 0;
        }
        return getTrackStart() + (int)(value * getTrackWidth() / mMaxValue);
    }

    /**
     * Inverse of cursorValueToCursorX, truncating toward zero: x 180 with the same geometry gives
     * (150 * 60000) / 600 = 15000. The product is computed as a long because mMaxValue is a long.
     */
    private int cursorXToCursorValue(int cursorX) {
        int trackWidth = getTrackWidth();
        if (trackWidth == 0) { //避免 ArithmeticException: divide by zero
            return 0;
        }
        return (int)((cursorX - getTrackStart()) * mMaxValue / trackWidth);
    }

    /**
     * 设置指针的位置, 只设置不移动
     */
    public void setNeedleCursorValue(int value) {
        setNeedleCursorValue(value, true);
    }

    /**
     * 设置指针的位置, 只设置不移动
     *
     * @param value     左右游标之间
     * @param clampById true为左右游标之间，false不限制
     */
    public void setNeedleCursorValue(int value, boolean clampById) {
        // Before the first draw the value is only stored, and the first draw's re-placement (when
        // pending) then overwrites it with the left value.
        mNeedleCursorValue = value;
        if (mViewWidth <= 0) {
            return;
        }
        // With clamping, the value is first limited to [left value, right value], and then the x
        // is limited to [left x, right x]. Without clamping, both the value and the x may fall
        // outside the span, or even outside the track.
        if(clampById) {
            if (mNeedleCursorValue < mLeftCursorValue) {
                mNeedleCursorValue = mLeftCursorValue;
            }
            if (mNeedleCursorValue > mRightCursorValue) {
                mNeedleCursorValue = mRightCursorValue;
            }
        }
        mNeedleCursorX = cursorValueToCursorX(mNeedleCursorValue);
        if(clampById) {
            if (needleCursorFix()) {
                mNeedleCursorValue = cursorXToCursorValue(mNeedleCursorX);
            }
        }
        notifyAllCursorChanged(Select.NEEDLE, mNeedleCursorValue, false);
    }

    /**
     * Returns true only when the x had to be moved back between the range cursors. The caller then
     * derives the value from the new x.
     */
    private boolean needleCursorFix() {
        boolean fix = false;

        //界定在mLeftCursorX  和 mRightCursorX之间
        if (mNeedleCursorX < mLeftCursorX) {
            mNeedleCursorX = mLeftCursorX;
            fix = true;
        } else if (mNeedleCursorX > mRightCursorX) {
            mNeedleCursorX = mRightCursorX;
            fix = true;
        }

        return fix;
    }

    private int getNeedleCursorWidth() {
        // A missing needle drawable gives width 0, so only the EXTRA_RECOGNIZE_WIDTH slop can hit
        // the needle.
        return mNeedleDrawable == null ? 0 : mNeedleDrawable.getIntrinsicWidth();
    }

    private int getNeedleCursorHeight() {
        return mNeedleDrawable == null ? 0 : mNeedleDrawable.getIntrinsicHeight();
    }

    public int getNeedleCursorValue() {
        return mNeedleCursorValue;
    }

    public int getNeedleCursorX() {
        return mNeedleCursorX;
    }

    public void setLabelFormat(Format format) {
        mLabelFormat = format;
        updateLabelWidth();
    }

    public void showLabels(boolean show) {
        mShowLabels = show;
        updateLabelWidth();
    }

    /**
     * Reserves room for the widest labels the ends can show, using the texts for 0 and for max
     * (formatted if a Format is set). When labels are hidden both widths are 0, so they no longer
     * affect the track geometry.
     */
    private void updateLabelWidth() {
        if (mShowLabels) {
            String minLabel = String.valueOf(0).toString();
            String maxLabel = String.valueOf(mMaxValue).toString();
            if (mLabelFormat != null) {
                minLabel = mLabelFormat.format(0).toString();
                maxLabel = mLabelFormat.format(mMaxValue).toString();
            }
            mMinLabelWidth = (int) Math.ceil(mLabelPaint.measureText(minLabel));
            mMaxLabelWidth = (int) Math.ceil(mLabelPaint.measureText(maxLabel));
        } else {
            mMinLabelWidth = 0;
            mMaxLabelWidth = 0;
        }
    }

    private int getLabelHeight() {
        // Height of the label band above the track: the text size plus the bottom margin, or 0
        // when labels are off.
        return (mShowLabels ? mLabelSize + mLabelMarginBottom : 0);
    }

    /**
     * Which cursor programmatic value changes act on; NONE makes the selected-value methods do
     * nothing or return CURSOR_VALUE_INVALID.
     */
    public enum Select {LEFT, RIGHT, NEEDLE, NONE}

    // listener interface
    public interface OnSeekBarChangeListener {

        void onCursorChanged(RangeSeekBar rangeSeekBar, Select select, int value, boolean fromUser);

        void onStartTrackingTouch(RangeSeekBar rangeSeekBar, Select select);

        void onStopTrackingTouch(RangeSeekBar rangeSeekBar, Select select);
    }

    // listener
    private List<OnSeekBarChangeListener> mOnSeekBarChangeListeners = new ArrayList<>();

    /**
     * Calls the listeners in the order they were added, on the calling thread. This covers
     * programmatic changes (fromUser false) as well as drags (fromUser true).
     */
    private void notifyAllCursorChanged(Select select, int value, boolean fromUser) {
        for (OnSeekBarChangeListener l : mOnSeekBarChangeListeners) {
            l.onCursorChanged(this, select, value, fromUser);
        }
    }

    private void notifyAllStartTrackingTouch(Select select) {
        for (OnSeekBarChangeListener l : mOnSeekBarChangeListeners) {
            l.onStartTrackingTouch(this, select);
        }
    }

    private void notifyAllStopTrackingTouch(Select select) {
        for (OnSeekBarChangeListener l : mOnSeekBarChangeListeners) {
            l.onStopTrackingTouch(this, select);
        }
    }

    private int getTrackWidth() {
        // The width left after the padding and the larger of the cursor width and the mean label
        // width. For example, width 700, cursor 40, labels 20 and 60 (mean 40), padding 10 on each
        // side gives 700 - 40 - 20 = 640.
        return mViewWidth - Math.max(getRangeCursorWidth(), (mMinLabelWidth + mMaxLabelWidth) / 2) - getPaddingLeft() - getPaddingRight();
    }

    private int getRangeCursorWidth() {
        if (mCursorDrawable == null) {
            return 0;
        }
        return mCursorDrawable.getIntrinsicWidth();
    }

    private int getRangeCursorHeight() {
        if (mCursorDrawable == null) {
            return 0;
        }
        return mCursorDrawable.getIntrinsicHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes every event, so the touches do not reach views beneath
        // it, but it changes nothing.
        if (!isEnabled()) {
            return true;
        }

        final int action = event.getAction();
        float x = event.getX();
        int currentX = (int)x;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The range-cursor x is shifted by half a cursor width in opposite directions for
                // the left and right cursors. The move handler uses the same offsets, so the drag
                // stays consistent with the press.
                mCurrentPressedCursor = queryCursor(currentX);
                // Determine which handle is pressed, left, right or needle.
                if (CURSOR_PRESS_LEFT == mCurrentPressedCursor) {
                    mLeftCursorSelected = true;
                    mSelect = Select.LEFT;
                    mLeftCursorX = currentX + getRangeCursorWidth() / 2;
                } else if (CURSOR_PRESS_RIGHT == mCurrentPressedCursor) {
                    mLeftCursorSelected = false;
                    mSelect = Select.RIGHT;
                    mRightCursorX = currentX - getRangeCursorWidth() / 2;
                } else if (CURSOR_PRESS_NEEDLE == mCurrentPressedCursor) {
                    mSelect = Select.NEEDLE;
                    mNeedleCursorX = currentX;
                } else {
                    mSelect = Select.NONE;
                }
                if (mCurrentPressedCursor != CURSOR_PRESS_NEITHER) {
                    notifyAllStartTrackingTouch(mSelect);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A touch that started on empty track can still pick up a cursor by sliding onto
                // it. The currentX variable is reused here to hold the result of queryCursor, not
                // a coordinate.
                if (mCurrentPressedCursor == CURSOR_PRESS_NEITHER) {
                    currentX = queryCursor(currentX);
                    if (currentX != mCurrentPressedCursor) {
                        mCurrentPressedCursor = currentX;
                        if (CURSOR_PRESS_LEFT == mCurrentPressedCursor) {
                            mLeftCursorSelected = true;
                            mSelect = Select.LEFT;
                        } else if (CURSOR_PRESS_RIGHT == mCurrentPressedCursor) {
                            mLeftCursorSelected = false;
                            mSelect = Select.RIGHT;
                        } else if (CURSOR_PRESS_NEEDLE == mCurrentPressedCursor) {
                            mSelect = Select.NEEDLE;
                        } else {
                            mSelect = Select.NONE;
                        }
                        if (mCurrentPressedCursor != CURSOR_PRESS_NEITHER) {
                            notifyAllStartTrackingTouch(mSelect);
                        }
                    }
                } else if(mCurrentPressedCursor == CURSOR_PRESS_LEFT) {
                    // Dragging goes x first, then value: clamp x, derive the value from x, clamp
                    // the value, and notify with fromUser true.
                    mLeftCursorX = (int)x + getRangeCursorWidth() / 2;
                    leftCursorFix();
                    mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
                    leftValueFix();
                    notifyAllCursorChanged(Select.LEFT, mLeftCursorValue, true);
                } else if(mCurrentPressedCursor == CURSOR_PRESS_RIGHT) {
                    mRightCursorX = (int)x - getRangeCursorWidth() / 2;
                    rightCursorFix();
                    mRightCursorValue = cursorXToCursorValue(mRightCursorX);
                    rightValueFix();
                    notifyAllCursorChanged(Select.RIGHT, mRightCursorValue, true);
                } else if(CURSOR_PRESS_NEEDLE == mCurrentPressedCursor) {
                    mNeedleCursorX = (int)x;
                    needleCursorFix();
                    mNeedleCursorValue = cursorXToCursorValue(mNeedleCursorX);
                    notifyAllCursorChanged(Select.NEEDLE, mNeedleCursorValue, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The stop callback is sent only when a start callback was sent for this touch,
                // and then the press state is reset for the next touch.
                if (mCurrentPressedCursor != CURSOR_PRESS_NEITHER) {
                    notifyAllStopTrackingTouch(mSelect);
                }
                mCurrentPressedCursor = CURSOR_PRESS_NEITHER;
                break;
            default:
                break;
        }
        // Redraws after every event, including moves that did not change anything.
        invalidate();
        return true;
    }

    /**
     * The currently selected range cursor is tested first, so it wins where the two overlap. Then
     * the needle is tested by its drawable width, and then by the fixed slop. For example, with a
     * cursor 40 wide at x 100, x values 81 to 119 hit it, since between excludes both ends.
     */
    private int queryCursor(int currentX) {
        final int halfCursorWidth = getRangeCursorWidth() / 2;
        if (mLeftCursorSelected) {
            if (between(currentX, mLeftCursorX - halfCursorWidth, mLeftCursorX + halfCursorWidth)) {
                return CURSOR_PRESS_LEFT;
            } else if (between(currentX, mRightCursorX - halfCursorWidth, mRightCursorX + halfCursorWidth)) {
                return CURSOR_PRESS_RIGHT;
            }
        } else {
            if (between(currentX, mRightCursorX - halfCursorWidth, mRightCursorX + halfCursorWidth)) {
                return CURSOR_PRESS_RIGHT;
            } else if (between(currentX, mLeftCursorX - halfCursorWidth, mLeftCursorX + halfCursorWidth)) {
                return CURSOR_PRESS_LEFT;
            }
        }

        final int halfNeedleCursorWidth = getNeedleCursorWidth() / 2;
        if (between(currentX, mNeedleCursorX - halfNeedleCursorWidth, mNeedleCursorX + halfNeedleCursorWidth)) {
            return CURSOR_PRESS_NEEDLE;
        }

        if (between(currentX, mNeedleCursorX - EXTRA_RECOGNIZE_WIDTH, mNeedleCursorX + EXTRA_RECOGNIZE_WIDTH)) {
            return CURSOR_PRESS_NEEDLE;
        }

        return CURSOR_PRESS_NEITHER;
    }

    private static int dipToPx(int dip) {
        // Uses the system display metrics, so it works in a static initializer without a view
        // context. The result is truncated to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed through unchanged. The height becomes the tallest of the track,
        // cursor and needle, plus the vertical padding and the label band, keeping the parent's
        // height mode. For example, track 16, cursor 48, needle 60, no padding and no labels give
        // 60.
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // height depends on track, cursors and labels
        int height = Math.max(mTrackHeight, Math.max(getRangeCursorHeight(), getNeedleCursorHeight()))
                + getPaddingTop() + getPaddingBottom()
                + getLabelHeight();
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The only place the view width is captured. Every value-to-x conversion depends on it.
        mViewWidth = getWidth();
        if (mFlagSetCursor) {
            mFlagSetCursor = false;
            // Applies the stored values now that the width is known. This also moves the needle to
            // the left value, which replaces any needle value set before.
            setCursorsValue(mLeftCursorValue, mRightCursorValue);
            setNeedleCursorValue(mLeftCursorValue);
        }

        drawTrack(canvas);
        drawCursors(canvas);
        drawLabels(canvas);
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    public void setMaskMode(int maskMode) {
        mMaskMode = maskMode;
        invalidate();
    }

    public int getMaskMode() {
        return mMaskMode;
    }



    private int getTrackStart() {
        if (mShowLabels) {
            // With labels shown, the track also starts far enough in for half of the label for 0
            // to fit. For example, label 20 wide, cursor 40 wide and left padding 10 give max(10,
            // 20) + 10 = 30.
            return Math.max(mMinLabelWidth / 2, getRangeCursorWidth() / 2) + getPaddingLeft();
        } else {
            return getRangeCursorWidth() / 2 + getPaddingLeft();
        }
    }

    private int getTrackEnd() {
        return getTrackStart() + getTrackWidth();
    }

    private int getTrackTop() {
        return getTrackCenterY() - mTrackHeight / 2;
    }

    private int getTrackBottom() {
        return getTrackCenterY() + mTrackHeight / 2;
    }

    private int getTrackCenterY() {
        int labelHeight = getLabelHeight();
        // Centres the track in the space below the label band. For example, height 100, label band
        // 60 and no padding give 60 + 40 / 2 = 80.
        return getContentTop() + labelHeight + (getHeight() - labelHeight - getPaddingTop() - getPaddingBottom()) / 2;
    }

    // draw
    private void drawTrack(Canvas canvas) {
        Drawable trackDrawable = null;
        Drawable trackMaskDrawable;
        // In CENTER mode the default drawable fills the track and the active drawable covers the
        // parts outside the cursors. In BESIDES mode the two roles swap. When disabled, only the
        // disabled drawable is drawn over the full track.
        if (isEnabled()) {
            if(mMaskMode == MASK_MODE_CENTER) {
                trackDrawable = mDefaultTrackDrawable;
                trackMaskDrawable = mActiveTrackDrawable;
            } else {
                trackDrawable = mActiveTrackDrawable;
                trackMaskDrawable = mDefaultTrackDrawable;
            }
        } else {
            trackDrawable = mDisabledTrackDrawable;
            trackMaskDrawable = null;
        }
        if (trackDrawable != null) {
            trackDrawable.setBounds(getTrackStart(), getTrackTop(), getTrackEnd(), getTrackBottom());
            trackDrawable.draw(canvas);
        }

        if(trackMaskDrawable != null) {
            // One drawable is drawn twice with different bounds: from the track start to the left
            // cursor, and from the right cursor to the track end.
            trackMaskDrawable.setBounds(getTrackStart(), getTrackTop(), mLeftCursorX, getTrackBottom());
            trackMaskDrawable.draw(canvas);
            trackMaskDrawable.setBounds(mRightCursorX, getTrackTop(), getTrackEnd(), getTrackBottom());
            trackMaskDrawable.draw(canvas);
        }
    }

    private void drawCursors(Canvas canvas) {
        // The needle is drawn first, so the range cursors cover it where they overlap.
        drawNeedleCursor(canvas);
        drawLeftAndRightCursor(canvas);
    }

    private void drawLeftAndRightCursor(Canvas canvas) {
        if (mCursorDrawable == null) {
            return;
        }
        // The shared cursor drawable gets its state set before each draw. The unselected cursor is
        // drawn first in the enabled state and the selected one last, on top, in the selected
        // state. A disabled view draws both in the empty state.
        if (mLeftCursorSelected) {
            mCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, mCursorDrawable, mRightCursorX);
            mCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, mCursorDrawable, mLeftCursorX);
        } else {
            mCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, mCursorDrawable, mLeftCursorX);
            mCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, mCursorDrawable, mRightCursorX);
        }
    }

    private void drawNeedleCursor(Canvas canvas) {
        if (mNeedleDrawable != null) {
            drawCursor(canvas, mNeedleDrawable, mNeedleCursorX);
        }
    }

    private void drawCursor(Canvas canvas, Drawable drawable, int x) {
        if (drawable == null) {
            return;
        }
        final int halfWidth = drawable.getIntrinsicWidth() / 2;
        final int halfHeight = drawable.getIntrinsicHeight() / 2;
        // Centres the drawable at its intrinsic size on x and on the track's vertical centre.
        drawable.setBounds(x - halfWidth, getTrackCenterY() - halfHeight, x + halfWidth, getTrackCenterY() + halfHeight);
        drawable.draw(canvas);
    }

    private void drawLabels(Canvas canvas) {
        if (mShowLabels) {
            // Each label shows its cursor's current value, centred on the cursor's x with its
            // baseline one text size below the top padding. The selected cursor's label is drawn
            // last, in the selected colour.
            String minLabel = String.valueOf(mLeftCursorValue).toString();
            String maxLabel = String.valueOf(mRightCursorValue).toString();
            if (mLabelFormat != null) {
                minLabel = mLabelFormat.format(mLeftCursorValue).toString();
                maxLabel = mLabelFormat.format(mRightCursorValue).toString();
            }
            float minLabelWidth = mLabelPaint.measureText(minLabel);
            float maxLabelWidth = mLabelPaint.measureText(maxLabel);
            if (mLeftCursorSelected) {
                mLabelPaint.setColor(isEnabled() ? mLabelNormalColor : mLabelEmptyColor);
                canvas.drawText(maxLabel, mRightCursorX - maxLabelWidth / 2, getContentTop() + mLabelSize, mLabelPaint);
                mLabelPaint.setColor(isEnabled() ? mLabelSelectedColor : mLabelEmptyColor);
                canvas.drawText(minLabel, mLeftCursorX - minLabelWidth / 2, getContentTop() + mLabelSize, mLabelPaint);
            } else {
                mLabelPaint.setColor(isEnabled() ? mLabelNormalColor : mLabelEmptyColor);
                canvas.drawText(minLabel, mLeftCursorX - minLabelWidth / 2, getContentTop() + mLabelSize, mLabelPaint);
                mLabelPaint.setColor(isEnabled() ? mLabelSelectedColor : mLabelEmptyColor);
                canvas.drawText(maxLabel, mRightCursorX - maxLabelWidth / 2, getContentTop() + mLabelSize, mLabelPaint);
            }
        }
    }


    public void addOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Each registration is kept. Adding the same listener twice makes it receive every
        // callback twice.
        mOnSeekBarChangeListeners.add(l);
    }

    // util method
    public static boolean between(int value, int minValue, int maxValue) { //不包括边界
        // Both bounds are exclusive: between(5, 5, 10) is false and between(6, 5, 10) is true.
        return value > minValue && value < maxValue;
    }


}
