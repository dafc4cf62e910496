/*
 * Holds a caption typeface together with its display name. Equality looks only at the typeface.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font;

import android.graphics.Typeface;

public class CaptionTypefaceWrapper {
    public Typeface typeface;
    public String name;

    /**
     * The name is ignored, and two wrappers with null typefaces are equal, so an empty default
     * wrapper matches any other empty wrapper. A non-wrapper argument falls back to identity
     * comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CaptionTypefaceWrapper) {
            CaptionTypefaceWrapper another = (CaptionTypefaceWrapper) o;
            if (another == null) {
                return false;
            }
            if (this.typeface != null) {
                return this.typeface.equals(another.typeface);
            } else {
                return another.typeface == null;
            }
        } else {
            return super.equals(o);
        }
    }
}
