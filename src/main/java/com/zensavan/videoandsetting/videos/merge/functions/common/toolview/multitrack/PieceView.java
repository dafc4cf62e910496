/*
 * Shows one piece of a track as a single-line, end-ellipsized text bar with a handle image drawn
 * over each side. The constructors run init, which loads the handle drawables and dimensions and
 * sets padding so the text sits between the two handles; setSlideWidth later replaces those
 * widths. onDraw paints the handles over the text and background that the superclass draws.
 * onTouchEvent swaps a handle's drawable when a touch starts or ends inside that handle's press
 * zone, then passes the event on to the superclass.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.AutoFitTextView;

public class PieceView extends AutoFitTextView {

    private Drawable mCursorDrawableNormal ;
    private Drawable mCursorDrawablePressed;

    private Drawable mLeftDrawable;
    private Drawable mRightDrawable;
    /**
     * Default of 20 px is only used until initDefaultConfig reads the dimension resource; this is
     * the width drawn for each handle.
     */
    private int mSlideWidth = 20;
    /**
     * Touch zone at each edge, always twice the drawn handle width; the initializer gives 40 from
     * the default 20.
     */
    private int mPressWidth = mSlideWidth * 2;
    private Paint mSlidePaint;
    /**
     * Reused for both handle draws in every frame instead of allocating a new Rect each time.
     */
    private Rect mBitmapRect; // 滑块区域
    /**
     * Extra horizontal gap between a handle and the text, added on top of mSlideWidth in the
     * padding.
     */
    private int mSlideHPadding;
    private int mSlideVPadding;

    public PieceView(Context context) {
        super(context);
        init();
    }

    private Paint mFramePaint;

    public PieceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        initDefaultConfig(getContext());
        initPaint();
    }

    /**
     * Drawables come from the application context's resources, while the dimensions come from this
     * view's context. The padding must follow the width reads, because it is computed from
     * mSlideWidth.
     */
    private void initDefaultConfig(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        mCursorDrawableNormal = resources.getDrawable(R.drawable.durec_merge_piece_cursor_icon);
        mCursorDrawablePressed = resources.getDrawable(R.drawable.durec_merge_piece_cursor_icon);
        mSlideWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_caption_multi_track_piece_slide_width);
        mPressWidth = mSlideWidth * 2;
        mSlideHPadding = context.getResources().getDimensionPixelOffset(R.dimen.durec_caption_multi_track_piece_h_padding);
        mSlideVPadding = context.getResources().getDimensionPixelOffset(R.dimen.durec_caption_multi_track_piece_v_padding);
        mLeftDrawable = mCursorDrawableNormal;
        mRightDrawable = mCursorDrawableNormal;
        mBitmapRect = new Rect();
        setBarColor(R.color.durec_caption_piece_normal_bg_color);
        setFitMode(Gravity.CENTER_VERTICAL);
        setPadding(mSlideWidth + mSlideHPadding, mSlideVPadding, mSlideWidth + mSlideHPadding, mSlideVPadding);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private void initPaint() {
        mSlidePaint = new Paint();
        mSlidePaint.setAntiAlias(true);
        mSlidePaint.setStyle(Paint.Style.FILL);
        mFramePaint = new Paint();
        mFramePaint.setAntiAlias(true);
        mFramePaint.setStrokeWidth(1f);
        mFramePaint.setStyle(Paint.Style.STROKE);
        // The frame paint is a 1 px stroke, but its colour is transparent, so the rectangle drawn
        // with it in onDraw is invisible until that colour changes.
        mFramePaint.setColor(Color.TRANSPARENT);

    }

    /**
     * 设置背景颜色
     *
     * @param colorResId 颜色id
     */
    public void setBarColor(@ColorRes int colorResId) {
        setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
        invalidate();
    }

    /**
     * Takes the full handle zone width: half is drawn as each handle and the whole value is the
     * touch zone. Example: 40 gives 20 px handles, a 40 px press zone and horizontal padding of 20
     * plus mSlideHPadding. The view is not invalidated here.
     */
    public void setSlideWidth(int slideWidth) {
        mSlideWidth = slideWidth / 2;
        mPressWidth = slideWidth;
        setPadding(mSlideWidth + mSlideHPadding, mSlideVPadding, mSlideWidth + mSlideHPadding, mSlideVPadding);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws first, so the handles and frame land on top of the background and
        // text.
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int left = mSlideWidth; // 滑块宽度
        // Example: with width 200 and mSlideWidth 20, the left handle covers x 0 to 20 and the
        // right handle covers x 180 to 200, each at full height.
        int right = getWidth() - mSlideWidth; // 滑块开始的位置，即右滑块的左边缘坐标

        mBitmapRect.left = 0;
        mBitmapRect.top = 0;
        mBitmapRect.right = left;
        mBitmapRect.bottom = h;
        // A null source rect stretches the whole bitmap into mBitmapRect.
        canvas.drawBitmap(drawableToBitmap(mLeftDrawable), null, mBitmapRect, mSlidePaint);

        mBitmapRect.left = right;
        mBitmapRect.top = 0;
        mBitmapRect.right = w;
        mBitmapRect.bottom = h;
        canvas.drawBitmap(drawableToBitmap(mRightDrawable), null, mBitmapRect, mSlidePaint);

        // 画长方形选中框

        canvas.drawRect(0, 0, w, h, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the raw action and the first pointer's X coordinate. The left zone is tested first,
        // so when the view is narrower than two press zones, a touch in the overlap affects only
        // the left handle.
        final int action = event.getAction();
        float touchX = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchX < mPressWidth) {
                    // Only the drawable reference changes here; the new image appears on the next
                    // onDraw.
                    mLeftDrawable = mCursorDrawablePressed;
                } else if (touchX > getWidth() - mPressWidth) {
                    mRightDrawable = mCursorDrawablePressed;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                if (touchX < mPressWidth) {
                    mLeftDrawable = mCursorDrawableNormal;
                } else if (touchX > getWidth() - mPressWidth) {
                    mRightDrawable = mCursorDrawableNormal;
                }
                break;
        }
        // Handle state is tracked on the side, and the superclass still decides whether the event
        // is consumed.
        return super.onTouchEvent(event);
    }

    /**
     * 将Drawable转化为Bitmap
     *
     * @param drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bmp = bitmapDrawable.getBitmap();
        }
        return bmp;
    }
}
