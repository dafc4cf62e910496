/*
 * Measures multi-line subtitle text and keeps subtitle boxes positioned against a frame. Width is
 * the widest line's ink bounds and height is the font line height times the line count, with text
 * size given in pixels. updateSubtitleInfo converts each snippet's fractional center to pixels,
 * builds its box from those measures, hands it to DecorationUtils.adjustDecorPosIfNecessary and
 * stores the box's resulting center back as fractions.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.decor.DecorationUtils;

import java.util.List;

public class TextDecorationUtils {

    private static final String TAG = "tdus";
    public static final int MIN_ADD_SNIPPET_TIME = 1000;

    //计算字幕的最大长度
    public static float computeSubtitleWidth(String text, float textSize) {
        // Null or empty text measures 0. getTextBounds gives ink bounds, which can be narrower
        // than the advance width.
        if (TextUtils.isEmpty(text)) return 0;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        // split drops trailing empty strings, so "a\n\n" counts as one line.
        String[] lineArray = text.split("\n");
        float textWidth = 0;
        Rect textBound = new Rect();
        for (int i = 0; i < lineArray.length; i++) {
            String line = lineArray[i];
            if (line == null) continue;
            paint.getTextBounds(line, 0, line.length(), textBound);
            textWidth = Math.max(textWidth, textBound.width());
        }
        return textWidth;
    }

    public static float computeSubtitleHeight(String text, float textSize) {
        if (TextUtils.isEmpty(text)) return 0;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        String[] lineArray = text.split("\n");
        // Line height is descent minus the negative ascent; two lines at a 40 px line height give
        // 80.
        return getLineHeight(paint) * lineArray.length;
    }

    public static float computeTextWidth(String[] textLines, Paint paint, float padding) {
        if (textLines == null || paint == null) return 0;
        float textWidth = 0;
        Rect textBound = new Rect();
        for (int i = 0; i < textLines.length; i++) {
            String line = textLines[i];
            if (line == null) continue;
            paint.getTextBounds(line, 0, line.length(), textBound);
            textWidth = Math.max(textWidth, textBound.width());
        }
        // padding is added on both the left and the right.
        return textWidth + padding * 2;
    }

    public static float computeTextHeight(String[] textLines, Paint paint, float padding) {
        int lineCount = textLines == null ? 0 : (textLines.length);
        return getLineHeight(paint) * lineCount + padding * 2;
    }

    public static float getLineHeight(Paint paint) {
        if (paint == null) return 0;
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * A null or empty list returns at once; otherwise each snippet's center is updated in place.
     */
    public static void updateSubtitleInfo(Context context, List<SubtitleSnippetInfo> subtitleInfos, int srcWidth, int srcHeight) {
        if (subtitleInfos == null || subtitleInfos.isEmpty()) return;
        Rect videoFrameRect = new Rect(0, 0, srcWidth, srcHeight);
        RectF rectF = new RectF();

        for (SubtitleSnippetInfo subtitle : subtitleInfos) {
            float x = subtitle.centerX * srcWidth;
            float y = subtitle.centerY * srcHeight;
            // Text size is a fraction of the frame width, as in SubtitleRenderView: textSize 0.05
            // at width 1000 measures at 50 px.
            float width = computeSubtitleWidth(subtitle.text, subtitle.textSize * srcWidth);
            float height = computeSubtitleHeight(subtitle.text, subtitle.textSize * srcWidth);
            rectF.set(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
            DecorationUtils.adjustDecorPosIfNecessary(context, rectF, subtitle.rotate, videoFrameRect);
            // Example: a center at x 500 in a 1000-wide frame that ends at 480 after adjustment is
            // stored as 0.48.
            subtitle.centerX = rectF.centerX() / srcWidth;
            subtitle.centerY = rectF.centerY() / srcHeight;
        }
    }
}
