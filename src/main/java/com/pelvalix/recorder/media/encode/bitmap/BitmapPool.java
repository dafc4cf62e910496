package com.pelvalix.recorder.media.encode.bitmap;

import android.graphics.Bitmap;

/**
 * A layer source that lends prepared bitmaps, taken back after each upload.
 */
public interface BitmapPool {

    boolean isEnabled();

    /** The next bitmap, or null when none is ready. */
    Bitmap obtain();

    void recycle(Bitmap bitmap);
}
