/*
 * A horizontal Android view that edits a range from 0 to maxValue with a left and a right cursor,
 * plus a needle cursor that is kept inside that range, and draws a track, the cursors and optional
 * value labels. Each cursor keeps a value and a pixel X, and valueToX and xToValue convert between
 * them across a track whose start and width depend on view width, padding, cursor width and label
 * widths. Pixel positions need viewWidth, which is set only in onDraw, so setters called before
 * the first draw just store values and the needsReset pass in onDraw replays them. Touch events
 * hit-test a cursor, move it with clamping and report press, move and release to the registered
 * listeners. cursorStatus records which cursor the selected-cursor methods act on.
 */
package com.quick.gamebox.publish.view;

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

import com.quick.gamebox.cloudgame.streaming.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * After a setter runs on a laid-out view, or after a touch move, the range values satisfy 0 <=
 * left <= right <= maxValue, and the X positions stay between getTrackStart() and getTrackEnd().
 */
public class PublishRangeSeekBar1 extends View {

    // static constants
    //指针游标额外的触摸命中范围
    private final static int touchSlop = dpToPx(4) + 6;

    //drawables 定义显示效果
    private Drawable backgroundDrawable; //seekbaer的背景颜色
    /**
     * Comes from the progress layer when the attribute is a LayerDrawable, otherwise from the
     * whole drawable; maskMode decides whether it fills the track or covers the parts outside the
     * range.
     */
    private Drawable progressDrawable; //seekbaer滑动过之后的颜色
    /**
     * Falls back to backgroundDrawable, which stays null unless the attribute was a LayerDrawable
     * with a background layer.
     */
    private Drawable disabledDrawable; //禁用的颜色
    /**
     * Its intrinsic width sets the hit area, the track inset and the half-width offset applied
     * while dragging, and its height counts in onMeasure; the range cursors on screen are drawn
     * from two mipmap images.
     */
    private Drawable rangeCursorDrawable; //两个滑动块的显示效果
    private Drawable needleCursorDrawable; // 当前的游标

    /**
     * Set by resetDefaults, so it is already true after construction, and by setMax; the next
     * onDraw clears it and reapplies the stored values to pixel positions.
     */
    private boolean needsReset = false; // 是否需要求情onDraw()
    //确定三个游标的最大值、最小值
    private long maxValue = 60000;

    /**
     * 是否显示标签
     */
    private boolean showLabels = true; //默认显示最大值最小值
    /**
     * Also serves as the label baseline offset from the top padding and as part of
     * getLabelHeight().
     */
    private int labelTextSize = 40;
    //标签字体的颜色，普通？选中？禁用?
    private int textColorNormal = 0xFF999999;
    private int textColorSelected = 0xFF999999;
    private int textColorDisabled = 0xFF999999;

    private int labelPadding = 20;

    //最小和最大的尺寸
    private int minLabelWidth = 0;
    /**
     * Measured widths of the labels for 0 and maxValue, used to reserve room at the track ends;
     * both stay 0 while labels are hidden.
     */
    private int maxLabelWidth = 0;

    //游标状态（左、右、指针、无）
    private CursorStatus cursorStatus = CursorStatus.LEFT;

    //左？右？谁被选中
    private boolean leftSelected = false;

    // 当前所感应到的是哪个滑块
    private int touchedCursor = 0;

    /**
     * Stays 0 until the first onDraw, and the value setters return early while it is not positive.
     */
    private int viewWidth;
    private Paint textPaint;

    //标签格式
    private Format labelFormat;

    //遮罩模式，决定轨道底色与遮罩使用哪个drawable
    private int maskMode = 1;

    // 轨道颜色的高度
    private int trackHeight = 16;

    /**
     * Notified in insertion order; no removal method is shown.
     */
    private List<CursorListener> listeners = new ArrayList();

    private Context context;

    /**
     * NONE means no cursor is active: the selected-cursor setters then do nothing and
     * getSelectedCursorValue returns -1.
     */
    public enum CursorStatus {
        LEFT,RIGHT,NEEDLE,NONE;
    }

    /**
     * 接口
     */
    public interface CursorListener {
        /**
         * pressed is true for touch-driven moves and false for moves from setters or the onDraw
         * replay.
         */
        void onCursorMoved(PublishRangeSeekBar1 seekBar, CursorStatus cursor, int value, boolean pressed);

        void onCursorPressed(PublishRangeSeekBar1 seekBar, CursorStatus leftCursor);

        void onCursorReleased(PublishRangeSeekBar1 seekBar, CursorStatus leftCursor);
    }

    /**
     * 构造方法
     */
    public PublishRangeSeekBar1(Context context) {
        this(context, null);
        this.context = context;
    }

    public PublishRangeSeekBar1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * The shorter constructors chain here, so every instance goes through applyAttributes once.
     */
    public PublishRangeSeekBar1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        applyAttributes(context, attrs, defStyle, 0);
    }

    /**
     * Defaults are reset first so that attribute values override them; the styleable entries are
     * read by index.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        resetDefaults();

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyle, defStyleRes);

        Drawable drawable;

        // A LayerDrawable is split by its progress and background layer ids; any other drawable
        // becomes only the progress drawable.
        drawable = array.getDrawable(9);
        if (drawable != null) {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
                backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);

                if (progressDrawable != null) {
                    // 10000 is the maximum Drawable level, so a level-based layer such as a
                    // ClipDrawable draws in full.
                    progressDrawable.setLevel(10000);
                }
                if (backgroundDrawable != null) {
                    backgroundDrawable.setLevel(10000);
                }
            } else {
                progressDrawable = drawable;
            }
        }

        drawable = array.getDrawable(8);
        disabledDrawable = drawable != null ? drawable : backgroundDrawable;

        rangeCursorDrawable = array.getDrawable(7);
        needleCursorDrawable = array.getDrawable(5);

        trackHeight = array.getDimensionPixelSize(10, trackHeight);
        // The attribute is read as an int and widened back into the long field.
        maxValue = array.getInt(4, (int) maxValue);
        maskMode = array.getInt(3, maskMode);
        showLabels = array.getBoolean(6, showLabels);
        labelTextSize = array.getDimensionPixelSize(2, labelTextSize);
        // The selected color comes from the selected state, and the disabled color from the empty
        // state set.
        ColorStateList textColorStateList = array.getColorStateList(0);
        if (textColorStateList != null) {
            textColorNormal = textColorStateList.getColorForState(ENABLED_STATE_SET, 0xFF999999);
            textColorSelected = textColorStateList.getColorForState(SELECTED_STATE_SET, 0xFF999999);
            textColorDisabled = textColorStateList.getColorForState(EMPTY_STATE_SET, 0xFF999999);
        }
        labelPadding = array.getDimensionPixelSize(1, labelPadding);

        // The right cursor starts at the maximum, and the left stays at 0 from resetDefaults.
        rightCursorValue = (int) maxValue;

        // setup min and max label size
        textPaint = new Paint();
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(textColorNormal);
        textPaint.setAntiAlias(true);

        // updateLabels measures with textPaint, so it has to run after the paint is built and
        // sized.
        updateLabels();
        array.recycle();

        // Re-applying the current enabled flag pushes the matching state into the needle drawable
        // now that it is loaded.
        setEnabled(isEnabled());
    }

    /**
     * showLabels becomes false here, before the attributes are read, so labels appear only when
     * the attribute turns them on.
     */
    private void resetDefaults() {
        trackHeight = 16;
        maxValue = 60000;
        showLabels = false;
        labelTextSize = 40;   ///< 40
        textColorNormal = 0xFF999999;
        textColorSelected = 0xFF999999;
        textColorDisabled = 0xFF999999;
        labelPadding = 20;
        needsReset = true;
        maskMode = 1;
        leftCursorValue = 0;
        rightCursorValue = 60000;
    }

    // 设置范围
    public void setMax(int max) {
        // Values below 1 become 1, which keeps maxValue positive for the divisions in valueToX and
        // the constrain methods.
        if (max < 1) {
            max = 1;
        }
        // A new maximum moves the right cursor to it and leaves the left value as it is; the X
        // positions are refreshed by the next onDraw through needsReset.
        if (max != maxValue) {
            needsReset = true;
            maxValue = max;
            rightCursorValue = max;
        }

        updateLabels();
    }

    public int getMax() {
        return (int) maxValue;
    }

    /**
     * Adds a delta to whichever cursor cursorStatus names, through its setter so clamping applies:
     * a left cursor at 1000 with dtValue -200 goes to 800, and -1200 ends at 0 through
     * constrainLeftValue.
     */
    public void setCurrentSelectedCursorValue(int dtValue) {
        if(CursorStatus.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(getLeftCursorValue() + dtValue);
        }else if(CursorStatus.RIGHT.equals(cursorStatus)){
            setRightCursorValue(getRightCursorValue() + dtValue);
        }else if(CursorStatus.NEEDLE.equals(cursorStatus)){
            setNeedleCursorValue(getNeedleCursorValue() + dtValue);
        }else {
            return;
        }
        postInvalidate();
    }

    /**
     * Sets an absolute value on the cursor that cursorStatus names; with NONE it returns early and
     * skips the redraw.
     */
    public void setSelectedCursorValue(int tValue) {
        if(CursorStatus.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(tValue);
        }else if(CursorStatus.RIGHT.equals(cursorStatus)){
            setRightCursorValue(tValue);
        }else if(CursorStatus.NEEDLE.equals(cursorStatus)){
            setNeedleCursorValue(tValue);
        }else {
            return;
        }
        postInvalidate();
    }

    public int getSelectedCursorValue() {
        if(CursorStatus.LEFT.equals(cursorStatus)) {
            return getLeftCursorValue();
        }else if(CursorStatus.RIGHT.equals(cursorStatus)){
            return getRightCursorValue();
        }else if(CursorStatus.NEEDLE.equals(cursorStatus)){
            return getNeedleCursorValue();
        }else {
            return -1;
        }
    }

    // 确定谁被选中
    public void setCursorStatus(CursorStatus cursorStatus) {
        // Only LEFT and RIGHT change leftSelected; NEEDLE and NONE keep the earlier choice, which
        // still drives hit priority, draw order and label colors.
        this.cursorStatus = cursorStatus;

        if(CursorStatus.LEFT.equals(cursorStatus)) {
            leftSelected = true;
        }else if(CursorStatus.RIGHT.equals(cursorStatus)){
            leftSelected = false;
        }
        postInvalidate();
    }

    public CursorStatus getCursorStatus() {
        return cursorStatus;
    }

    /**
     * The right side is set first so that the left clamp compares against the freshly computed
     * rightCursorX and rightCursorValue.
     */
    private void setLeftAndRightCursorValues(int leftValue, int rightValue) {
        setRightCursorValue(rightValue);
        setLeftCursorValue(leftValue);
    }
    @Override
    public void setEnabled(boolean enabled) {
        // Only the needle drawable gets its state here; range cursor and label states are chosen
        // on each draw from isEnabled().
        super.setEnabled(enabled);

        // enable/disable cursors
        if (needleCursorDrawable != null) {
            needleCursorDrawable.setState(enabled ? ENABLED_STATE_SET : EMPTY_STATE_SET);
        }
    }

    private int leftCursorValue;
    private int leftCursorX;
    // 设置左滑块的位置
    public void setLeftCursorValue(int value) {
        // The value is stored before the viewWidth check, so a call made before layout survives
        // until the onDraw replay.
        leftCursorValue = value;
        if (viewWidth <= 0) return; // viewWidth is only initialized in onDraw()
        leftCursorX = valueToX(value);
        // When the X was clamped, the value is taken back from the clamped X, which keeps the two
        // consistent.
        if (constrainLeftCursor()) {
            leftCursorValue = xToValue(leftCursorX);
        }
        constrainLeftValue();
        notifyCursorMoved(CursorStatus.LEFT, leftCursorValue, false);
    }

    /**
     * paddedRadius always evaluates to 0 because of the 0L factor, so the left cursor may reach
     * rightCursorX exactly; the result reports whether any clamp happened.
     */
    private boolean constrainLeftCursor() {
        boolean result = false;
        int paddedRadius = (int) (getTrackWidth() * 0L / maxValue);
        if (leftCursorX > (rightCursorX - paddedRadius)) {
            leftCursorX = rightCursorX - paddedRadius;
            result = true;
        }
        if (leftCursorX < getTrackStart()) {
            leftCursorX = getTrackStart();
            result = true;
        }
        return result;
    }

    /**
     * Keeps the value between 0 and the right value, whatever the pixel clamp produced.
     */
    private void constrainLeftValue() {
        if (leftCursorValue > rightCursorValue - 0) {
            leftCursorValue = rightCursorValue - 0;
        }
        if (leftCursorValue < 0) {
            leftCursorValue = 0;
        }
    }

    public int getLeftCursorValue() {
        return leftCursorValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }


    private int rightCursorValue;
    private int rightCursorX;
    // 设置右滑块的位置
    public void setRightCursorValue(int value) {
        // This mirrors setLeftCursorValue: store, skip before layout, clamp X, recompute the value
        // if clamped, then clamp the value and notify.
        rightCursorValue = value;
        if (viewWidth <= 0) return; // viewWidth is only initialized in onDraw()
        rightCursorX = valueToX(value);
        if (constrainRightCursor()) {
            rightCursorValue = xToValue(rightCursorX);
        }
        constrainRightValue();
        notifyCursorMoved(CursorStatus.RIGHT, rightCursorValue, false);
    }

    /**
     * The right X is kept at or beyond leftCursorX and no farther than getTrackEnd().
     */
    private boolean constrainRightCursor() {
        boolean result = false;
        int paddedRadius = (int) (getTrackWidth() * 0L / maxValue);
        if (rightCursorX < leftCursorX + paddedRadius) {
            rightCursorX = leftCursorX + paddedRadius;
            result = true;
        }
        if (rightCursorX > getTrackEnd()) {
            rightCursorX = getTrackEnd();
            result = true;
        }
        return result;
    }

    /**
     * Keeps the value between the left value and maxValue.
     */
    private void constrainRightValue() {
        if (rightCursorValue < leftCursorValue + 0) {
            rightCursorValue = leftCursorValue + 0;
        }
        if (rightCursorValue > maxValue) {
            rightCursorValue = (int) maxValue;
        }
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }


    /**
     * With width 1000, no padding, a 40 px cursor and no labels, the track starts at 20 and is 960
     * wide, so 30000 of 60000 maps to 20 + 30000 * 960 / 60000 = 500.
     */
    private int valueToX(long value) {
        if (maxValue <= 0) {
            return 0;
        }
        return getTrackStart() + (int) (value * getTrackWidth() / maxValue);
    }

    /**
     * This inverts valueToX with long arithmetic that truncates: with the same layout, x 500 gives
     * 480 * 60000 / 960 = 30000, and x 501 gives 30062.
     */
    private int xToValue(int x) {
        int trackWidth = getTrackWidth();
        if (trackWidth == 0) {
            return 0;
        }
        return (int) ((x - getTrackStart()) * maxValue / trackWidth);
    }


    private int needleCursorValue;
    private int needleCursorX;
    /**
     * Setter calls count as user input, so the needle is clamped into the current range.
     */
    public void setNeedleCursorValue(int value) {
        updateNeedleCursor(value, true);
    }

    /**
     * With fromUser false, the value is neither clamped to the range nor to the cursor X
     * positions, so the needle may be drawn outside the range.
     */
    public void updateNeedleCursor(int value, boolean fromUser) {
        needleCursorValue = value;
        if (viewWidth <= 0) return; // viewWidth is only initialized in onDraw()
        if (fromUser) {
            if (needleCursorValue < leftCursorValue) {
                needleCursorValue = leftCursorValue;
            }
            if (needleCursorValue > rightCursorValue) {
                needleCursorValue = rightCursorValue;
            }
        }
        needleCursorX = valueToX(needleCursorValue);
        if (fromUser) {
            if (constrainNeedleCursor()) {
                needleCursorValue = xToValue(needleCursorX);
            }
        }
        // The listener's pressed flag is false here whether or not fromUser was set.
        notifyCursorMoved(CursorStatus.NEEDLE, needleCursorValue, false);
    }

    /**
     * Only one bound can apply per call, because the right cursor never sits left of the left
     * cursor after the range clamps.
     */
    private boolean constrainNeedleCursor() {
        boolean result = false;
        if (needleCursorX < leftCursorX) {
            needleCursorX = leftCursorX;
            result = true;
        } else if (needleCursorX > rightCursorX) {
            needleCursorX = rightCursorX;
            result = true;
        }
        return result;
    }

    private int getNeedleCursorWidth() {
        return needleCursorDrawable == null ? 0 : needleCursorDrawable.getIntrinsicWidth();
    }

    private int getNeedleCursorHeight() {
        return needleCursorDrawable == null ? 0 : needleCursorDrawable.getIntrinsicHeight();
    }

    public int getNeedleCursorValue() {
        return needleCursorValue;
    }

    public int getNeedleCursorX() {
        return needleCursorX;
    }


    /**
     * Format.format receives boxed numbers (Integer for 0 and the cursor values, Long for
     * maxValue), so the format must accept both.
     */
    public void setLabelFormat(Format format) {
        this.labelFormat = format;
        updateLabels();
    }


    /**
     * The reserved widths come from the extremes 0 and maxValue, not from the current values:
     * without a format and with max 60000, the strings "0" and "60000" are measured and rounded
     * up.
     */
    private void updateLabels() {
        if (showLabels) {
            String minLabel = String.valueOf(0);
            String maxLabel = String.valueOf(maxValue);

            if (labelFormat != null) {
                minLabel = labelFormat.format(0);
                maxLabel = labelFormat.format(maxValue);
            }
            minLabelWidth = (int) Math.ceil(textPaint.measureText(minLabel));
            maxLabelWidth = (int) Math.ceil(textPaint.measureText(maxLabel));
        } else {
            minLabelWidth = 0;
            maxLabelWidth = 0;
        }
    }

    /**
     * The band above the track is text size plus padding, for example 40 + 20 = 60 px with the
     * defaults.
     */
    private int getLabelHeight() {
        return showLabels ? labelTextSize + labelPadding : 0;
    }

    /**
     * The third argument reaches listeners as their pressed parameter.
     */
    private void notifyCursorMoved(CursorStatus leftCursor, int value, boolean fromUser) {
        for (CursorListener l : listeners) {
            l.onCursorMoved(PublishRangeSeekBar1.this, leftCursor, value, fromUser);
        }
    }

    private void notifyCursorPressed(CursorStatus leftCursor) {
        for (CursorListener l : listeners) {
            l.onCursorPressed(PublishRangeSeekBar1.this, leftCursor);
        }
    }

    private void notifyCursorReleased(CursorStatus leftCursor) {
        for (CursorListener l : listeners) {
            l.onCursorReleased(PublishRangeSeekBar1.this, leftCursor);
        }
    }


    /**
     * The width subtracts the larger of one full cursor width and half the summed label widths,
     * together with both paddings; a 1000 px view with a 40 px cursor and no labels gives 960.
     */
    private int getTrackWidth() {
        return viewWidth - Math.max(getRangeCursorWidth(),  (minLabelWidth + maxLabelWidth) / 2) - getPaddingLeft() - getPaddingRight();
    }

    private int getRangeCursorWidth() {
        return rangeCursorDrawable == null ? 0 : rangeCursorDrawable.getIntrinsicWidth();
    }

    private int getRangeCursorHeight() {
        return rangeCursorDrawable == null ? 0 : rangeCursorDrawable.getIntrinsicHeight();
    }

    /**
     * A disabled view still returns true, so it keeps consuming the gesture while ignoring it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }

        float x = event.getX();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                int touchX = (int) x;
                // The codes are 1 for left, 2 for right, 3 for needle and 0 for none, and they are
                // kept until UP or CANCEL.
                touchedCursor = findTouchedCursor(touchX);
                if (1 == touchedCursor) {
                    //左侧被选中
                    leftSelected = true;
                    cursorStatus = CursorStatus.LEFT;
                    // The touched cursor's x is offset by half a cursor width from the finger:
                    // left to the right, right to the left. The x is clamped and the value
                    // follows it, as on a move.
                    leftCursorX = touchX + getRangeCursorWidth() / 2;
                    // The X is clamped before the value is derived from it, so the value always
                    // matches a reachable position.
                    constrainLeftCursor();
                    leftCursorValue = xToValue(leftCursorX);
                    constrainLeftValue();
                    notifyCursorMoved(CursorStatus.LEFT, leftCursorValue, true);
                } else if (2 == touchedCursor) {
                    // 右侧被选中
                    leftSelected = false;
                    cursorStatus = CursorStatus.RIGHT;
                    rightCursorX = touchX - getRangeCursorWidth() / 2;
                    constrainRightCursor();
                    rightCursorValue = xToValue(rightCursorX);
                    constrainRightValue();
                    notifyCursorMoved(CursorStatus.RIGHT, rightCursorValue, true);
                } else if (3 == touchedCursor) {
                    cursorStatus = CursorStatus.NEEDLE;
                    // On down the needle only takes the finger X, without clamping or a value
                    // update; listeners receive a press, and the value follows on the first move.
                    needleCursorX = touchX;
                }else {
                    cursorStatus = CursorStatus.NONE;
                }
                // A press is reported only when a cursor was hit.
                if (0 != touchedCursor) {
                    notifyCursorPressed(cursorStatus);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The cursor chosen on down keeps following the finger even after the finger
                // leaves its hit area.
                if (1 == touchedCursor) {
                    leftCursorX = (int) x + getRangeCursorWidth() / 2;
                    constrainLeftCursor();
                    leftCursorValue = xToValue(leftCursorX);
                    constrainLeftValue();
                    notifyCursorMoved(CursorStatus.LEFT, leftCursorValue, true);
                }else if (2 == touchedCursor) {
                    rightCursorX = (int) x - getRangeCursorWidth() / 2;
                    constrainRightCursor();
                    rightCursorValue = xToValue(rightCursorX);
                    constrainRightValue();
                    notifyCursorMoved(CursorStatus.RIGHT, rightCursorValue, true);
                }else  if(3 == touchedCursor) {
                    // The needle X is kept between the two range cursor positions, and its value
                    // is read back from that X.
                    needleCursorX = (int) x;
                    constrainNeedleCursor();
                    needleCursorValue = xToValue(needleCursorX);
                    notifyCursorMoved(CursorStatus.NEEDLE, needleCursorValue, true);
                }else {
                    // A gesture that began off every cursor can pick one up by sliding over it,
                    // but that cursor starts moving only on the next move event, since this branch
                    // only records the hit.
                    int status = findTouchedCursor((int) x);
                    if (status != touchedCursor) {
                        touchedCursor = status;
                        if (1 == touchedCursor) {
                            leftSelected = true;
                            cursorStatus = CursorStatus.LEFT;
                        } else if (2 == touchedCursor) {
                            leftSelected = false;
                            cursorStatus = CursorStatus.RIGHT;
                        } else if (3 == touchedCursor) {
                            cursorStatus = CursorStatus.NEEDLE;
                        }else {
                            cursorStatus = CursorStatus.NONE;
                        }
                        if (0 != touchedCursor) {
                            notifyCursorPressed(cursorStatus);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The release carries cursorStatus, which still names the cursor hit on down or
                // during the slide.
                if (0 != touchedCursor) {
                    notifyCursorReleased(cursorStatus);
                }
                // cursorStatus is left as it is, so the selected-cursor methods keep acting on the
                // last touched cursor.
                touchedCursor = 0;
                break;
        }
        // The view redraws after every event, including a cancel or a touch that missed every
        // cursor.
        invalidate();
        return true;
    }


    /**
     * Hit areas are open intervals of half a cursor width around each X, and the first match in
     * check order wins.
     */
    private int findTouchedCursor(int touchX) {
        // 1. leftCursor 2: rightCursor 3: needleCursor 0: none
        final int leftOuterCursor = 1;
        final int rightOuterCursor = 2;
        final int needleOuterCursor = 3;

        final int outerCursor = getRangeCursorWidth() / 2;
        final int outerNeedleCursor = getNeedleCursorWidth() / 2;
        // When the two range cursors overlap, the currently selected one is checked first, so a
        // tap there keeps the same cursor.
        if(leftSelected) { ///< 左边选中
            if (isBetween(touchX, leftCursorX - outerCursor, leftCursorX + outerCursor)) {
                return leftOuterCursor;
            }
            if (isBetween(touchX, rightCursorX - outerCursor, rightCursorX + outerCursor)) {
                return rightOuterCursor;
            }
        }else { ///< 右边选中
            if (isBetween(touchX, rightCursorX - outerCursor, rightCursorX + outerCursor)) {
                return rightOuterCursor;
            }
            if (isBetween(touchX, leftCursorX - outerCursor, leftCursorX + outerCursor)) {
                return leftOuterCursor;
            }
        }
        // The needle is tested after both range cursors, so where they overlap the range cursor
        // wins.
        if (isBetween(touchX, needleCursorX - outerNeedleCursor, needleCursorX + outerNeedleCursor)) {
            return needleOuterCursor;
        }

        // 指针较细时，扩大实际命中区域。
        if (isBetween(touchX, needleCursorX - touchSlop, needleCursorX + touchSlop)) {
            return needleOuterCursor;
        }
        return 0;
    }



    /**
     * The system display metrics are used rather than the view's own context, which lets the
     * static touchSlop be computed without an instance; at density 2, touchSlop is 4 * 2 + 6 = 14
     * px.
     */
    private static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(1, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * The height is the tallest of track, range cursor and needle, plus vertical padding and label
     * band, with the parent's mode kept: 16, 60 and 80 with no padding or labels give 80.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = Math.max(trackHeight, Math.max(getRangeCursorHeight(), getNeedleCursorHeight())) + getPaddingTop() + getPaddingBottom() + getLabelHeight();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, mode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored on every draw, so later setters use the width from the latest layout.
        viewWidth = getWidth();
        if (needsReset) {
            needsReset = false;
            // This goes through the public setters, so listeners receive cursor-moved calls with
            // pressed false during this replay.
            setLeftAndRightCursorValues(leftCursorValue, rightCursorValue);
            // After a reset the needle keeps its stored value, held inside the range.
            setNeedleCursorValue(needleCursorValue);
        }

        // Labels are drawn last and so appear over the track and the cursors.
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
        this.maskMode = maskMode;
        invalidate();
    }

    public int getMaskMode() {
        return maskMode;
    }

    /**
     * The start leaves room for half a cursor, or for half the minimum label when labels are shown
     * and that is wider.
     */
    private int getTrackStart() {
        return showLabels ? Math.max(minLabelWidth / 2, getRangeCursorWidth() / 2) + getPaddingLeft() : getRangeCursorWidth() / 2 + getPaddingLeft();
    }

    private int getTrackEnd() {
        return getTrackStart() + getTrackWidth();
    }

    private int getTrackTop() {
        return getTrackCenterY() - trackHeight / 2;
    }

    private int getTrackBottom() {
        return getTrackCenterY() + trackHeight / 2;
    }

    /**
     * The track is centred in the height left below the label band: a height of 80 with no labels
     * or padding gives a centre of 40, and a 16 px track spans 32 to 48.
     */
    private int getTrackCenterY() {
        return getContentTop() + getLabelHeight() + (getHeight() - getLabelHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    /**
     * With maskMode 0 the background fills the track and progress covers the outside of the range;
     * any other mode swaps the two, and a disabled view draws only disabledDrawable.
     */
    private void drawTrack(Canvas canvas) {
        Drawable mask = null;
        Drawable track = null;
        if (isEnabled()) {
            if(maskMode == 0) {
                track = backgroundDrawable;
                mask = progressDrawable;
            }else {
                track = progressDrawable;
                mask = backgroundDrawable;
            }
        } else {
            track = disabledDrawable;
        }

        if (track != null) {
            track.setBounds(getTrackStart(), getTrackTop(), getTrackEnd(), getTrackBottom());
            track.draw(canvas);
        }

        // One drawable is reused for both outer segments by resetting its bounds between draws;
        // the part between the cursors shows the track underneath.
        if (mask != null) {
            mask.setBounds(getTrackStart(), getTrackTop(), leftCursorX, getTrackBottom());
            mask.draw(canvas);
            mask.setBounds(rightCursorX, getTrackTop(), getTrackEnd(), getTrackBottom());
            mask.draw(canvas);
        }
    }

    private void drawCursors(Canvas canvas) {
        // Range cursors are drawn afterwards, so they cover the needle where they overlap.
        drawNeedleCursor(canvas); ///< 指针画在底面
        drawRangeCursors(canvas);
    }

    /**
     * The selected cursor is drawn second, so it stays on top when the two overlap; the images are
     * loaded from resources on every draw.
     */
    private void drawRangeCursors(Canvas canvas) {
        if(leftSelected) {
            if (rangeCursorDrawable != null) rangeCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET); ///< 未选中
            drawCursorImage(canvas, context.getDrawable(R.mipmap.bgm_drag_right_white), rightCursorX);
            if (rangeCursorDrawable != null) rangeCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET); ///< 选中
            drawCursorImage(canvas, context.getDrawable(R.mipmap.bgm_drag_left_white), leftCursorX);
        }else {
            if (rangeCursorDrawable != null) rangeCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET); ///< 未选中
            drawCursorImage(canvas, context.getDrawable(R.mipmap.bgm_drag_left_white), leftCursorX);
            if (rangeCursorDrawable != null) rangeCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET); ///< 选中
            drawCursorImage(canvas, context.getDrawable(R.mipmap.bgm_drag_right_white), rightCursorX);
        }
    }

    private void drawNeedleCursor(Canvas canvas) {
        if (needleCursorDrawable != null) {
            drawCursorImage(canvas, needleCursorDrawable, needleCursorX);
        }
    }

    /**
     * Centres the image on screenX and on the track centre: a 40x60 image at x 500 with a centre
     * of 40 gets bounds 480, 10, 520, 70.
     */
    private void drawCursorImage(Canvas canvas, Drawable cursorImage, int screenX) {
        if (cursorImage != null) {
            int w2 = cursorImage.getIntrinsicWidth() / 2;
            int h2 = cursorImage.getIntrinsicHeight() / 2;
            int bottom = getTrackCenterY() + h2;
            int top = getTrackCenterY() - h2;
            int left = screenX - w2;
            int right = screenX + w2;
            cursorImage.setBounds(left, top, right, bottom);
            cursorImage.draw(canvas);
        }
    }

    /**
     * Labels show the current cursor values centred over each cursor X, while the track inset was
     * sized from the labels for 0 and maxValue.
     */
    private void drawLabels(Canvas canvas) {
        if (showLabels) {
            String minLabel = String.valueOf(leftCursorValue);
            String maxLabel = String.valueOf(rightCursorValue);

            if (labelFormat != null) {
                minLabel = labelFormat.format(leftCursorValue);
                maxLabel = labelFormat.format(rightCursorValue);
            }

            float minLabelWidth = textPaint.measureText(minLabel);
            float maxLabelWidth = textPaint.measureText(maxLabel);
            if(leftSelected) { ///< left选中
                textPaint.setColor(isEnabled() ? textColorNormal : textColorDisabled);
                // The text baseline sits labelTextSize below the top padding, inside the band that
                // getLabelHeight reserves.
                canvas.drawText(maxLabel, rightCursorX - (maxLabelWidth / 2), getContentTop() + labelTextSize, textPaint);
                // The selected side is drawn second, in the selected color, so it covers the other
                // label if they overlap.
                textPaint.setColor(isEnabled() ? textColorSelected : textColorDisabled);
                canvas.drawText(minLabel, leftCursorX - (minLabelWidth / 2), getContentTop() + labelTextSize, textPaint);
            }else {///< right选中
                textPaint.setColor(isEnabled() ? textColorNormal : textColorDisabled);
                canvas.drawText(minLabel, leftCursorX - (minLabelWidth / 2), getContentTop() + labelTextSize, textPaint);
                textPaint.setColor(isEnabled() ? textColorSelected : textColorDisabled);
                canvas.drawText(maxLabel, rightCursorX - (maxLabelWidth / 2), getContentTop() + labelTextSize, textPaint);
            }
        }
    }

    public void addListener(CursorListener listener) {
        // The list does not check for duplicates, so adding the same listener twice makes it
        // receive every call twice.
        listeners.add(listener);
    }

    /**
     * The bounds are exclusive: with bounds 480 and 520, touches at 480 or 520 miss and 481
     * through 519 hit.
     */
    public static boolean isBetween(int x, int lower, int upper) {
        return lower < x && x < upper;
    }
}
    ///< trackHeight高度
/*
               -------------      -           ------        -
        - MIN -|             |     |         |  >>  |        |
        | draw |             |     |      ------------     trackHeight
  labelHeight  |             |  trackHeight |            |   |
        | --------***************--------------------||----|--
        - MAX -|             |     |        |           |   |
               |             |     |         ------------   |        - ->
               |             |     -                        -       getRangeCursorHeight
               -------------                                        getNeedleCursorHeight
*/
