/*
 * Renders a TextStyle into a bitmap through a StaticLayout and uploads it as the decoration's
 * texture. While rendering, it writes the measured text size back into the LayerItem's width and
 * height. prepare draws content before computing vertices, so the quad then takes the size of the
 * rendered text.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.layer.item.provider.TextStyle;
import com.pelvalix.recorder.media.util.Size;

class TextDecorationTarget extends DecorationTarget<TextStyle> {

    @Override
    boolean drawToTexture(int tid, Size screenSize) {
        Bitmap bmp = renderText(config, screenSize);
        return GlUtils.loadTexture(tid, bmp, true);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Returns null when there is no text. Text size in ratio mode is a fraction of screen width:
     * 0.05 on a 1080-wide screen gives 54 px.
     */
    private static Bitmap renderText(LayerItem<TextStyle> config, Size screenSize) {
        if (config.src.text == null) {
            return null;
        }
        TextStyle style = config.src;
        int screenWidth = screenSize.getWidth();
        int screenHeight = screenSize.getHeight();

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(style.ratioToScreen ? style.size * screenWidth : style.size);
        textPaint.setColor(style.color);
        textPaint.setAntiAlias(true);
        if (style.typeface != null) {
            textPaint.setTypeface(style.typeface);
        }
        if (style.hasShadow) {
            textPaint.setShadowLayer(style.shadowRadius, 0, 0, Color.BLACK);
        }

        // The layout width is the desired width of the text, its widest line, so the layout adds
        // no extra line breaks.
        StaticLayout staticLayout = new StaticLayout(
                style.text,
                textPaint,
                (int) Layout.getDesiredWidth(style.text, textPaint),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

        // Overwrites the shared item's size: in ratio mode a 540 px wide layout on a 1080 px
        // screen stores width 0.5; otherwise the pixel size is stored.
        config.width = config.ratioToScreen
                ? staticLayout.getWidth() * 1.0f / screenWidth
                : staticLayout.getWidth();
        config.height = config.ratioToScreen
                ? staticLayout.getHeight() * 1.0f / screenHeight
                : staticLayout.getHeight();

        // ARGB_8888 keeps the alpha around the glyphs, so only the text and its shadow cover the
        // frame.
        Bitmap result = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        staticLayout.draw(c);
        return result;
    }

}
