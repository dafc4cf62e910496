package com.pelvalix.recorder.media.util;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A media sample passed between extractor, codecs, processors and muxer: its bytes, codec buffer
 * info and presentation time. release hands it back to the recycler that owns it.
 */
public class MediaBuffer {

    public ByteBuffer data;
    public MediaCodec.BufferInfo info;
    public long timeUs;
    private final BufferRecycler recycler;

    public MediaBuffer(BufferRecycler recycler, ByteBuffer data, MediaCodec.BufferInfo info) {
        this.recycler = recycler;
        this.data = data;
        this.info = info;
    }

    public MediaBuffer(BufferRecycler recycler, ByteBuffer data, long timeUs) {
        this(recycler, data, new MediaCodec.BufferInfo());
        this.timeUs = timeUs;
    }

    public MediaBuffer(ByteBuffer data, long timeUs) {
        this(null, data, timeUs);
    }

    /** An empty buffer flagged end of stream. */
    public static MediaBuffer createEndOfStream() {
        MediaBuffer eos = new MediaBuffer(null, 0L);
        eos.info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return eos;
    }

    public boolean isEndOfStream() {
        return info != null && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    public void release() {
        release(false);
    }

    public void release(boolean orClear) {
        if (recycler != null) {
            recycler.recycle(this, orClear);
        }
    }
}
