/*
 * Draws a circular progress ring: a full background circle plus a progress arc whose sweep is
 * mProgress percent of 360 degrees. Stroke widths, colors, an optional two-color gradient and the
 * starting progress come from the CircularProgressView styleable. onMeasure fits a square inside
 * the padding, shrunk by the wider stroke, and onDraw draws both arcs in it. Progress changes
 * either immediately or through a single linear ValueAnimator that redraws on each step and can
 * mirror the value into a TextView.
 */
package com.quick.gamebox.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quick.gamebox.cloudgame.streaming.R;

public class CircularProgressView extends View {

//    设置各个弧形环参数的属性
    private Paint mBackPaint, mProgPaint;
//    各个弧形的矩形区域
    private RectF mRectF;
//    progress控制外部调用的属性
    private int mProgress;
//    渐变的颜色组数
    private int[] mColorArray;
    /**
     * Holds at most one running progress animation at a time. Each setProgress overload stops it
     * before changing mProgress.
     */
    ValueAnimator animator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView);
        mBackPaint = new Paint();
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackPaint.setAntiAlias(true);
        mBackPaint.setDither(true);
        mBackPaint.setStrokeWidth(array.getDimension(1, 5));
        mBackPaint.setColor(array.getColor(0, Color.LTGRAY));
        mProgPaint = new Paint();
        mProgPaint.setStyle(Paint.Style.STROKE);
        mProgPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgPaint.setAntiAlias(true);
        mProgPaint.setDither(true);
        mProgPaint.setStrokeWidth(array.getDimension(5, 10));
        mProgPaint.setColor(array.getColor(2, Color.BLUE));
        // Both gradient colors default to -1. The gradient is only used when both were supplied;
        // otherwise the solid progress color applies.
        int start = array.getColor(4, -1);
        int end = array.getColor(3, -1);
        if (start != -1 && end != -1)
            mColorArray = new int[]{start, end};
        else
            mColorArray = null;
        // Progress is read as a percentage: onDraw maps 100 to a full 360-degree sweep.
        mProgress = array.getInteger(6, 0);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // The circle is sized from the shorter padded side. For example, a width of 200, a height
        // of 100 and a widest stroke of 10 give a square of 90, left (200-90)/2=55 and top
        // (100-90)/2=5, plus padding. Subtracting the stroke keeps half of it on each side from
        // being clipped.
        int smallSide = width > height ? height : width;
//        获取宽和高中短边的边长
        Paint maxPaint = (mBackPaint.getStrokeWidth() > mProgPaint.getStrokeWidth()) ? mBackPaint : mProgPaint;
//        获取strokeWidth中较大画笔
        smallSide -= maxPaint.getStrokeWidth();
//        去除画笔长度需要的宽或高
        int left = (width - smallSide) / 2 + getPaddingLeft();
        int top = (height - smallSide) / 2 + getPaddingTop();
        mRectF = new RectF(left, top, left + smallSide, top + smallSide);
        if (mColorArray != null && mColorArray.length > 1) {
            // The gradient runs vertically, from y=0 to y=measured width, and mirrors beyond that
            // range.
            mProgPaint.setShader(new LinearGradient(0, 0, 0, getMeasuredWidth(), mColorArray,
                    null, Shader.TileMode.MIRROR));

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mRectF, 0, 360, false, mBackPaint);
        // The arc starts at 275 degrees, measured clockwise from the positive x axis. The sweep
        // uses integer math: progress 50 gives 180 degrees, and progress 33 gives 11880/100=118
        // degrees.
        canvas.drawArc(mRectF, 275, 360*mProgress/100, false, mProgPaint);

    }

    //    各个属性控制方法
    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        if(animator!=null){
            // Cancelling first stops the animation where it is. end() then only clears the
            // finished animator, so a later animation does not overwrite this value.
            animator.cancel();
            animator.end();
            animator = null;
        }
        mProgress = progress ;
        invalidate();
    }

    /**
     * @param progress 进度
     * @param time 进度所需时间
     * @param textView 显示百分比的text
     */
    public void setProgress(int progress, final long time,final TextView textView) {
        if(animator != null){
            // Unlike the plain setter, this calls only end(), which jumps the old animation to its
            // final value. The new animation then starts from that value.
            animator.end();
            animator = null;
        }
        if(time <= 0){
            // A non-positive duration skips the animation and applies the value at once.
            setProgress(progress);
        }else{
            // Animates from the current progress, so consecutive calls continue smoothly from
            // where the ring is.
            animator = ValueAnimator.ofInt(mProgress,progress);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgress = (int) animation.getAnimatedValue();
                    // The percentage text is updated only for values below 100, so the TextView
                    // keeps the last value under 100 when the animation reaches 100.
                    if(mProgress<100){
                        if(textView!=null){
                            textView.setText(mProgress + "%");
                        }
                    }
                    invalidate();
                }
            });
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(time);
            animator.start();
        }
    }

    public void setBackWidth(int width) {
        mBackPaint.setStrokeWidth((float) width);
        invalidate();
    }

    public void setBackColor(int color) {
        mBackPaint.setColor(ContextCompat.getColor(getContext(), color));
        invalidate();
    }

    public void setProgWidth(int width) {
        mProgPaint.setStrokeWidth((float) width);
        invalidate();
    }

    public void setProgColor(int color) {
        mProgPaint.setColor(ContextCompat.getColor(getContext(), color));
        // Removes any gradient shader; otherwise the shader would hide the new solid color.
        mProgPaint.setShader(null);
        invalidate();
    }

    public void setProgColor(int start, int end) {
        mColorArray = new int[]{ContextCompat.getColor(getContext(), start),
                ContextCompat.getColor(getContext(), end)};
        mProgPaint.setShader(new LinearGradient(0, 0, 0, getMeasuredWidth(), mColorArray,
                null, Shader.TileMode.MIRROR));
        invalidate();
    }

    public void setProgColor(int[] colors) {
        // Fewer than two colors, or null, leaves the current colors and shader unchanged.
        if (colors != null && colors.length >= 2) {
            mColorArray = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                mColorArray[i] = ContextCompat.getColor(getContext(), colors[i]);
            }
            mProgPaint.setShader(new LinearGradient(0, 0, 0, getMeasuredWidth(), mColorArray,
                    null, Shader.TileMode.MIRROR));
            invalidate();
        }
    }

}
