package com.pelvalix.recorder.media.encode.bitmap;

import android.graphics.Bitmap;

/**
 * A layer source whose picture changes over time, e.g. a view or an animation, grabbed as a
 * bitmap for each frame it changes.
 */
public interface BitmapGrabber {

    /**
     * Moves the source to the video time.
     *
     * @return true when the picture did not change, so the layer keeps its last texture
     */
    boolean updateVideoTime(long timeUs);

    /** Microseconds between two pictures of the source. */
    long getFrameInterval();

    /** The current picture; the caller recycles it after uploading. */
    Bitmap grabBitmap();

    void release();
}
