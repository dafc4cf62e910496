package com.pelvalix.recorder.media.util;

/**
 * Takes back a MediaBuffer once its consumer is done with it, usually into a pool.
 */
public interface BufferRecycler {
    /**
     * @param buffer  the returned buffer
     * @param orClear true when the buffer was dropped unused (cancel, flush), false after normal use
     */
    void recycle(MediaBuffer buffer, boolean orClear);
}
