/*
 * Draws five circles in equal cells across the width, filling those whose index is below the
 * rating; setStarRating clamps to 0-5 and redraws, and a touch release picks a whole star.
 */
package com.quick.gamebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five-star rating bar. Touching a star sets the rating to that star's number (1-5) and then
 * performs a click, so click listeners read the new rating.
 */
public class StarBarView extends View {
    private static final int STARS = 5;
    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float starRating;

    public StarBarView(Context context) {
        this(context, null);
    }

    public StarBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        filled.setColor(0xFFFFB400);
        empty.setColor(0xFFDDDDDD);
        setMinimumHeight(48);
        setMinimumWidth(48 * STARS);
    }

    public void setStarRating(float rating) {
        starRating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    public float getStarRating() {
        return starRating;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Maps x to its cell: width 500 and x 230 give cell 100, 2.3 truncated to 2, plus 1 is
            // star 3; touches past either end are clamped to 1 or 5 below.
            int star = (int) (event.getX() / (getWidth() / (float) STARS)) + 1;
            setStarRating(Math.max(1, Math.min(STARS, star)));
            performClick();
        }
        // Returns true for every event, since the view only gets the ACTION_UP if it consumed the
        // ACTION_DOWN.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) STARS;
        float radius = Math.min(cell, getHeight()) / 2f * 0.8f;
        for (int i = 0; i < STARS; i++) {
            // A rating of 2.5 fills indexes 0, 1 and 2, so a fractional rating shows rounded up.
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, radius, i < starRating ? filled : empty);
        }
    }
}
