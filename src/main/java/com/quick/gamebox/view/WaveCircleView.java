/*
 * Draws a translucent wave surface clipped to a circle, then the circle's outline on top;
 * setWaterLevel clamps to 0-1 and setWaveShift keeps only the fractional part, each one redrawing.
 */
package com.quick.gamebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled with moving water: the level (0-1) sets the height of the water, the shift
 * (0-1) moves the wave along. WaveCircleHelper animates both.
 */
public class WaveCircleView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Path wave = new Path();
    private float waterLevel = 0.5f;
    private float waveShift;

    public WaveCircleView(Context context) {
        this(context, null);
    }

    public WaveCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setColor(0xFF4A90E2);
        wavePaint.setColor(0x884A90E2);
    }

    public void setWaterLevel(float level) {
        waterLevel = Math.max(0, Math.min(1, level));
        invalidate();
    }

    public float getWaterLevel() {
        return waterLevel;
    }

    public void setWaveShift(float shift) {
        // Keeps the fractional part: 1.25 becomes 0.25 and -0.25 becomes 0.75, which is enough
        // because the wave repeats every whole shift.
        waveShift = shift - (float) Math.floor(shift);
        invalidate();
    }

    public float getWaveShift() {
        return waveShift;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Shrinks the radius by half the 4-pixel ring stroke so the outline stays inside the view.
        float r = Math.min(w, h) / 2f - 2;
        circle.reset();
        circle.addCircle(w / 2f, h / 2f, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        wave.reset();
        // The surface is measured from the bottom: height 200 at level 0.3 gives top 140, and the
        // wave swings 10 above and below it.
        float top = h * (1 - waterLevel);
        float amplitude = h * 0.05f;
        wave.moveTo(0, h);
        // Samples every 4 pixels over one sine period across the width; the path starts and ends
        // at the bottom corners so closing it fills everything under the wave.
        for (int x = 0; x <= (int) w; x += 4) {
            double angle = 2 * Math.PI * (x / w + waveShift);
            wave.lineTo(x, top + (float) (amplitude * Math.sin(angle)));
        }
        wave.lineTo(w, h);
        wave.close();
        canvas.drawPath(wave, wavePaint);
        // The ring is drawn after restore so the clip does not cut its stroke.
        canvas.restore();
        canvas.drawPath(circle, ringPaint);
    }
}
