/*
 * Sets a text view's typeface from the fontType XML attribute. The style number defaults to 2 when
 * the attribute is absent and is passed to FontLoader to get the Typeface.
 */
package com.zensavan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zensavan.R;
import com.zensavan.view.font.FontLoader;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttrs(context, attrs);
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        // Views built in code pass null attrs, so no typeface is set here and the inherited one
        // stays.
        if (attrs == null)
            return;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        int count = ta.getIndexCount();
        int mStyle = 2;
        // Only attributes actually present in XML are visited, so mStyle stays 2 unless fontType
        // is set.
        for (int i = 0; i < count; i++) {
            int resId = ta.getIndex(i);
            if (resId == R.styleable.FontTextView_fontType) {
                mStyle = ta.getInteger(resId, 2);
            }
        }
        // Recycled before the font is loaded; only the plain mStyle int is used after this point.
        ta.recycle();
        Typeface mFont = FontLoader.getTypeface(context, mStyle);
        setTypeface(mFont);
    }
}
