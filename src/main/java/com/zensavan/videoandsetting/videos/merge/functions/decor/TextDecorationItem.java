/*
 * Draws a block of text as a decoration item, keeping a TextPaint and rebuilding a StaticLayout
 * whenever the text, typeface or size changes. Each rebuild sets the item's width and height to
 * the layout's size plus the edge space on each side. The first constructor call loads the
 * default, minimum and maximum font sizes from dimension resources into static fields, which bound
 * checked scaling and sizing. The copy constructor clones the paint and then reapplies the text
 * and typeface, so the copy lays out with the same size.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.CaptionTypefaceWrapper;

public class TextDecorationItem extends DecorationItem {
    private static final String TAG = "TextDecorationItem";
    private CaptionTypefaceWrapper mTypefaceWrapper;

    private TextPaint mTextPaint;
    private StaticLayout mStaticLayout;
    private String mText;

    private static int sDefaultFontSize;
    private static int sMinFontSize;
    private static int sMaxFontSize;

    public TextDecorationItem(int originWidth, int originHeight) {
        super(originWidth, originHeight);
        // Zero marks the sizes as not yet loaded, so the resources are read once and later
        // instances reuse the static values.
        if (sDefaultFontSize == 0) {
            Resources resources = AppContextHolder.getContext()
                    .getResources();

            sDefaultFontSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_default_text_size);
            sMinFontSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_min_text_size);
            sMaxFontSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_max_text_size);
        }

        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(sDefaultFontSize);
        mTextPaint.setAntiAlias(true);
    }

    public TextDecorationItem(TextDecorationItem item) {
        super(item);
        mTextPaint = new TextPaint(item.getTextPaint());
        // The paint is copied before setText, so the copy's relayout measures with the source's
        // text size rather than the default.
        setText(item.getText());
        setTypeFace(item.getTypefaceWrapper());
    }

    @Override
    public void scale(float scaleSize) {
        scale(scaleSize, true);
    }

    private void scale(float scaleSize, boolean checkSize) {
        float fontSize = mTextPaint.getTextSize() * scaleSize;
        // The negated comparisons also reject a NaN size. For example, a 40 px size scaled by 1.5
        // gives 60 px; if that lies outside the bounds, the call only logs and changes neither the
        // base item nor the paint.
        if (checkSize && (!(fontSize <= sMaxFontSize) || !(fontSize >= sMinFontSize))) {
            RecorderLog.logInfo(TAG, "the font size is not rightful which must between sMaxFontSize and sMinFontSize");
        } else {
            super.scale(scaleSize);

            mTextPaint.setTextSize(fontSize);
            relayout();
        }
    }

    @Override
    public void scaleWidth(float scaleSize) {
        // Width scaling changes the font size with no bounds check, so text grows or shrinks
        // uniformly while the width is dragged.
        scale(scaleSize, false);
    }

    @Override
    public void scaleHeight(float scaleSize) {

    }

    public void setTypeFace(CaptionTypefaceWrapper wrapper) {
        mTypefaceWrapper = wrapper;

        // A null wrapper is stored, but the paint keeps its previous typeface and no relayout
        // happens.
        if (mTypefaceWrapper != null) {
            mTextPaint.setTypeface(mTypefaceWrapper.typeface);
            relayout();
        }
    }

    public CaptionTypefaceWrapper getTypefaceWrapper() {
        return mTypefaceWrapper;
    }


    public void setText(String text) {
        mText = text;
        relayout();
    }

    public String getText() {
        return mText;
    }

    public float getTextSize() {
        return mTextPaint.getTextSize();
    }

    public void setTextSize(float fontSize, boolean checkSize) {
        // An out-of-range size under checkSize is dropped silently, leaving size and edge space
        // unchanged.
        if (checkSize && (fontSize > sMaxFontSize || fontSize < sMinFontSize)) {
            return;
        }
        // The edge space scales by the same ratio as the font. For example, 30 to 45 px gives 1.5,
        // so an edge of 10 becomes 15.
        float widthScale = fontSize / mTextPaint.getTextSize();
        mTextPaint.setTextSize(fontSize);
        setEdgeSpace(getEdgeSpace() * widthScale);
        relayout();
    }

    public void setTextColor(int textColor) {
        // No relayout is done because a colour change does not alter the measured size.
        mTextPaint.setColor(textColor);
    }

    public int getTextColor() {
        return mTextPaint.getColor();
    }

    private Paint getTextPaint() {
        return mTextPaint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The base item draws first, so the text is painted on top of it.
        super.onDraw(canvas);
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        if (mStaticLayout != null) {
            mStaticLayout.draw(canvas);
        }
    }

    private void relayout() {
        // With null text, no layout is built, the size stays as it was, and drawText draws
        // nothing.
        if (mText == null) {
            return;
        }
        // The layout width is the text's own desired width, so lines break only at explicit line
        // breaks, not to fit a box.
        int width = (int) Layout.getDesiredWidth(mText, mTextPaint);
        mStaticLayout = new StaticLayout(mText, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        // The edge space is added on both sides. For example, a 100x40 layout with an edge of 8
        // gives a 116x56 item.
        mWidth = mStaticLayout.getWidth() + getEdgeSpace() * 2;
        mHeight = mStaticLayout.getHeight() + getEdgeSpace() * 2;
    }
}
