/*
 * Pipeline end point that turns dispatched payloads into Callback calls tagged with the sink's
 * audio flag. dispatch routes by the what code; the base class forwards INPUT and OUTPUT buffers
 * alike, and finish reports the end of the stream as a null error. Subclasses override the on
 * methods, finish, getBufferSize and release.
 */
package com.pelvalix.recorder.media.pipeline;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.util.MediaBuffer;

/**
 * 缓冲处理单元
 */
public class MediaSink {
    private final boolean audio;

    private Callback callback;

    public interface Callback {
        /**
         * 格式就绪
         */
        void onFormat(MediaSink sink, MediaFormat format, boolean audio);

        /**
         * 缓冲区就绪
         */
        void onBuffer(MediaSink sink, MediaBuffer buf, boolean audio);

        /**
         * 错误或结束
         *
         * @param e 空表示结束
         */
        void onError(MediaSink sink, boolean audio, Exception e);
    }

    public MediaSink(boolean isAudio, Callback cb) {
        this.audio = isAudio;
        this.callback = cb;
    }

    public boolean isAudio() {
        return audio;
    }

    public static final int INPUT = 1; // MediaBuffer
    public static final int OUTPUT = 2; // MediaBuffer
    public static final int FORMAT = 4; // MediaFormat

    /**
     * The payload must match the code, for example a MediaFormat with FORMAT; a wrong type throws
     * ClassCastException, and unknown codes are ignored.
     */
    public final void dispatch(Object payload, int what) {
        if (what == INPUT) {
            onInputBuffer((MediaBuffer) payload);
        } else if (what == OUTPUT) {
            onOutputBuffer((MediaBuffer) payload);
        } else if (what == FORMAT) {
            onFormatChanged((MediaFormat) payload);
        }
    }

    // 输入数据的规格
    protected void onFormatChanged(MediaFormat format) {
        notifyFormat(format);
    }

    // 输入数据
    protected void onInputBuffer(MediaBuffer buf) {
        notifyBuffer(buf);
    }

    // 输出数据
    protected void onOutputBuffer(MediaBuffer buf) {
        notifyBuffer(buf);
    }

    protected boolean notifyError(Exception e) {
        if (null != callback) {
            callback.onError(this, isAudio(), e);
            return true;
        }
        return false;
    }

    protected boolean notifyFormat(MediaFormat fmt) {
        if (null != callback) {
            callback.onFormat(this, fmt, isAudio());
            return true;
        }
        return false;
    }

    /**
     * Returns false when no callback is set, which leaves the buffer with the caller to release.
     */
    protected boolean notifyBuffer(MediaBuffer buf) {
        if (null != callback) {
            // 处理并推进
            callback.onBuffer(this, buf, isAudio());
            return true;
        }
        return false;
    }

    /**
     * The null exception is the end signal that callbacks turn into a stop.
     */
    public void finish() {
        notifyError(null);
    }

    public int getBufferSize() {
        return 0;
    }

    public void release() {
    }
}
