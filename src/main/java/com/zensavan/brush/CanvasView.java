/*
 * Keeps every stroke as a Path with its own Paint, made at touch-down, so later colour, width or
 * mode changes affect only new strokes. onTouchEvent grows the current stroke, onDraw replays the
 * list in order, and undo removes the newest entry. Eraser strokes are ordinary list entries, so
 * undo also takes back an erase.
 */
package com.zensavan.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing surface of the brush: each finger stroke becomes a path in the current colour and
 * width; in eraser mode (1) strokes clear what is under them. Strokes can be undone one by one.
 */
public class CanvasView extends View {
    public static final int MODE_DRAW = 0;
    public static final int MODE_ERASER = 1;

    /**
     * List order is drawing order: later strokes paint over earlier ones, or clear them in eraser
     * mode.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Null between gestures, so move and up events without a preceding down are ignored.
     */
    private Stroke current;
    private int color = Color.RED;
    private int width = 12;
    private int mode = MODE_DRAW;

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Gives the view its own offscreen bitmap, so CLEAR strokes erase only this view's pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getMode() {
        return mode;
    }

    /** Switches between drawing and erasing; returns the new mode. */
    public int toggleEraserMode() {
        mode = mode == MODE_DRAW ? MODE_ERASER : MODE_DRAW;
        return mode;
    }

    /** Removes the last stroke; false when there is none. */
    public boolean undo() {
        if (strokes.isEmpty()) {
            return false;
        }
        // Removes the newest stroke, whether it drew or erased.
        strokes.remove(strokes.size() - 1);
        invalidate();
        return true;
    }

    public int getStrokeCount() {
        return strokes.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The Paint is fixed here from the current colour, width and mode.
                current = new Stroke(newPaint());
                current.path.moveTo(x, y);
                // Added at touch-down, so the stroke is visible while it is drawn, not only after
                // release.
                strokes.add(current);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    // The last point of the up or cancel event closes the path, and a cancelled
                    // stroke is kept as drawn.
                    current.path.lineTo(x, y);
                    current = null;
                    invalidate();
                }
                return true;
            // Other actions, such as a second finger coming down, go to View. Coordinates always
            // come from the first pointer.
            default:
                return super.onTouchEvent(event);
        }
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        if (mode == MODE_ERASER) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // The eraser is three times the brush width, so at width 12 it clears a 36 px band. No
            // colour is set, since CLEAR ignores it.
            paint.setStrokeWidth(width * 3);
        } else {
            paint.setColor(color);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Replays every stroke on each frame, so drawing cost grows with the stroke count.
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }
}
