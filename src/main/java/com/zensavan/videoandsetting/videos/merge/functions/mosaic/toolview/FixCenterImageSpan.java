/*
 * Image span that shrinks its bitmap to the text line height when the bitmap is taller, and draws
 * it centred vertically on the text instead of sitting on the baseline. getSize sizes the drawable
 * and the line metrics, and draw then positions the drawable from those bounds.
 */
package com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class FixCenterImageSpan extends ImageSpan {
    private static final String TAG = "FixCenterImageSpan";
    private Rect mInitDrawableRect;

    public FixCenterImageSpan(Context context, Bitmap b) {
        super(context, b, ALIGN_BASELINE);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fontMetricsInt) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        // Keeps the unscaled bounds from the first call, so later calls scale from the original
        // size instead of shrinking the already reduced bounds again.
        if (mInitDrawableRect == null){
            mInitDrawableRect = new Rect(rect);
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textHeight = (int)(metrics.bottom - metrics.top);
        // Scales the height to the text height and the width by the same ratio: a 60x90 bitmap
        // with text height 30 gives ratio 3 and bounds of 20x30.
        float scaleRatio = mInitDrawableRect.height() * 1.0f / textHeight;
        if (scaleRatio > 1.0f){
            rect.set(mInitDrawableRect.left, mInitDrawableRect.top, mInitDrawableRect.left + (int)(mInitDrawableRect.width() / scaleRatio), textHeight + mInitDrawableRect.top);
            drawable.setBounds(rect);
        }

        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // keep it same to drawable
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            int centerY = fmPaint.ascent + fontHeight / 2;

            // Makes the line's ascent and descent span exactly the drawable height around the text
            // centre, so the line height follows the image.
            fontMetricsInt.ascent = centerY - drHeight / 2;
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = centerY + drHeight / 2;
            fontMetricsInt.descent = fontMetricsInt.bottom;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        // keep it same to drawable
        int fontHeight = fmPaint.descent - fmPaint.ascent;
        int drHeight = b.getBounds().bottom - b.getBounds().top;
        // Text centre in canvas coordinates, derived from the baseline y; drop then puts the
        // middle of the drawable on it.
        int centerY = y + fmPaint.descent - fontHeight / 2;
        int drop = centerY - drHeight / 2;

        canvas.translate(x, drop);
        b.draw(canvas);
        canvas.restore();
    }
}
