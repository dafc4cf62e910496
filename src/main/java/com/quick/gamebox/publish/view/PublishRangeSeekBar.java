/*
 * Draws a trimming strip of up to ten thumbnails with a left and a right cursor over the values
 * 0..maxValue, and lets the user drag either cursor. Each cursor keeps both a value and an x
 * position, converted through valueToX and xToValue over the track, which lies between the two
 * thumb widths and the paddings. Setters and touch handling clamp both so the cursors stay at
 * least 1000 apart and inside the track, and onDraw caps the span at rangeMax. Ranges given before
 * drawing are held as pending values and applied in onDraw once totalWidth is known, right before
 * left. Registered CursorChangeListeners hear cursor moves, and SlideListener hears each finished
 * or cancelled gesture.
 */
package com.quick.gamebox.publish.view;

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

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.util.RecorderLog;

import java.util.ArrayList;
import java.util.List;

public class PublishRangeSeekBar extends View {
    public enum CursorSide {LEFT, RIGHT, NONE}

    /**
     * Extra pixels around each thumb that cursorAt still accepts as a hit. It is computed once
     * from the system display metrics; at density 2 it is 8 + 6 = 14 px.
     */
    private static final int touchSlop = dpToPx(4) + 6;

    private Drawable leftThumb;
    private Drawable rightThumb;

    private int leftValue;//  the value of left cursor
    private int rightValue;//  the value of right cursor
    /**
     * Inner edges of the thumbs in view pixels: the left thumb is drawn to the left of leftX and
     * the right thumb to the right of rightX.
     */
    private int leftX;
    private int rightX;
    /**
     * Largest allowed span between the cursors. It is far above the default maxValue of 60000, so
     * it limits nothing until setRangemax lowers it.
     */
    private int rangeMax = 10 * 1000 * 1000;
    private long maxValue = 60000;

    private List<CursorChangeListener> cursorListeners;
    private SlideListener slideListener;
    private String logTag = "RangeSeekBar";

    /**
     * Set from getWidth() only in onDraw, so it is 0 until the first draw and x positions computed
     * earlier do not match the layout.
     */
    private int totalWidth;

    private boolean rangeSet = false;// Whether to set up the left and right cursor
    /**
     * -1 means nothing is pending for that cursor.
     */
    private int pendingLeftValue = -1;
    private int pendingRightValue = -1;

    private CursorSide cursorSide = CursorSide.LEFT;
    /**
     * Holds cursorAt's result for the current gesture: 1 left, 2 right, 0 none.
     */
    private int touchedCursor = 0;// Indicate which cursor you want to operate on
    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();

    private Paint maskPaint;
    private Paint linePaint;

    private RectF maskRect = new RectF();

    private int maskMode = 1;// 0: mask the selected range, 1: mask outside the selected range
    /**
     * Width of the white border lines; line ends are inset by half of it.
     */
    private float strokeWidth = dpToPx(8) - 1;
    private RectF leftThumbRect = new RectF();
    private RectF rightThumbRect = new RectF();

    public PublishRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cursorListeners = new ArrayList<CursorChangeListener>();
        loadThumbs(context);
    }

    public PublishRangeSeekBar(Context context) {
        this(context, null);
    }

    public PublishRangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadThumbs(Context context) {
        Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();
        leftThumb = resources.getDrawable(R.mipmap.trim_left_thumb);
        rightThumb = resources.getDrawable(R.mipmap.trim_right_thumb);
    }

    /**
     * Values below 1 become 1, and the cursors are queued to the full range 0..Max for the next
     * draw. For example, setMax(0) gives maxValue 1 and pending (0, 1).
     */
    public void setMax(int Max) {
        if (Max < 1)
            Max = 1;
        maxValue = Max;
        setPendingRange(0, Max);
    }

    /**
     * Requests no redraw; the new cap is enforced in the next onDraw.
     */
    public void setRangemax(int maxouration) {
        rangeMax = maxouration;
    }

    public int getMax() {
        return (int) maxValue;
    }

    /**
     * Applied in the next onDraw; setting rangeSet also lets onDraw draw anything at all. Does not
     * itself invalidate.
     */
    public void setPendingRange(int left, int right) {
        pendingLeftValue = left;
        pendingRightValue = right;
        rangeSet = true;
    }

    /**
     * Moves whichever cursor cursorSide names. With NONE nothing changes and no redraw is posted.
     */
    public void setSelectedCursorValue(int progress, boolean logical) {
        if (CursorSide.LEFT.equals(this.cursorSide)) {
            setLeftCursorValue(progress, logical);
        } else if (CursorSide.RIGHT.equals(getCursorStatus())) {
            setRightCursorValue(progress, logical);
        } else {
            return;
        }
        postInvalidate();
    }

    public int getSelectedCursorValue() {
        if (CursorSide.LEFT.equals(this.cursorSide)) {
            return getLeftCursorValue();
        } else if (CursorSide.RIGHT.equals(getCursorStatus())) {
            return getRightCursorValue();
        }
        return -1;
    }

    public void setCursorStatus(CursorSide cursorStatus) {
        this.cursorSide = cursorStatus;
        postInvalidate();
    }

    public CursorSide getCursorStatus() {
        return this.cursorSide;
    }

    /**
     * The value is turned into x, and x is clamped. If x moved, the value is read back from x,
     * then clamped to [0, rightValue - 1000]. Example with maxValue 60000, track 600, cursor width
     * 20, no padding and right at 10000 (x 120): left 9500 gives x 115, which exceeds 120 - 10, so
     * x becomes 110 and the value becomes 9000.
     */
    public void setLeftCursorValue(int left, boolean logical) {
        leftValue = left;
        leftX = valueToX(left);

        if (clampLeftCursor()) {
            leftValue = xToValue(leftX);
        }
        clampLeftValue();
        notifyLeftCursorChanged(logical);
    }

    /**
     * Returns whether x was moved. The track-start bound is applied second, so it wins when both
     * apply.
     */
    private boolean clampLeftCursor() {
        int RangeLeftXMax = (int) (getTrackWidth() * 1000L / maxValue);// minimum gap between the cursors (one second)
        boolean logical = false;
        if (leftX > rightX - RangeLeftXMax) {
            leftX = rightX - RangeLeftXMax;
            logical = true;
        }
        if (leftX < getCursorWidth() + getPaddingLeft()) {
            leftX = getCursorWidth() + getPaddingLeft();
            logical = true;
        }
        return logical;
    }

    /**
     * The zero floor is checked last, so the value never goes negative even when rightValue is
     * below 1000.
     */
    private void clampLeftValue() {
        if (leftValue > rightValue - 1000L) {
            leftValue = (int) (rightValue - 1000L);
        }
        if (leftValue < 0) {
            leftValue = 0;
        }
    }

    private void notifyLeftCursorChanged(boolean fromUser) {
        for (PublishRangeSeekBar.CursorChangeListener listener : cursorListeners) {
            listener.onLeftCursorChanged(this, leftValue, fromUser);
        }
    }

    public int getLeftCursorValue() {
        return leftValue;
    }

    public int getLeftCursorX() {
        return leftX;
    }

    /**
     * Mirrors the left setter, with the value capped at maxValue. In the example above, 70000 maps
     * to x 720; it is clamped to 640 - 20 = 620 and read back as 60000.
     */
    public void setRightCursorValue(int right, boolean logical) {
        rightValue = right;
        rightX = valueToX(right);
        if (clampRightCursor()) {
            rightValue = xToValue(rightX);
        }
        clampRightValue();
        notifyRightCursorChanged(logical);
    }

    /**
     * The right-edge bound is applied second, so it wins over the minimum gap.
     */
    private boolean clampRightCursor() {
        int RangeRightXMin = (int) (getTrackWidth() * 1000L / maxValue);
        boolean logical = false;
        if (rightX < leftX + RangeRightXMin) {
            rightX = leftX + RangeRightXMin;
            logical = true;
        }
        if (rightX > getTotalWidth() - getCursorWidth() - getPaddingRight()) {
            rightX = getTotalWidth() - getCursorWidth() - getPaddingRight();
            logical = true;
        }
        return logical;
    }

    /**
     * The maxValue cap is applied last and wins over the one-second gap.
     */
    private void clampRightValue() {
        if (rightValue < leftValue + 1000L) {
            rightValue = (int) (leftValue + 1000L);
        }
        if (rightValue > maxValue) {
            rightValue = (int) maxValue;
        }
    }

    private void notifyRightCursorChanged(boolean logical) {
        for (PublishRangeSeekBar.CursorChangeListener listener : cursorListeners) {
            listener.onRightCursorChanged(this, rightValue, logical);
        }
    }

    public int getRightCursorValue() {
        return rightValue;
    }

    public int getRightCursorX() {
        return rightX;
    }

    /**
     * valueToX and xToValue invert each other up to integer truncation. With track 600 and max
     * 60000, 12345 maps to offset 123, which maps back to 12300.
     */
    private int valueToX(long value) {
        if (maxValue <= 0) {
            return 0;
        }
        return getPaddingLeft() + getCursorWidth() + (int) (value * getTrackWidth() / maxValue);
    }

    private int xToValue(int x) {
        int trackWidth = getTrackWidth();
        if (trackWidth == 0) {
            return 0;
        }
        return (int) ((x - getCursorWidth() - getPaddingLeft()) * maxValue / trackWidth);
    }

    private int getTotalWidth() {
        return totalWidth;
    }

    /**
     * Pixels between the inner edges of the two thumb slots, inside the padding; it can be
     * negative before the first draw.
     */
    private int getTrackWidth() {
        return totalWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
    }

    private int getCursorWidth() {
        if (leftThumb == null) {
            return 0;
        }
        return leftThumb.getIntrinsicWidth();
    }

    /**
     * Returns true for every event, so the view receives the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean logical;
        float x = event.getX();
        event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On press, the hit cursor becomes the selected side and jumps to the finger,
                // offset by half a cursor width. It is then clamped and reported as a user change.
                touchedCursor = cursorAt((int) x);
                if (1 == touchedCursor) {
                    cursorSide = CursorSide.LEFT;
                    leftX = (int) x + getCursorWidth() / 2;
                    clampLeftCursor();
                    leftValue = xToValue(leftX);
                    clampLeftValue();
                    notifyLeftCursorChanged(true);
                } else if (2 == touchedCursor) {
                    cursorSide = CursorSide.RIGHT;
                    rightX = (int) x - getCursorWidth() / 2;
                    clampRightCursor();
                    rightValue = xToValue(rightX);
                    clampRightValue();
                    notifyRightCursorChanged(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (1 == touchedCursor) {
                    int leftCur = xToValue((int) x + getCursorWidth() / 2);
                    RecorderLog.logDebug(logTag, "onTouchEvent move and leftValue is == " + leftCur);
                    // Moves only while the new span stays under rangeMax. Otherwise the left
                    // cursor stays and the right is set to leftValue + rangeMax. For example, with
                    // rangeMax 15000, left 6000 and right 20000, a finger at 4000 gives 16000, so
                    // the right cursor goes to 21000.
                    logical = Math.abs(leftCur - rightValue) < rangeMax;
                    if (logical) {
                        leftX = (int) x + getCursorWidth() / 2;
                        leftValue = xToValue(leftX);
                        clampLeftCursor();
                        clampLeftValue();
                        notifyLeftCursorChanged(true);
                    } else {
                        setRightCursorValue(leftValue + rangeMax, true);
                        invalidate();
                    }

                } else if (2 == touchedCursor) {

                    int rightCur = xToValue((int) x - getCursorWidth() / 2);
                    RecorderLog.logDebug(logTag, "onTouchEvent move and rightValue is == " + rightCur);
                    // When the span would reach rangeMax, the right cursor is held at leftValue +
                    // rangeMax instead of following the finger.
                    logical = Math.abs(leftValue - rightCur) < rangeMax;
                    if (logical) {
                        rightX = (int) x - getCursorWidth() / 2;
                        rightValue = xToValue(rightX);
                        clampRightCursor();
                        clampRightValue();
                        notifyRightCursorChanged(true);
                    } else {
                        setRightCursorValue(leftValue + rangeMax, true);
                        invalidate();
                    }
                } else {
                    // A drag that began on empty space picks up a cursor as soon as the finger
                    // crosses one, and also updates cursorSide.
                    int cursor = cursorAt((int) x);
                    logical = cursor != touchedCursor;
                    if (logical) {
                        touchedCursor = cursor;
                        if (1 == touchedCursor) {
                            cursorSide = CursorSide.LEFT;
                        } else if (2 == touchedCursor) {
                            cursorSide = CursorSide.RIGHT;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (null != slideListener) {
                    slideListener.onSlideOnce();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null != slideListener) {
                    slideListener.onSlideOnce();
                }
                break;
            default:
                break;
        }
        // No redraw is requested here once the span reaches rangeMax; the out-of-range branches
        // above invalidate by themselves.
        if (Math.abs(leftValue - rightValue) < rangeMax) {
            invalidate();
        }
        return true;
    }

    // Returns 1 for the left cursor, 2 for the right cursor, 0 for none.
    private int cursorAt(int x) {
        // Exact thumb hits are tested before the slop-widened areas, so an exact hit on either
        // thumb wins over the other thumb's margin. Bounds are exclusive.
        int cursorW = getCursorWidth();
        if (isBetween(x, leftX - cursorW, leftX)) {
            return 1;
        } else if (isBetween(x, rightX, rightX + cursorW)) {
            return 2;
        } else if (isBetween(x, leftX - cursorW - touchSlop, leftX + touchSlop)) {
            return 1;
        } else if (isBetween(x, rightX - touchSlop, rightX + cursorW + touchSlop)) {
            return 2;
        } else {
            return 0;
        }
    }

    private static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int minWidth = getCursorWidth() * 2 + getPaddingLeft() + getPaddingRight();
        // Rounds the width down so the track width is a multiple of 10 and ten thumbnails fill it
        // exactly. For example, with a minWidth of 40, size 1005 gives 965 / 10 * 10 + 40 = 1000.
        measuredWidth = (measuredWidth - minWidth) / 10 * 10 + minWidth;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, mode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must be set first, because every clamp and conversion below depends on it.
        totalWidth = getWidth();
        if (maxValue < 0)
            return;

        // Shrinks the span to rangeMax by moving the selected cursor inward. For example, left
        // 1000, right 20000, rangeMax 15000 and LEFT selected move the left cursor to 5000.
        if (rightValue - leftValue > rangeMax) {
            if (cursorSide == CursorSide.LEFT) {
                setLeftCursorValue(leftValue + (rightValue - leftValue - rangeMax), false);
            } else if (cursorSide == CursorSide.RIGHT) {
                setRightCursorValue(rightValue - (rightValue - leftValue - rangeMax), false);
            }
        }

        // The right value is applied before the left, so the left's gap clamp tests against the
        // new right value rather than the old one.
        if (rangeSet) {
            if (pendingRightValue != -1) {//先右边值
                setRightCursorValue(pendingRightValue, false);
                pendingRightValue = -1;
            }
            if (pendingLeftValue != -1) {//再设置左边值
                setLeftCursorValue(pendingLeftValue, false);
                pendingLeftValue = -1;
            }

            drawFrames(canvas);
            drawMask(canvas);
            drawCursorLines(canvas);
            drawCursors(canvas);
            RecorderLog.logDebug(logTag, "rangseekbar draw");
        }
    }


    /**
     * Null frames are ignored; postInvalidate schedules the redraw.
     */
    public void addThumbnail(Bitmap frame) {
        if (null == frame)
            return;
        thumbnails.add(frame);
        postInvalidate();
    }


    public void clearThumbnails() {
        thumbnails.clear();
        postInvalidate();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    /**
     * Draws at most the first ten bitmaps, each trackWidth / 10 wide, starting at the track start;
     * further bitmaps are kept but not drawn.
     */
    private void drawFrames(Canvas canvas) {
        int frameCount = thumbnails.size();
        if (frameCount == 0) {
            return;
        }
        int frameW = getTrackWidth() / 10;
        int left = getPaddingLeft() + getCursorWidth();
        int right;
        for (int i = 0; i < Math.min(frameCount, 10); ++i) {
            Bitmap current = thumbnails.get(i);
            right = left + frameW;

            maskRect.left = left;
            maskRect.right = right;
            maskRect.top = getContentTop();
            maskRect.bottom = getContentBottom();

            // A RuntimeException from one bitmap is ignored, and the next slot still advances.
            try {
                canvas.drawBitmap(current, null, maskRect, null);
            } catch (RuntimeException e) {
            }
            left = right;
        }
    }

    public void setMaskMode(int mode) {
        maskMode = mode;
        invalidate();
    }

    public int getMaskMode() {
        return maskMode;
    }

    /**
     * Mode 0 darkens the span between the cursors with translucent black; mode 1 darkens the track
     * on both sides outside them.
     */
    private void drawMask(Canvas canvas) {
        if (null == maskPaint) {
            maskPaint = new Paint();
            maskPaint.setColor(0xa0000000);
        }
        if (maskMode == 0) {
            canvas.drawRect(leftX, getContentTop(), rightX, getContentBottom(), maskPaint);
        } else if (maskMode == 1) {
            int start = getCursorWidth() + getPaddingLeft();
            int end = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            canvas.drawRect(start, getContentTop(), leftX, getContentBottom(), maskPaint);
            canvas.drawRect(rightX, getContentTop(), end, getContentBottom(), maskPaint);
        }
    }

    /**
     * Mode 1 draws top and bottom lines from the outer edge of the left thumb to the outer edge of
     * the right one, inset by half the stroke width. Mode 0 outlines each unselected side only
     * when it is wider than one cursor width.
     */
    private void drawCursorLines(Canvas canvas) {
        if (null == linePaint) {
            linePaint = new Paint();
            linePaint.setColor(getResources().getColor(R.color.color_white));
            linePaint.setStrokeWidth(strokeWidth);
            linePaint.setStyle(Paint.Style.STROKE);//outline only, no fill
            linePaint.setStrokeCap(Paint.Cap.ROUND);//end with semicircle
            linePaint.setAntiAlias(true);

        }
        if (maskMode == 0) {
            int start = getCursorWidth() + getPaddingLeft();
            int end = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            if (leftX > start + getCursorWidth()) {
                canvas.drawLine(getPaddingLeft() + getCursorWidth(), getContentTop(), getPaddingLeft() + getCursorWidth(), getContentBottom(), linePaint);
                canvas.drawLine(start + strokeWidth / 2, getContentTop(), leftX - strokeWidth / 2, getContentTop(), linePaint);
                canvas.drawLine(start + strokeWidth / 2, getContentBottom(), leftX - strokeWidth / 2, getContentBottom(), linePaint);
            }
            if (rightX < end - getCursorWidth()) {
                canvas.drawLine(rightX + strokeWidth / 2, getContentTop(), end - strokeWidth / 2, getContentTop(), linePaint);
                canvas.drawLine(rightX + strokeWidth / 2, getContentBottom(), end - strokeWidth / 2, getContentBottom(), linePaint);
                canvas.drawLine(getWidth() - getPaddingRight() - getCursorWidth(), getContentTop(), getWidth() - getPaddingRight() - getCursorWidth(), getContentBottom(), linePaint);
            }
        } else if (maskMode == 1) {
            canvas.drawLine(leftX - getCursorWidth() + strokeWidth / 2, getContentTop(), rightX + getCursorWidth() - strokeWidth / 2, getContentTop(), linePaint);
            canvas.drawLine(leftX - getCursorWidth() + strokeWidth / 2, getContentBottom(), rightX + getCursorWidth() - strokeWidth / 2, getContentBottom(), linePaint);
        }
    }

    private void drawCursors(Canvas canvas) {
        drawThumbs(canvas);
    }


    /**
     * Each thumb is drawn 1.5 times the cursor width, for example 30 px for a width of 20, hugging
     * leftX on its right and rightX on its left. A drawable that is not a BitmapDrawable is not
     * drawn.
     */
    private void drawThumbs(Canvas canvas) {
        Bitmap leftThumbImage = toBitmap(leftThumb);
        Bitmap rightThumbImage = toBitmap(rightThumb);
        int thumbWidth = 0;
        if (leftThumbImage != null) {
            thumbWidth = getCursorWidth() + getCursorWidth() / 2;
            leftThumbRect.left = leftX - thumbWidth;
            leftThumbRect.right = leftX;
            leftThumbRect.top = getContentTop();
            leftThumbRect.bottom = getContentBottom();
            canvas.drawBitmap(leftThumbImage, null, leftThumbRect, null);
        }
        if (rightThumbImage != null) {
            thumbWidth = getCursorWidth() + getCursorWidth() / 2;
            rightThumbRect.left = rightX;
            rightThumbRect.right = rightX + thumbWidth;
            rightThumbRect.top = getContentTop();
            rightThumbRect.bottom = getContentBottom();
            canvas.drawBitmap(rightThumbImage, null, rightThumbRect, null);
        }

    }

    /**
     * There is no duplicate check, so a listener added twice is called twice.
     */
    public void addCursorListener(CursorChangeListener listener) {
        cursorListeners.add(listener);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    public void setInteraction(SlideListener listener) {
        slideListener = listener;
    }


    public interface SlideListener {
        void onSlideOnce();
    }


    public interface CursorChangeListener {
        void onLeftCursorChanged(PublishRangeSeekBar seekBar, long left, boolean fromUser);

        void onRightCursorChanged(PublishRangeSeekBar seekBar, long right, boolean fromUser);
    }

    /**
     * Both ends are exclusive: isBetween(5, 5, 10) is false.
     */
    public static boolean isBetween(int value, int floor, int ceil) {
        return value > floor && value < ceil;
    }

}
