/*
 * Draws a color swatch as a rectangle, with an optional small downward arrow centred on its bottom
 * edge, filled with the preview color. An outline in the edge color is drawn only when the preview
 * color is exactly opaque white, so a white swatch stays visible; other colors get a transparent
 * outline. The shape path is rebuilt only on size changes, so setHasTail and setTailSize must be
 * called before layout to take effect.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zensavan.R;

public class ColorPreviewView extends View {

    private Paint mPreviewPaint;
    private Paint mEdgeLinePaint;
    
    private int mEdgeColor;
    private float mRadius;
    private Path mShapePath;
    /**
     * Once set through setHasTail, the tail cannot be turned off again.
     */
    private boolean mHasTail = false;

    /**
     * 底部小箭头的大小
     */
    private int mTailSize;

    public ColorPreviewView(Context context) {
        super(context);
        init(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources resources = getResources();
        // Default tail size from resources; setTailSize can replace it before layout.
        mTailSize = getResources().getDimensionPixelSize(R.dimen.durec_baloon_tail_size);
        mRadius = resources.getDimension(R.dimen.color_preview_view_radius);
        mEdgeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The edge paint strokes the outline, and the preview paint uses Paint's default fill
        // style for the body.
        mEdgeLinePaint.setStyle(Paint.Style.STROKE);
        mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setEdgeLineWidth(int width) {
        mEdgeLinePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setEdgeLineColor(int color) {
        mEdgeColor = color;
        invalidate();
    }

    public void setPreviewColor(int color) {
        mPreviewPaint.setColor(color);
        invalidate();
    }

    public void setHasTail() {
        mHasTail = true;
    }

    public void setTailSize(int tailSize) {
        mTailSize = tailSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mShapePath = createShapePath();
    }

    private Path createShapePath() {
        // The tail size insets all four sides so the arrow fits below the body. With width 100,
        // height 60, no padding and tail 8, the body spans 8 to 92 by 8 to 52, and the arrow runs
        // from x 58 to 42 with its tip at (50, 60).
        int half = mHasTail ? mTailSize : 0;
        int left = getPaddingLeft() + half;
        int top = getPaddingTop() + half;
        int right = getWidth() - getPaddingRight() - half;
        int bottom = getHeight() - getPaddingBottom() - half;

        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        // The path runs clockwise, so the arrow is inserted along the bottom edge going from right
        // to left.
        if (mHasTail) {
            // 构建小箭头
            path.lineTo(getWidth() / 2 + half, bottom);
            path.lineTo(getWidth() / 2, bottom + half);
            path.lineTo(getWidth() / 2 - half, bottom);
        }
        path.lineTo(left, bottom);
        path.lineTo(left, top);
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mShapePath, mPreviewPaint);
        // The edge color is applied just before each stroke, so it always follows the current
        // preview color.
        if (mPreviewPaint.getColor() == Color.WHITE) {
            mEdgeLinePaint.setColor(mEdgeColor);
        } else {
            mEdgeLinePaint.setColor(Color.TRANSPARENT);
        }
        canvas.drawPath(mShapePath, mEdgeLinePaint);
    }

}
