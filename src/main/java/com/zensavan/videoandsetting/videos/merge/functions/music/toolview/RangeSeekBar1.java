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

public class RangeSeekBar1 extends View {
    private Context mContext;
    public static final int CURSOR_VALUE_INVALID = -1;
    public static final int DEFAULT_MAX_VALUE = 60000;
    private static final int DEFAULT_LABEL_COLOR = 0xFF999999;
    private static final int DEFAULT_TRACK_HEIGHT = 16;
    private static final long MIN_VALUE_GAP = 0;
    private boolean mFlagSetCursor = false;
    private int mViewWidth;
    private long mMaxValue = DEFAULT_MAX_VALUE;
    private Paint mLabelPaint;
    private boolean mShowLabels = true;
    private int mLabelSize = 40;
    private int mLabelNormalColor = DEFAULT_LABEL_COLOR;
    private int mLabelSelectedColor = DEFAULT_LABEL_COLOR;
    private int mLabelEmptyColor = DEFAULT_LABEL_COLOR;
    private int mLabelMarginBottom = 20;
    private Format mLabelFormat;
    private int mMinLabelWidth = 0;
    private int mMaxLabelWidth = 0;
    public static final int MASK_MODE_CENTER = 0;
    public static final int MASK_MODE_BESIDES = 1;
    private Drawable mDefaultTrackDrawable;
    private Drawable mActiveTrackDrawable;
    private Drawable mDisabledTrackDrawable;
    private Drawable mCursorDrawable;
    private Drawable mNeedleDrawable;
    private int mTrackHeight = DEFAULT_TRACK_HEIGHT;
    /**
     * True when the left handle was chosen last. It is then drawn on top and tested first for
     * touches.
     */
    private boolean mLeftCursorSelected = false;
    private int mLeftCursorValue;
    private int mRightCursorValue;
    private int mRightCursorX;
    private int mLeftCursorX;
    private static final int CURSOR_PRESS_NEITHER = 0;
    private static final int CURSOR_PRESS_LEFT = 1;
    private static final int CURSOR_PRESS_RIGHT = 2;
    /**
     * 中间指针
     */
    private static final int CURSOR_PRESS_NEEDLE = 3;
    private int mCurrentPressedCursor = CURSOR_PRESS_NEITHER;
    /**
     * Evaluated once, with the system display metrics. Example: at density 2.0 this is 4 * 2 + 6 =
     * 14 px.
     */
    private static final int EXTRA_RECOGNIZE_WIDTH = dipToPx(4) + 6;
    private Select mSelect = Select.LEFT;
    private int mNeedleCursorValue;
    private int mNeedleCursorX;
    private int mMaskMode = MASK_MODE_BESIDES;
    private List<OnSeekBarChangeListener> mOnSeekBarChangeListeners = new ArrayList<>();

    public RangeSeekBar1(Context context) {
        this(context, null);
        mContext = context;
    }

    public RangeSeekBar1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public RangeSeekBar1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context, attrs,defStyleAttr ,0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Resets the fields first, so attributes that are absent fall back to these values. Labels
        // are therefore off by default, whatever the field initializer says.
        initRangeSeekBar();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyle, defStyleRes);
        Drawable trackDrawable = ta.getDrawable(R.styleable.RangeSeekBar_trackDrawable);
        if (null != trackDrawable) {
            // In a layer list, the progress layer becomes the active track and the background
            // layer the default track.
            if (trackDrawable instanceof LayerDrawable) {
                mActiveTrackDrawable = ((LayerDrawable) trackDrawable).findDrawableByLayerId(android.R.id.progress);
                mDefaultTrackDrawable = ((LayerDrawable) trackDrawable).findDrawableByLayerId(android.R.id.background);
                if (null != mActiveTrackDrawable) {
                    // 10000 is the top Drawable level, so a level-driven layer such as a clip
                    // draws in full.
                    mActiveTrackDrawable.setLevel(10000);
                }
                if (null != mDefaultTrackDrawable) {
                    mDefaultTrackDrawable.setLevel(10000);
                }
            } else {
                mActiveTrackDrawable = trackDrawable;
            }

        }
        mDisabledTrackDrawable = ta.getDrawable(R.styleable.RangeSeekBar_trackDisabledDrawable);
        // With no disabled drawable given, the disabled track uses the background layer.
        if (null == mDisabledTrackDrawable) {
            mDisabledTrackDrawable = mDefaultTrackDrawable;
        }
        mCursorDrawable = ta.getDrawable(R.styleable.RangeSeekBar_thumb);
        mNeedleDrawable = ta.getDrawable(R.styleable.RangeSeekBar_needle);
        mTrackHeight = ta.getDimensionPixelSize(R.styleable.RangeSeekBar_trackHeight, mTrackHeight);
        mMaxValue = ta.getInt(R.styleable.RangeSeekBar_max, (int) mMaxValue);
        mMaskMode = ta.getInt(R.styleable.RangeSeekBar_maskMode, mMaskMode);
        mShowLabels = ta.getBoolean(R.styleable.RangeSeekBar_showLabels, mShowLabels);
        mLabelSize = ta.getDimensionPixelSize(R.styleable.RangeSeekBar_labelSize, mLabelSize);
        ColorStateList labelColor = ta.getColorStateList(R.styleable.RangeSeekBar_labelColor);
        if (labelColor != null) {
            mLabelNormalColor = labelColor.getColorForState(ENABLED_STATE_SET, DEFAULT_LABEL_COLOR);
            mLabelSelectedColor = labelColor.getColorForState(SELECTED_STATE_SET, DEFAULT_LABEL_COLOR);
            mLabelEmptyColor = labelColor.getColorForState(EMPTY_STATE_SET, DEFAULT_LABEL_COLOR);
        }
        mLabelMarginBottom = ta.getDimensionPixelSize(R.styleable.RangeSeekBar_labelMarginBottom, mLabelMarginBottom);
        // The right cursor starts at the end of the range.
        mRightCursorValue = (int) mMaxValue;
        mLabelPaint = new Paint();
        mLabelPaint.setTextSize(mLabelSize);
        mLabelPaint.setColor(mLabelNormalColor);
        mLabelPaint.setAntiAlias(true);
        updateLabelWidth();
        ta.recycle();
        // Applies the enabled or empty state to the needle drawable once it has been read.
        setEnabled(isEnabled());
    }

    private void initRangeSeekBar() {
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
        mLeftCursorValue = 0;          // 左指针值
        mRightCursorValue = DEFAULT_MAX_VALUE;        // 右指针值
    }

    /**
     * Sets the upper range of this progress bar.
     *
     * @param max the upper range of this progress bar
     */
    public void setMax(int max) {
        // Values below 1 become 1, so divisions by mMaxValue never see zero.
        if (max < 1) {
            max = 1;
        }
        // A changed max moves the right cursor to the new end. The flag makes the next draw
        // reposition the cursors. The left value is kept.
        if (max != mMaxValue) {
            mFlagSetCursor = true;
            mMaxValue = max;
            mRightCursorValue = max;
        }
        // The width of the max-value label depends on mMaxValue.
        updateLabelWidth();
    }

    /**
     * Gets the uppper range of this progress bar.
     *
     * @return the uppper range of this progress bar
     */
    public int getMax() {
        return (int) mMaxValue;
    }

    /**
     * Moves the current selected cursor of this range seek bar by the given delta.
     * If the value is not between the maximum and minimum,
     * value closest to the range endpoints will be used.
     *
     * @param delta amount added to the selected cursor value.
     */
    public void setCurrentSelectedCursorValue(int delta) {
        // The delta moves whichever cursor mSelect names. With NONE nothing changes and nothing is
        // redrawn.
        if (Select.LEFT.equals(mSelect)) {
            setLeftCursorValue(getLeftCursorValue() + delta);
        } else if (Select.RIGHT.equals(mSelect)) {
            setRightCursorValue(getRightCursorValue() + delta);
        } else if (Select.NEEDLE.equals(mSelect)) {
            setNeedleCursorValue(getNeedleCursorValue() + delta);
        } else {
            return;
        }
        postInvalidate();
    }

    /**
     * Sets the selected cursor value of this range seek bar.
     * If the value is not between the maximum and minimum,
     * value closest to the range endpoints will be used.
     *
     * @param value value to be set.
     */
    public void setSelectedCursorValue(int value) {
        if (Select.LEFT.equals(mSelect)) {
            setLeftCursorValue(value);
        } else if (Select.RIGHT.equals(mSelect)) {
            setRightCursorValue(value);
        } else if (Select.NEEDLE.equals(mSelect)) {
            setNeedleCursorValue(value);
        } else {
            return;
        }
        postInvalidate();
    }

    /**
     * Gets the current selected cursor value of this RangeSeekBar.
     *
     * @return the seek bar value.
     */
    public int getSelectedCursorValue() {
        if (Select.LEFT.equals(mSelect)) {
            return getLeftCursorValue();
        } else if (Select.RIGHT.equals(mSelect)) {
            return getRightCursorValue();
        } else if (Select.NEEDLE.equals(mSelect)) {
            return getNeedleCursorValue();
        }
        // Returned when no cursor is selected.
        return CURSOR_VALUE_INVALID;
    }

    /**
     * Sets the selected cursor of this range seek bar.
     */
    public void setCursorStatus(Select select) {
        mSelect = select;
        // NEEDLE and NONE leave mLeftCursorSelected as it was. That flag decides drawing order and
        // which handle is hit first.
        if (Select.LEFT.equals(select)) {
            mLeftCursorSelected = true;
        } else if (Select.RIGHT.equals(select)) {
            mLeftCursorSelected = false;
        }
        postInvalidate();
    }

    /**
     * 获取当前指针选择状态
     */
    public Select getCursorStatus() {
        return mSelect;
    }

    /**
     * Sets the range value of this range seek bar.
     *
     * @param start value to be set.
     * @param end   value to be set.
     */
    private void setCursorsValue(int start, int end) {
        // Right goes first so that leftCursorFix compares against the new right position rather
        // than a stale one.
        setRightCursorValue(end);
        setLeftCursorValue(start);
    }

    /**
     * Sets the enabled status of this range seek bar.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (null != mNeedleDrawable) {
            mNeedleDrawable.setState(enabled ? ENABLED_STATE_SET : EMPTY_STATE_SET);
        }
    }

    /**
     * Sets the left range cursor value of this range seek bar.
     * If the value is not between the maximum and minimum,
     * value closest to the range endpoints will be used.
     *
     * @param value value to be set.
     * @see RangeSeekBar1#setCursorsValue(int, int)
     */
    public void setLeftCursorValue(int value) {
        mLeftCursorValue = value;
        // Until onDraw has recorded a width, the value is stored unclamped and no listener is
        // told. onDraw applies it while mFlagSetCursor is set.
        if (mViewWidth <= 0) {
            return;
        }
        mLeftCursorX = cursorValueToCursorX(value);
        // The value is recomputed from X only when the position was clamped, so an in-range value
        // survives unchanged instead of being truncated to pixel resolution.
        if (leftCursorFix()) {
            mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
        }
        leftValueFix();
        notifyAllCursorChanged(Select.LEFT, mLeftCursorValue, false);
    }

    private boolean leftCursorFix() {
        // 修复左指针范围
        boolean valueFixed = false;
        // Minimum pixel gap between the handles. With MIN_VALUE_GAP at 0 this is 0, so both
        // handles may share one X.
        int min = (int) (getTrackWidth() * MIN_VALUE_GAP / mMaxValue);
        if (mLeftCursorX > mRightCursorX - min) {
            mLeftCursorX = mRightCursorX - min;
            valueFixed = true;
        }
        if (mLeftCursorX < getTrackStart()) {
            mLeftCursorX = getTrackStart();
            valueFixed = true;
        }
        return valueFixed;
    }

    /**
     * Keeps the value within 0 to the right value, whatever X-to-value truncation produced.
     */
    private void leftValueFix() {
        // 修复左指针的值范围
        if (mLeftCursorValue > mRightCursorValue - MIN_VALUE_GAP) {
            mLeftCursorValue = (int) (mRightCursorValue - MIN_VALUE_GAP);
        }
        if (mLeftCursorValue < 0) {
            mLeftCursorValue = 0;
        }
    }

    /**
     * Gets the left cursor value of this RangeSeekBar.
     *
     * @return the left cursor value.
     */
    public int getLeftCursorValue() {
        return mLeftCursorValue;
    }

    /**
     * Gets the left cursor x value of this RangeSeekBar.
     *
     * @return the left cursor x value.
     */
    public int getLeftCursorX() {
        return mLeftCursorX;
    }

    /**
     * Sets the right range cursor value of this range seek bar.
     * If the value is not between the maximum and minimum,
     * value closest to the range endpoints will be used.
     *
     * @param value value to be set.
     * @see RangeSeekBar1#setCursorsValue(int, int)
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
        // 修复右指针范围
        boolean valueFixed = false;
        int min = (int) (getTrackWidth() * MIN_VALUE_GAP / mMaxValue);
        if (mRightCursorX < mLeftCursorX + min) {
            mRightCursorX = mLeftCursorX + min;
            valueFixed = true;
        }
        if (mRightCursorX > getTrackEnd()) {
            mRightCursorX = getTrackEnd();
            valueFixed = true;
        }
        return valueFixed;
    }

    /**
     * Keeps the value within the left value to mMaxValue.
     */
    private void rightValueFix() {
        // 修复右指针值范围
        if (mRightCursorValue < mLeftCursorValue + MIN_VALUE_GAP) {
            mRightCursorValue = (int) (mLeftCursorValue + MIN_VALUE_GAP);
        }
        if (mRightCursorValue > mMaxValue) {
            mRightCursorValue = (int) mMaxValue;
        }
    }

    /**
     * Gets the right cursor value of this RangeSeekBar.
     *
     * @return the right cursor value.
     */
    public int getRightCursorValue() {
        return mRightCursorValue;
    }

    /**
     * Gets the right cursor x value of this RangeSeekBar.
     *
     * @return the right cursor x value.
     */
    public int getRightCursorX() {
        return mRightCursorX;
    }

    /**
     * Maps a value to a pixel X. The long operand keeps cursorValue * trackWidth from overflowing.
     * Example: start 20, width 600, max 60000, value 30000 gives 20 + 30000 * 600 / 60000 = 320.
     */
    private int cursorValueToCursorX(long cursorValue) {
        if (mMaxValue <= 0) {
            return 0;
        } else {
            return getTrackStart() + (int) (cursorValue * getTrackWidth() / mMaxValue);
        }
    }

    /**
     * Inverse of cursorValueToCursorX, truncating toward zero. Example: X 320, start 20, width
     * 600, max 60000 gives 300 * 60000 / 600 = 30000. A zero-width track yields 0 rather than
     * dividing by zero.
     */
    private int cursorXToCursorValue(int cursorX) {
        int trackWidth = getTrackWidth();
        if (trackWidth == 0) {
            return 0;
        } else {
            return (int) ((cursorX - getTrackStart()) * mMaxValue / trackWidth);
        }
    }


    /**
     * Sets the needle cursor value of this range seek bar.
     * If the value is smaller than the left cursor value,
     * left cursor value will be used.
     * If the value is bigger than the right cursor value,
     * right cursor value will be used.
     *
     * @param value value to be set.
     */
    public void setNeedleCursorValue(int value) {
        setNeedleCursorValue(value, true);
    }

    public void setNeedleCursorValue(int value, boolean rectify) {
        mNeedleCursorValue = value;
        if (mViewWidth <= 0) {
            return;
        }
        // Without rectify the needle may sit outside the left and right range.
        if (rectify) {
            if (mNeedleCursorValue < mLeftCursorValue) {
                mNeedleCursorValue = mLeftCursorValue;
            }
            if (mNeedleCursorValue > mRightCursorValue) {
                mNeedleCursorValue = mRightCursorValue;
            }
        }
        mNeedleCursorX = cursorValueToCursorX(mNeedleCursorValue);
        // As with the handles, the value is recomputed only if the needle's position had to be
        // clamped.
        if (rectify && needleCursorFix()) {
            mNeedleCursorValue = cursorXToCursorValue(mNeedleCursorX);
        }
        notifyAllCursorChanged(Select.NEEDLE, mNeedleCursorValue, false);
    }

    private boolean needleCursorFix() {
        // 修复中间指针范围
        boolean valueFixed = false;
        if (mNeedleCursorX < mLeftCursorX) {
            mNeedleCursorX = mLeftCursorX;
            valueFixed = true;
        } else if (mNeedleCursorX > mRightCursorX) {
            mNeedleCursorX = mRightCursorX;
            valueFixed = true;
        }
        return valueFixed;
    }

    private int getNeedleCursorWidth() {
        return null == mNeedleDrawable ? 0 : mNeedleDrawable.getIntrinsicWidth();
    }

    private int getNeedleCursorHeight() {
        return null == mNeedleDrawable ? 0 : mNeedleDrawable.getIntrinsicHeight();
    }

    /**
     * Gets the needle cursor value of this RangeSeekBar.
     *
     * @return the needle cursor value.
     */
    public int getNeedleCursorValue() {
        return mNeedleCursorValue;
    }

    /**
     * Gets the needle cursor x value of this RangeSeekBar.
     *
     * @return the needle cursor x value.
     */
    public int getNeedleCursorX() {
        return mNeedleCursorX;
    }

    /**
     * Sets the format used for displaying the cursor value labels.
     * Without a format, the plain value is shown.
     */
    public void setLabelFormat(Format format) {
        mLabelFormat = format;
        updateLabelWidth();
    }

    public void showLabels(boolean show) {
        mShowLabels = show;
        updateLabelWidth();
    }

    /**
     * Reserves room for the end labels. mMinLabelWidth measures the text for value 0, and
     * mMaxLabelWidth the text for mMaxValue.
     */
    private void updateLabelWidth() {
        if (mShowLabels) {
            String max = String.valueOf(0);
            String min = String.valueOf(mMaxValue);
            if (mLabelFormat != null) {
                max = mLabelFormat.format(0);
                min = mLabelFormat.format(mMaxValue);
            }
            mMinLabelWidth = (int) Math.ceil(mLabelPaint.measureText(max));
            mMaxLabelWidth = (int) Math.ceil(mLabelPaint.measureText(min));
        } else {
            mMinLabelWidth = 0;
            mMaxLabelWidth = 0;
        }
    }

    /**
     * Space above the track for the label text and its bottom margin. It is 0 when labels are
     * hidden.
     */
    private int getLabelHeight() {
        return mShowLabels ? mLabelSize + mLabelMarginBottom : 0;
    }

    /**
     * A callback that notifies clients when a cursor value has been
     * changed. This includes changes that were initiated by the user through a
     * touch gesture as well as changes that were initiated programmatically.
     */
    public interface OnSeekBarChangeListener {

        /**
         * Notification that the cursor value has changed.
         *
         * @param seekBar  The RangeSeekBar whose value has changed
         * @param which    The seek bar select, left or right.
         * @param value    The seek bar value.
         * @param fromUser True if the cursor was changed due to user interaction (not programmatic change).
         */
        void onCursorChanged(RangeSeekBar1 seekBar, Select which, int value, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disable advancing the seekbar.
         *
         * @param seekBar The RangeSeekBar in which the touch gesture began
         * @param which    The seek bar select, left or right.
         */
        void onStartTrackingTouch(RangeSeekBar1 seekBar, Select which);

        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * to re-enable advancing the seekbar.
         *
         * @param seekBar The RangeSeekBar in which the touch gesture began
         * @param which    The seek bar select, left or right.
         */
        void onStopTrackingTouch(RangeSeekBar1 seekBar, Select which);
    }

    /**
     * Programmatic setters pass fromUser false. Listeners run in the order they were added, and
     * one added twice is called twice.
     */
    private void notifyAllCursorChanged(Select which, int value, boolean fromUser) {
        for (OnSeekBarChangeListener listener : mOnSeekBarChangeListeners) {
            listener.onCursorChanged(this, which, value, fromUser);
        }
    }

    private void notifyAllStartTrackingTouch(Select which) {
        for (OnSeekBarChangeListener listener : mOnSeekBarChangeListeners) {
            listener.onStartTrackingTouch(this, which);
        }
    }

    private void notifyAllStopTrackingTouch(Select which) {
        for (OnSeekBarChangeListener listener : mOnSeekBarChangeListeners) {
            listener.onStopTrackingTouch(this, which);
        }
    }

    /**
     * The width left after padding and after the larger of one cursor width and the mean label
     * width. Example: view 700, cursor 40, no padding or labels gives 660.
     */
    private int getTrackWidth() {
        return mViewWidth - Math.max(getRangeCursorWidth(), (mMinLabelWidth + mMaxLabelWidth) / 2) - getPaddingLeft() - getPaddingRight();
    }

    private int getRangeCursorWidth() {
        return null == mCursorDrawable ? 0 : mCursorDrawable.getIntrinsicWidth();
    }

    private int getRangeCursorHeight() {
        return null == mCursorDrawable ? 0 : mCursorDrawable.getIntrinsicHeight();
    }

    /**
     * 选择时光标的状态
     *
     */
    public enum Select {
        LEFT,
        RIGHT,
        NEEDLE,
        NONE,
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If we're inactive, ignore touches
        if (!isEnabled()) {
            return true;
        }

        float touchX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int pressedX = (int) touchX;
                mCurrentPressedCursor = queryCursor(pressedX);
                if (CURSOR_PRESS_LEFT == mCurrentPressedCursor) {
                    mLeftCursorSelected = true;
                    mSelect = Select.LEFT;
                    // The left handle is stored at the touch X plus half the cursor width, and the
                    // right one at minus half. ACTION_MOVE applies the same offset. No clamping or
                    // notification happens until the first move.
                    mLeftCursorX = pressedX + getRangeCursorWidth() / 2;
                } else if (CURSOR_PRESS_RIGHT == mCurrentPressedCursor) {
                    mLeftCursorSelected = false;
                    mSelect = Select.RIGHT;
                    mRightCursorX = pressedX - getRangeCursorWidth() / 2;
                } else if (CURSOR_PRESS_NEEDLE == mCurrentPressedCursor) {
                    mSelect = Select.NEEDLE;
                    mNeedleCursorX = pressedX;
                } else {
                    mSelect = Select.NONE;
                }
                if (mCurrentPressedCursor != CURSOR_PRESS_NEITHER) {
                    notifyAllStartTrackingTouch(mSelect);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (CURSOR_PRESS_LEFT == mCurrentPressedCursor) {
                    mLeftCursorX = (int) touchX + getRangeCursorWidth() / 2;
                    leftCursorFix();
                    mLeftCursorValue = cursorXToCursorValue(mLeftCursorX);
                    leftValueFix();
                    notifyAllCursorChanged(Select.LEFT, mLeftCursorValue, true);
                } else if (CURSOR_PRESS_RIGHT == mCurrentPressedCursor) {
                    mRightCursorX = (int) touchX - getRangeCursorWidth() / 2;
                    rightCursorFix();
                    mRightCursorValue = cursorXToCursorValue(mRightCursorX);
                    rightValueFix();
                    notifyAllCursorChanged(Select.RIGHT, mRightCursorValue, true);
                } else if (CURSOR_PRESS_NEEDLE == mCurrentPressedCursor) {
                    mNeedleCursorX = (int) touchX;
                    needleCursorFix();
                    mNeedleCursorValue = cursorXToCursorValue(mNeedleCursorX);
                    notifyAllCursorChanged(Select.NEEDLE, mNeedleCursorValue, true);
                } else {
                    int tmp = queryCursor((int) touchX);
                    if (tmp != mCurrentPressedCursor) {
                        mCurrentPressedCursor = tmp;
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
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The stop notification is sent only if a start was sent for this gesture.
                if (mCurrentPressedCursor != CURSOR_PRESS_NEITHER) {
                    notifyAllStopTrackingTouch(mSelect);
                }
                mCurrentPressedCursor = CURSOR_PRESS_NEITHER;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The handle selected last is tested first, so when the two handles overlap the press goes to
     * that one. Both handles are tested before the needle, so a handle also wins over the needle.
     */
    private int queryCursor(int pressedX) {
        int cursorHalfWidth = getRangeCursorWidth() / 2;
        if (mLeftCursorSelected) {
            if (between(pressedX, mLeftCursorX - cursorHalfWidth, mLeftCursorX + cursorHalfWidth)) {
                return CURSOR_PRESS_LEFT;
            } else if (between(pressedX, mRightCursorX - cursorHalfWidth, mRightCursorX + cursorHalfWidth)) {
                return CURSOR_PRESS_RIGHT;
            }
        } else {
            if (between(pressedX, mRightCursorX - cursorHalfWidth, mRightCursorX + cursorHalfWidth)) {
                return CURSOR_PRESS_RIGHT;
            } else if (between(pressedX, mLeftCursorX - cursorHalfWidth, mLeftCursorX + cursorHalfWidth)) {
                return CURSOR_PRESS_LEFT;
            }
        }
        cursorHalfWidth = getNeedleCursorWidth() / 2;
        if (between(pressedX, mNeedleCursorX - cursorHalfWidth, mNeedleCursorX + cursorHalfWidth)) {
            return CURSOR_PRESS_NEEDLE;
        } else if (between(pressedX, mNeedleCursorX - EXTRA_RECOGNIZE_WIDTH, mNeedleCursorX + EXTRA_RECOGNIZE_WIDTH)) {
            return CURSOR_PRESS_NEEDLE;
        }
        return CURSOR_PRESS_NEITHER;
    }

    /**
     * Both bounds are exclusive, so a range of zero width never matches.
     */
    public static boolean between(int value, int minValue, int maxValue) {
        return value > minValue && value < maxValue;
    }

    /**
     * Uses the system resources, so it works from a static initializer with no Context.
     */
    private static int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Height is the tallest of track, cursor and needle, plus padding and label area. The parent's
     * height mode and width spec are passed through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int height = Math.max(mTrackHeight, Math.max(getRangeCursorHeight(), getNeedleCursorHeight()))
                + getPaddingTop() + getPaddingBottom() + getLabelHeight();

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mViewWidth = getWidth();
        // Setters called before the view has a width only store their values. This first draw,
        // with the width now known, turns those values into positions. Right is set before left
        // and the needle last, because each clamp reads the positions set before it.
        if (mFlagSetCursor) {
            mFlagSetCursor = false;
            setCursorsValue(mLeftCursorValue, mRightCursorValue);
            setNeedleCursorValue(mNeedleCursorValue);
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

    public void setMaskMode(int mode) {
        mMaskMode = mode;
        invalidate();
    }

    public int getMaskMode() {
        return mMaskMode;
    }

    /**
     * Offsets the track by half a cursor or half the value-0 label, whichever is larger. With the
     * example above the track runs from 20 to 680.
     */
    private int getTrackStart() {
        return mShowLabels ? getPaddingLeft() + Math.max(mMinLabelWidth / 2, getRangeCursorWidth() / 2) : getPaddingLeft() + getRangeCursorWidth() / 2;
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

    /**
     * The vertical centre of the area below the labels. Example: height 100, no padding, labels 40
     * + 20 gives 60 + 40 / 2 = 80.
     */
    private int getTrackCenterY() {
        return getContentTop() + getLabelHeight() + (getHeight() - getLabelHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    /**
     * In MASK_MODE_CENTER the default track spans the whole width and the active drawable covers
     * the parts outside the handles. MASK_MODE_BESIDES swaps the two. When disabled, only the
     * disabled drawable is drawn across the full width.
     */
    private void drawTrack(Canvas canvas) {
        final Drawable drawTrackBack;
        final Drawable drawTrackFore;
        if (isEnabled()) {
            if (mMaskMode == MASK_MODE_CENTER) {
                drawTrackBack = mDefaultTrackDrawable;
                drawTrackFore = mActiveTrackDrawable;
            } else {
                drawTrackBack = mActiveTrackDrawable;
                drawTrackFore = mDefaultTrackDrawable;
            }
        } else {
            drawTrackBack = mDisabledTrackDrawable;
            drawTrackFore = null;
        }
        if (null != drawTrackBack) {
            drawTrackBack.setBounds(getTrackStart(), getTrackTop(),
                    getTrackEnd(), getTrackBottom());
            drawTrackBack.draw(canvas);
        }
        if (null != drawTrackFore) {
            drawTrackFore.setBounds(getTrackStart(), getTrackTop(),
                    mLeftCursorX, getTrackBottom());
            drawTrackFore.draw(canvas);
            drawTrackFore.setBounds(mRightCursorX, getTrackTop(),
                    getTrackEnd(), getTrackBottom());
            drawTrackFore.draw(canvas);
        }
    }

    private void drawCursors(Canvas canvas) {
        // 绘制中间指针
        drawNeedleCursor(canvas);
        // 绘制左右指针
        drawLeftAndRightCursor(canvas);
    }

    private void drawLeftAndRightCursor(Canvas canvas) {
        // The unselected handle is drawn first, so the selected one ends up on top.
        // The states go on the handle images that are drawn; the thumb drawable is only measured.
        Drawable leftCursor = mContext.getDrawable(R.drawable.drag_left_small);
        Drawable rightCursor = mContext.getDrawable(R.drawable.drag_right_small);
        if (mLeftCursorSelected) {
            rightCursor.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, rightCursor, mRightCursorX);
            leftCursor.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, leftCursor, mLeftCursorX);
        } else {
            leftCursor.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, leftCursor, mLeftCursorX);
            rightCursor.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, rightCursor, mRightCursorX);
        }
    }

    private void drawNeedleCursor(Canvas canvas) {
        if (mNeedleDrawable != null) {
            drawCursor(canvas, mNeedleDrawable, mNeedleCursorX);
        }
    }

    /**
     * Centres the drawable on cursorX and on the track's vertical centre. A null drawable draws
     * nothing.
     */
    private void drawCursor(Canvas canvas, Drawable cursor, int cursorX) {
        if (cursor != null) {
            int halfCursorWidth = cursor.getIntrinsicWidth() / 2;
            int halfCursorHeight = cursor.getIntrinsicHeight() / 2;
            cursor.setBounds(cursorX - halfCursorWidth,
                    getTrackCenterY() - halfCursorHeight,
                    cursorX + halfCursorWidth,
                    getTrackCenterY() + halfCursorHeight);
            cursor.draw(canvas);
        }
    }

    private void drawLabels(Canvas canvas) {
        if (mShowLabels) {
            String min = String.valueOf(mLeftCursorValue);
            String max = String.valueOf(mRightCursorValue);
            if (mLabelFormat != null) {
                min = mLabelFormat.format(mLeftCursorValue);
                max = mLabelFormat.format(mRightCursorValue);
            }
            float minWidth = mLabelPaint.measureText(min);
            float maxWidth = mLabelPaint.measureText(max);
            // Each label is centred on its handle, with its baseline mLabelSize below the content
            // top. The selected handle's label is drawn last, in the selected colour.
            if (mLeftCursorSelected) {
                mLabelPaint.setColor(isEnabled()?mLabelNormalColor:mLabelEmptyColor);
                canvas.drawText(max,
                        mRightCursorX - maxWidth / 2.0f, getContentTop() + mLabelSize, mLabelPaint);
                mLabelPaint.setColor(isEnabled()?mLabelSelectedColor:mLabelEmptyColor);
                canvas.drawText(min,
                        mLeftCursorX - minWidth / 2.0f,
                        getContentTop() + mLabelSize, mLabelPaint);
            } else {
                mLabelPaint.setColor(isEnabled()?mLabelNormalColor:mLabelEmptyColor);
                canvas.drawText(min,
                        mLeftCursorX - minWidth / 2.0f,
                        getContentTop() + mLabelSize, mLabelPaint);
                mLabelPaint.setColor(isEnabled()?mLabelSelectedColor:mLabelEmptyColor);
                canvas.drawText(max,
                        mRightCursorX - maxWidth / 2.0f, getContentTop() + mLabelSize, mLabelPaint);
            }
        }
    }

    /**
     * Adds a listener that is notified of cursor changes and touch tracking.
     *
     * @param listener the listener to add
     */
    public void addOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListeners.add(listener);
    }

}
