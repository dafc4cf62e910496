/*
 * Draws the image inside a circle rebuilt on every draw from the current size, so a resize needs
 * no extra step: a 200x100 view clips to radius 50 centred at (100, 50).
 */
package com.quick.gamebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose picture is cut to the largest circle that fits the view.
 */
public class CircleImageView extends AppCompatImageView {
    private final Path clip = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Save and restore limit the clip to the image drawing alone.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
