/*
 * Draws a horizontal strip of equal-width color swatches from a resource array and lets the user
 * pick one by touch, with an optional round cursor over the chosen point. The swatches are painted
 * once into an offscreen bitmap in onSizeChanged, and a touch reads the color back from that
 * bitmap's pixels, so onDraw and onTouchEvent depend on a non-zero size having arrived first.
 * setColor and onSizeChanged report to the pick listener with isFromUser false, while touches
 * report with isFromUser true and also feed a separate press listener with the clamped position.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;

public class ColorView extends View {

    public static final String TAG = "ColorView";

    private Paint mGradientPaint;
    private Paint mCircleCursorPaint;
    private int mCircleCursorBorderWidth;
    private boolean mIsShowCursor = false;
    private int mCurrentColor;

    private ColorPickListener mPickListener;
    private OnPressDownListener mPressListener;

    private Rect mRect;
    private Rect mWhiteRectEdge;
    private int mRectBorderColor;
    private Paint mCircleCursorStrokePaint;
    private int mCircleCursorRadiusInner;
    private int mCircleCursorRadius;

    /**
     * Offscreen image holding every swatch; it is drawn at (mBitmapLeft, mCircleCursorBorderWidth)
     * and sampled by touches.
     */
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;
    private Paint mBitmapPaint;
    /**
     * Horizontal offset of the bitmap inside the view, chosen so swatch centers line up with the
     * cursor's travel; it is usually negative.
     */
    private float mBitmapLeft;
    /**
     * Swatch bounds in bitmap coordinates, index-aligned with mColorArray.
     */
    private Rect[] mColorRects;
    private int[] mColorArray;
    private int mColorRectCount;
    private float mColorRectWidth;
    private float mCurrentCursorPosition;
    private int mTouchX;

    public ColorView(Context context) {
        super(context);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The stroke paint's color set here is replaced by mRectBorderColor on every cursor draw, and
     * the fill paint's color by mCurrentColor.
     */
    private void init(Context context) {
        Resources res = getResources();
        mCircleCursorBorderWidth = res.getDimensionPixelSize(R.dimen.color_view_cursor_border_width);

        mCircleCursorPaint = new Paint();
        mCircleCursorPaint.setColor(getResources().getColor(R.color.durec_colorPrimary));

        mRectBorderColor = res.getColor(R.color.durec_gray_bright_dark);

        mCircleCursorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleCursorStrokePaint.setColor(getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
        mCircleCursorStrokePaint.setStrokeWidth(mCircleCursorBorderWidth);
        mCircleCursorStrokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Before the first non-zero size mColorArray is null, so only the color is stored and
     * onSizeChanged later places the cursor and notifies. Afterwards the cursor jumps to the
     * matching swatch and the listener hears onPicking then onPicked.
     */
    public void setColor(int color) {
        mCurrentColor = color;
        if (mColorArray != null) {
            mCurrentCursorPosition = findColorPosition(mCurrentColor);
            if (mPickListener != null) {
                mPickListener.onPicking(mCurrentColor, false);
                mPickListener.onPicked(mCurrentColor, false);
            }
        }
        invalidate();
    }

    /**
     * Scans every swatch without stopping, so the last swatch equal to color wins; its center is
     * mapped to view x by adding mBitmapLeft. With no match the result is mColorRectCount - 1,
     * used directly as an x value.
     */
    private float findColorPosition(int color) {
        float postion = mColorRectCount - 1;
        for (int i = 0; i < mColorRectCount; i++) {
            if (color == mColorArray[i]) {
                postion = (mColorRects[i].left + mColorRects[i].right) / 2 + mBitmapLeft;
            }
        }
        return postion;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height is ignored. The bitmap and swatch geometry are rebuilt for each
        // new non-zero size.
        if (w == 0 || h == 0) return;
        // Example: w 300, h 40, border 4 and seven colors give radius 20, inner radius 16, swatch
        // width (300 - 40) / 6 ≈ 43.33 and mBitmapLeft ≈ -1.67. Swatch i then centers near 20 + i
        // × 43.33 in view x, so the centers span roughly the 20 to 280 range a touch is clamped
        // to.
        if (mBitmap == null || w != oldw || h != oldh) {
            mCircleCursorRadius = h / 2;
            mCircleCursorRadiusInner = mCircleCursorRadius - mCircleCursorBorderWidth;
            mTouchX = mCircleCursorRadius;
            mColorArray = getResources().getIntArray(R.array.dugif_color_picker_array);
            mColorRectCount = mColorArray.length;
            mColorRectWidth = (w - mCircleCursorRadius * 2) / (float) (mColorRectCount - 1);
            mBitmapLeft = mCircleCursorRadius - mColorRectWidth / 2;

            // Subtracting twice the negative offset widens the bitmap past w; the example gives
            // (int) 303.33 = 303 wide and 32 high.
            int bitmapW = (int) (w - mBitmapLeft * 2);
            int bitmapH = mCircleCursorRadiusInner * 2;

            mBitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mColorRects = new Rect[mColorRectCount];
            for (int i = 0; i < mColorRectCount; i++) {
                paint.setColor(mColorArray[i]);
                // The last swatch ends at the bitmap width minus the border width instead of (i +
                // 1) × width, absorbing rounding from the float swatch width.
                if (i == mColorRectCount - 1) {
                    mColorRects[i] = new Rect((int) (i * mColorRectWidth), 0, mBitmap.getWidth() - mCircleCursorBorderWidth, mCircleCursorRadiusInner * 2);
                    mBitmapCanvas.drawRect(mColorRects[i], paint);
                } else {
                    mColorRects[i] = new Rect((int) (i * mColorRectWidth), 0, (int) ((i + 1) * mColorRectWidth), mCircleCursorRadiusInner * 2);
                    mBitmapCanvas.drawRect(mColorRects[i], paint);
                }
                // Keeps a white swatch so onDraw can outline it; with several, the last one is
                // kept.
                if (mColorArray[i] == Color.WHITE)
                    mWhiteRectEdge = mColorRects[i];
            }
            mCurrentCursorPosition = findColorPosition(mCurrentColor);

            if (mPickListener != null) {
                mPickListener.onPicking(mCurrentColor, false);
                mPickListener.onPicked(mCurrentColor, false);
            }
        }
        invalidate();
    }

    private void drawBorder(Canvas canvas, Rect r) {
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(mRectBorderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f);
        canvas.drawRect(r, borderPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmapPaint == null) {
            mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        canvas.drawBitmap(mBitmap, mBitmapLeft, mCircleCursorBorderWidth, mBitmapPaint);
        if (mWhiteRectEdge != null) {
            // The outline is drawn on the view canvas at the bitmap's offset, so it is not part of
            // what a touch samples.
            canvas.save();
            canvas.translate(mBitmapLeft, mCircleCursorBorderWidth);
            drawBorder(canvas, mWhiteRectEdge);
            canvas.restore();
        }

        if (mIsShowCursor) {
            drawCircleCursor(canvas);
        }
    }

    /**
     * Fill radius is h/2 minus a third of the border and the ring radius is the inner radius plus
     * two thirds of it, with integer division: border 4 and h 40 give a fill radius of 19 and a
     * ring radius of 16 + 2 = 18.
     */
    private void drawCircleCursor(Canvas canvas) {
        int cursorViewHeight = getHeight() / 2;
        mCircleCursorPaint.setColor(mCurrentColor);
        canvas.drawCircle(mCurrentCursorPosition, cursorViewHeight,
                cursorViewHeight - mCircleCursorBorderWidth / 3, mCircleCursorPaint);

        mCircleCursorStrokePaint.setColor(mRectBorderColor);
        canvas.drawCircle(mCurrentCursorPosition, cursorViewHeight, mCircleCursorRadiusInner + mCircleCursorBorderWidth / 3 * 2, mCircleCursorStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // x is held within [radius, width - radius], the span of swatch centers, so the cursor
        // circle stays inside the view.
        if (x < mCircleCursorRadius) {
            x = mCircleCursorRadius;
        }
        if (x >= getWidth() - mCircleCursorRadius) {
            x = getWidth() - mCircleCursorRadius;
        }
        // y is clamped to the bitmap's rows but only goes to the press listener; the color is
        // always sampled at row mCircleCursorRadius.
        if (y < 0) {
            y = 0;
        }
        if (y >= mBitmap.getHeight()) {
            y = mBitmap.getHeight() - 1;
        }
        mTouchX = x;
        mCurrentCursorPosition = mTouchX;
        Log.d(TAG, "onTouchEvent: bitmap w = " + mBitmapCanvas.getWidth());
        Log.d(TAG, "onTouchEvent: x = " + x);

        if (mPressListener != null) {
            // Any action other than down or move, cancel included, is reported as onUp.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPressListener.onDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPressListener.onMoving(x, y);
                    break;
                default:
                    mPressListener.onUp(x, y);
                    break;
            }

        }

        // The bitmap column is the view x minus the bitmap offset: x 20 with offset -1.67 reads
        // column 21, inside swatch 0.
        int pixel = mBitmap.getPixel((int) (mTouchX - mBitmapLeft), mCircleCursorRadius);
        RecorderLog.logInfo(TAG, "You select color is:" + pixel);
        mCurrentColor = pixel;
        // onPicking fires for every touch event, while onPicked fires only when the gesture ends
        // with up or cancel.
        if (mPickListener != null) {
            mPickListener.onPicking(pixel, true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPickListener.onPicked(pixel, true);
                    break;
                default:
                    break;
            }
        }
        postInvalidate();
        return true;
    }

    public void setOnColorPickListener(ColorPickListener pickListener) {
        mPickListener = pickListener;
    }

    public void setShowCursor(boolean isShowCursor) {
        mIsShowCursor = isShowCursor;
    }

    public interface ColorPickListener {
        void onPicking(int color, boolean isFromUser);

        void onPicked(int color, boolean isFromUser);
    }

    public void setOnPressDownListener(OnPressDownListener pressDownListener) {
        mPressListener = pressDownListener;
    }

    public interface OnPressDownListener {

        public void onDown(int x, int y);

        public void onUp(int x, int y);

        public void onMoving(int x, int y);
    }
}
