/*
 * Draws a circular progress indicator: a thin full circle, a thick round-capped arc whose length
 * follows a 0–100 progress value, and a centered TextView showing that value through a string
 * resource. Colours, radius, stroke widths and text size come from styled attributes read once in
 * the constructor. onDraw refreshes the size, text, circle and arc, then invalidates itself and
 * shifts the start angle by one degree, so the view redraws continuously and the arc keeps
 * turning. update() only stores the value, which the next frame picks up.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensavan.R;

public class CircleProgressView extends FrameLayout {
    private Paint mPaintThinCircle;
    private Paint mPaintThickArc;
    private RectF mArcRect;
    private float mCircleStrokeWidth, mArcStrokeWidth;
    private int mCircleColor, mArcColor;
    private int mTextColor; // 中间文字的颜色
    private int mCircleRadius; // 中间空心圆
    private TextView mTextView; // 中间显示进度
    private int mWidth = 0, mHeight = 0, mProgress = 0;
    private int mCenterTextSize;
    /**
     * Degrees in Canvas terms, where 0 points to three o'clock and positive runs clockwise, so -90
     * starts the arc at twelve o'clock; onDraw lowers it by one each frame.
     */
    private int mStartAngle = -90;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A layout skips onDraw unless it has a background; the ring and label are drawn there.
        setWillNotDraw(false);
        // 获取自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        // Each attribute defaults to 0 when absent, so a view with no attributes gets transparent
        // colours, zero radius, zero-width strokes and a zero text size.
        mTextColor = typedArray.getColor(R.styleable.CircleProgressView_text_color, 0);
        mCircleColor = typedArray.getColor(R.styleable.CircleProgressView_circle_color, 0);
        mArcColor = typedArray.getColor(R.styleable.CircleProgressView_arc_color, 0);
        mCircleRadius = typedArray.getDimensionPixelOffset(R.styleable.CircleProgressView_circle_radius, 0);
        mArcStrokeWidth = typedArray.getDimensionPixelOffset(R.styleable.CircleProgressView_arc_stroke_width, 0);
        mCircleStrokeWidth = typedArray.getDimensionPixelOffset(R.styleable.CircleProgressView_circle_stroke_width, 0);
        mCenterTextSize = typedArray.getDimensionPixelOffset(R.styleable.CircleProgressView_center_text_size, 0);
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCenterTextSize);
        mTextView.setTextColor(mTextColor);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // The label is a real child that FrameLayout centers; it is not text painted in onDraw.
        addView(mTextView, layoutParams);
        typedArray.recycle();
        invalidate();
    }

    /**
     * Does not invalidate; the new value shows on the next frame of the redraw loop driven by
     * onDraw. The arc scales the value by 360/100, so 0..100 maps to a full turn.
     */
    public void update(int progress) {
        mProgress = progress;
    }

    public void setCircleColor(int circleColor) {
        mCircleColor = circleColor;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateSize();
    }

    private void calculateSize() {
        mWidth = getWidth();
        mHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        calculateSize();
        drawCenterText();
        drawThinCircle(canvas);
        drawThickArc(canvas);

        // Asking for another draw from inside onDraw keeps frames coming while the view is shown;
        // lowering the start angle afterwards makes the next arc begin one degree further
        // counterclockwise.
        invalidate();
        mStartAngle--;
    }

    private void drawCenterText() {
       mTextView.setText(getResources().getString(R.string.durec_common_progress, mProgress));
    }

    private void drawThinCircle(Canvas canvas) {
        initThinCirclePaintIfNot();
        canvas.drawCircle(mWidth / 2, mHeight / 2, mCircleRadius, mPaintThinCircle);
    }

    /**
     * The paint is built once, so its colour and stroke width are the values held when the first
     * frame is drawn.
     */
    private void initThinCirclePaintIfNot() {
        if (null != mPaintThinCircle) {
            return;
        }
        mPaintThinCircle = new Paint();
        mPaintThinCircle.setAntiAlias(true);						//消除锯齿
        mPaintThinCircle.setColor(mCircleColor);					//设置颜色
        mPaintThinCircle.setStyle(Paint.Style.STROKE);		    //设置样式为空心
        mPaintThinCircle.setStrokeWidth(mCircleStrokeWidth);    //圆环的宽度
    }

    private void drawThickArc(Canvas canvas) {
        initThickArcPaintIfNot();
        // The RectF is created on the first frame and reused on later frames; its square has side
        // 2*mCircleRadius around the view center, matching the thin circle, and mWidth / 2
        // truncates (width 201 gives center 100).
        if (null == mArcRect) {
            mArcRect = new RectF();
        }
        //用于定义的圆弧的形状和大小的界限
        mArcRect.left = (mWidth / 2 - mCircleRadius);
        mArcRect.right = (mWidth / 2 + mCircleRadius);
        mArcRect.top = (mHeight / 2 - mCircleRadius);
        mArcRect.bottom = (mHeight / 2 + mCircleRadius);
        // A negative sweep draws counterclockwise from the start angle; integer math truncates
        // toward zero, so progress 25 gives -90, 100 gives -360 and 1 gives -3 (-3.6 truncated).
        int sweepAngle = (-mProgress) * 360 / 100;
        // sweepAngle为0时圆环性状绘制错误,这里防止此种情况
        if(sweepAngle==0){
            sweepAngle=-1;
        }
        //根据进度画圆弧
        canvas.drawArc(mArcRect, mStartAngle, sweepAngle, false, mPaintThickArc);
    }

    private void initThickArcPaintIfNot() {
        if (null != mPaintThickArc) {
            return;
        }
        mPaintThickArc = new Paint();
        mPaintThickArc.setAntiAlias(true);						//消除锯齿
        mPaintThickArc.setColor(mArcColor);						//设置颜色
        mPaintThickArc.setStyle(Paint.Style.STROKE);		    //设置样式为空心
        mPaintThickArc.setStrokeWidth(mArcStrokeWidth);         //圆环的宽度
        // Round caps extend each arc end by half the stroke width, so even the -1 degree sweep
        // shows as a dot.
        mPaintThickArc.setStrokeCap(Paint.Cap.ROUND);
    }

}
