/*
 * Draws a stroked arc whose sweep is the share of seconds left, with the remaining count centred
 * inside it. setCount resets total and remaining and redraws. startCountDown posts the tick
 * runnable, which decrements once a second and reposts itself until remaining reaches 0. Detaching
 * from the window removes any pending tick.
 */
package com.quick.gamebox.game.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that counts the last seconds of play down: setCount(n) then startCountDown() shows n,
 * n-1 ... 0, one a second, with the ring shrinking in step.
 */
public class CountDownRingView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int total;
    private int remaining;

    /**
     * Stops by itself at 0, so a count of 0 draws no arc and never ticks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining > 0) {
                remaining--;
                invalidate();
                postDelayed(this, 1000);
            }
        }
    };

    public CountDownRingView(Context context) {
        this(context, null);
    }

    public CountDownRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6);
        ringPaint.setColor(0xFFFF6A2B);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36);
        setMinimumWidth(96);
        setMinimumHeight(96);
    }

    public void setCount(int count) {
        // Negative counts are clamped to 0. Calling setCount during a countdown keeps the running
        // tick, which carries on from the new value.
        total = Math.max(count, 0);
        remaining = total;
        invalidate();
    }

    public int getRemaining() {
        return remaining;
    }

    public void startCountDown() {
        // Removing the tick first keeps a second call from running two ticks at once, which would
        // count down twice a second.
        removeCallbacks(tick);
        postDelayed(tick, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by the stroke width so the 6 px stroke is not clipped at the view edges.
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Sweep is the fraction of time left: 5 of 10 seconds gives 180 degrees, drawn clockwise
        // from -90, the top.
        float sweep = total > 0 ? 360f * remaining / total : 0;
        canvas.drawArc(bounds, -90, sweep, false, ringPaint);
        // ascent is negative, so subtracting half of descent plus ascent centres the digits
        // vertically on the middle line.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(remaining), getWidth() / 2f, y, textPaint);
    }
}
