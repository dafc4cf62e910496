/*
 * Draws bitmaps taken from a BitmapGrabber: each frame, the grabber is told the current video time
 * and may ask for the layer to be skipped. needsContent is always true, so every prepare grabs and
 * uploads a fresh bitmap. invalidate also releases the grabber after freeing the texture.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.bitmap.BitmapGrabber;
import com.pelvalix.recorder.media.util.Size;

public class ViewDecorationTarget extends DecorationTarget<BitmapGrabber> {
    @Override
    public boolean isSkipped() {
        // Reads timeUs, so the drawer sets the time before calling this; a true result from
        // updateVideoTime skips the layer.
        return config == null || config.src == null || config.src.updateVideoTime(timeUs);
    }

    @Override
    boolean needsContent() {
        return true;
    }

    @Override
    boolean drawToTexture(int tid, Size screenSize) {
        return GlUtils.loadTexture(tid, config.src.grabBitmap(), true);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (config != null && config.src != null) {
            config.src.release();
        }
    }
}
