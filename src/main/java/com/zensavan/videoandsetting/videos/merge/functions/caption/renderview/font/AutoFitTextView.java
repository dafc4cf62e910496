/*
 * Shrinks the caption text size until the text fits the view. The text is measured against its
 * available width and height, starting from a maximum size and stepping down to a minimum. A refit
 * runs whenever the text or the view size changes. It sizes against the whole box
 * (MODE_FIT_INSIDE, the default) or against height only (MODE_FIT_HEIGHT). The chosen size is
 * applied in pixels, so a refit replaces any size set earlier.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.IntDef;

import com.zensavan.R;
import com.zensavan.view.FontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AutoFitTextView extends FontTextView {
    /**
     * Starting size for each refit: the size the view was created with, raised to at least
     * DEFAULT_MAX_TEXT_SIZE.
     */
    private float maxTextSize;
    private static float DEFAULT_MAX_TEXT_SIZE = 75f;
    /**
     * Floor for the search; a refit never sets a size below this.
     */
    private float minTextSize;
    private static float DEFAULT_MIN_TEXT_SIZE = 5f;
    public static final int MODE_FIT_HEIGHT = Gravity.CENTER_VERTICAL;
    public static final int MODE_FIT_INSIDE = Gravity.CENTER;

    @IntDef({MODE_FIT_HEIGHT, MODE_FIT_INSIDE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FitMode {
    }

    private @FitMode
    int mFitMode;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    /**
     * Scratch paint used only for measuring, so trial sizes never touch the view's own paint until
     * the final size is chosen.
     */
    private TextPaint testPaint;

    private void initialise() {
        mFitMode = MODE_FIT_INSIDE;
        testPaint = new TextPaint();
        maxTextSize = getTextSize();
        if (maxTextSize < DEFAULT_MAX_TEXT_SIZE) {
            maxTextSize = DEFAULT_MAX_TEXT_SIZE;
        }
        minTextSize = DEFAULT_MIN_TEXT_SIZE;
    }

    public void setFitMode(@FitMode int mode) {
        mFitMode = mode;
    }

    /**
     * Resize the text size with specified width and height
     */
    private void refitText(String text, int width, int height) {
        // Before layout the size is zero, so this returns early. That includes the onTextChanged
        // call made while the superclass is still being constructed, before testPaint exists.
        if (width <= 0 || height <= 0)
            return;
        // Copies typeface and style from the real paint so measurements match what will be drawn;
        // the size is overwritten below.
        testPaint.set(getPaint());
        final int paddingX = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_edgeSpace_horizontal);
        // Width is reduced by both paddings and by the horizontal edge space on each side. For
        // example, a 600 px view with 10 px paddings and a 20 px edge space leaves 600 - 20 - 40 =
        // 540 px.
        int availableWidth = width - this.getPaddingLeft() - this.getPaddingRight() - (2 * paddingX);
        int availableHeight = height - this.getPaddingTop() - this.getPaddingBottom();
        int textWidth;
        int textHeight;
        float trySize = maxTextSize;
        testPaint.setTextSize(trySize);
        Rect bounds = new Rect();
        // Steps down 1 px per pass. Starting at 75, text that first fits at 60 is measured 16
        // times, and 60 is applied.
        while (trySize > minTextSize) {
            testPaint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
            Paint.FontMetrics fontMetrics = testPaint.getFontMetrics();
            // Height comes from font metrics, not from the glyph bounds, so it depends only on the
            // size and typeface, not on which characters are shown.
            textHeight = (int) (fontMetrics.bottom - fontMetrics.top);
            if (mFitMode == MODE_FIT_HEIGHT) {
                if (textHeight < availableHeight) {
                    break;
                }
            } else {
                if (textWidth < availableWidth && textHeight < availableHeight)
                    break;
            }

            trySize -= 1f;
            // Once the next size would reach the floor, the floor is used without being measured,
            // so text may still overflow at the minimum size.
            if (trySize <= minTextSize) {
                trySize = minTextSize;
                break;
            }
            testPaint.setTextSize(trySize);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        refitText(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // In height mode, a change of width alone does not refit, because width never affects the
        // result there.
        if (mFitMode == MODE_FIT_HEIGHT) {
            if (h != oldh) {
                refitText(getText().toString(), w, h);
            }
        } else {
            if (w != oldw || h != oldh) {
                refitText(getText().toString(), w, h);
            }
        }
    }
}
