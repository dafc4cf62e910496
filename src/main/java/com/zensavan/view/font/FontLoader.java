package com.zensavan.view.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces of the recorder's text by style number: 1 bold, 2 medium (bold too), 3 light,
 * anything else regular. The system families are used; no font files are bundled.
 */
public class FontLoader {
    public static Typeface getTypeface(Context context, int style) {
        switch (style) {
            case 1:
            case 2:
                return Typeface.create("sans-serif-medium", Typeface.BOLD);
            case 3:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            default:
                return Typeface.DEFAULT;
        }
    }

    public static Typeface load(Context context, int style) {
        return getTypeface(context, style);
    }
}
