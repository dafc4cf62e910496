/*
 * Gives its child views rounded corners of a radius read from the CardView styleable. On API 21
 * and later it clips the view to a rounded outline via CardViewOutlineProvider and draws normally.
 * On older versions it paints itself into an offscreen layer and erases the corners with a
 * CLEAR-mode path. That path is rebuilt in onSizeChanged, because it depends on the current size.
 */
package com.quick.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quick.gamebox.cloudgame.streaming.R;

public class CardView extends FrameLayout {

    private static final String TAG = "CardView";
    /**
     * Path covering everything outside the rounded rectangle. It is only built on the pre-21 path,
     * where mOutlineProvider stays null.
     */
    private Path mCornersMask;
    private Paint mPaint;
    private PorterDuffXfermode mPdMode;
    private int mCornerRadius;
    private ViewOutlineProvider mOutlineProvider;

    public CardView(@NonNull Context context) {
        this(context, null);
    }

    public CardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode turns every pixel the path covers fully transparent instead of painting a
        // color.
        mPdMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CardView);
        if (typedArray != null) {
            // The radius is in pixels and defaults to 0. With 0, neither clipping mode is set up
            // and the view draws as a plain FrameLayout.
            mCornerRadius = typedArray.getDimensionPixelOffset(8, 0);
            typedArray.recycle();
        }
        if (mCornerRadius > 0) {
            // Outline clipping lets the framework round the corners, so draw() needs no mask on
            // these versions.
            if (Build.VERSION.SDK_INT >= 21) {//5.0
                mOutlineProvider = new CardViewOutlineProvider(mCornerRadius);
                setClipToOutline(true);
                setOutlineProvider(mOutlineProvider);
            } else {
                // FrameLayout skips its own drawing by default. Clearing that flag makes sure
                // draw() runs so the corner mask can be applied.
                setWillNotDraw(false);
            }
        }
    }

    private void updateCorners() {
        if (mOutlineProvider == null && mCornerRadius > 0) {
            mCornersMask = new Path();
            mCornersMask.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                    mCornerRadius, mCornerRadius, Path.Direction.CW);
            // Inverse winding fills the area outside the rounded rectangle, so drawing this path
            // erases only the four corners.
            mCornersMask.setFillType(Path.FillType.INVERSE_WINDING);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask's rectangle is the view's full bounds, so it has to be rebuilt whenever the
        // size changes.
        updateCorners();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mOutlineProvider == null && mCornerRadius > 0) {
            if (getWidth() > 0 && getHeight() > 0 && mCornersMask != null) {
                // The offscreen layer keeps the CLEAR path from punching holes through whatever
                // lies beneath this view. restoreToCount later composites the layer back.
                int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                        Canvas.ALL_SAVE_FLAG);
                super.draw(canvas);
                mPaint.setXfermode(mPdMode);
                canvas.drawPath(mCornersMask, mPaint);
                canvas.restoreToCount(count);
                // Resets the shared paint so the CLEAR mode does not linger between frames.
                mPaint.setXfermode(null);
            } else {
                // Before the first size change the mask does not exist yet, so the view draws
                // unrounded.
                super.draw(canvas);
            }
        } else {
            super.draw(canvas);
        }
    }

    public class CardViewOutlineProvider extends ViewOutlineProvider {

        private float mRadius;

        public CardViewOutlineProvider(float radius) {
            this.mRadius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // The rectangle is computed from the view's size each time the outline is queried, so
            // it follows resizes.
            outline.setRoundRect(0, 0,
                    view.getWidth() + 0, view.getHeight() + 0, mRadius);
        }
    }
}
