package com.pelvalix.recorder.media.encode.core;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;

import java.nio.ByteBuffer;

/**
 * Base of the MediaCodec encoders. Subclasses create and start the codec in prepare; start then
 * runs a drain thread that hands every encoded buffer to the listener. PCM input arrives through
 * encode, surface input through the codec's input surface.
 */
public abstract class MediaEncoder {

    private static final long TIMEOUT_US = 10000;

    /** Encoder events; isAudio tells which kind of encoder sent them. */
    public interface EncoderListener {
        default void onStarted(MediaEncoder encoder, boolean isAudio) {
        }

        default void onStopped(MediaEncoder encoder, boolean isAudio) {
        }

        /** The format the encoder was configured with. */
        default void onFormatSet(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
        }

        /** The output format with codec config; returns the muxer track index, or -1. */
        default int onFormatChanged(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            return -1;
        }

        default void onBuffer(MediaEncoder encoder, boolean isAudio, MediaBuffer buffer) {
        }

        /**
         * Everything up to the end of input has been encoded and handed out: the encoded part
         * ends on a complete group of frames, so a following copied part may start at its key
         * frame.
         */
        default void onKeyFrameFound(MediaEncoder encoder, boolean isAudio) {
        }

        default void onFinished(MediaEncoder encoder, boolean isAudio) {
        }

        default void onError(MediaEncoder encoder, boolean isAudio, Exception e) {
        }
    }

    protected MediaCodec codec;
    protected MediaFormat format;
    protected volatile boolean endOfStream;
    protected volatile boolean outputStarted;

    private EncoderListener listener;
    private Handler handler;
    private MediaFormat outputFormat;
    private volatile boolean running;
    private volatile boolean paused;
    private final Object drainLock = new Object();
    private boolean drainRequested;
    private Thread drainThread;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    /** The listener is called on the handler's thread when one is given. */
    public void setListener(EncoderListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public EncoderListener getListener() {
        return listener;
    }

    /** Creates and starts the codec; false on failure. */
    public abstract boolean prepare();

    public abstract boolean isAudio();

    public int getSampleRate() {
        return -1;
    }

    public int getChannelCount() {
        return -1;
    }

    public int getWidth() {
        return -1;
    }

    public int getHeight() {
        return -1;
    }

    public int getFrameRate() {
        return -1;
    }

    /** The configured format before start, the output format (with codec config) once known. */
    public MediaFormat getMediaFormat() {
        return outputFormat != null ? outputFormat : format;
    }

    public Surface getInputSurface() {
        return null;
    }

    public boolean isStarted() {
        return running;
    }

    public void start() {
        if (running || codec == null) {
            return;
        }
        running = true;
        paused = false;
        if (format != null) {
            dispatch(l -> l.onFormatSet(this, isAudio(), format));
        }
        onStart();
        drainThread = new Thread(this::drainLoop, isAudio() ? "AudioEncoder" : "VideoEncoder");
        drainThread.start();
        dispatch(l -> l.onStarted(this, isAudio()));
    }

    public void pause() {
        paused = true;
        onPause();
    }

    public void resume() {
        paused = false;
        onResume();
    }

    public boolean isPaused() {
        return paused;
    }

    public void stop() {
        if (!running) {
            return;
        }
        onStop();
        signalEndOfInput();
    }

    public void enableRawOutput() {
        onEnableRawOutput();
    }

    public void disableRawOutput() {
        onDisableRawOutput();
    }

    /**
     * Queues one PCM buffer (or an end-of-stream marker) into the codec and releases the buffer.
     */
    public void encode(MediaBuffer buffer) {
        if (codec == null || endOfStream) {
            buffer.release();
            return;
        }
        try {
            boolean eos = buffer.info != null && (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            ByteBuffer data = buffer.data;
            long pts = buffer.timeUs > 0 ? buffer.timeUs : (buffer.info != null ? buffer.info.presentationTimeUs : 0);
            do {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    if (!running && drainThread != null) {
                        break;
                    }
                    requestDrain();
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                int size = 0;
                if (data != null && input != null && data.remaining() > 0) {
                    size = Math.min(input.remaining(), data.remaining());
                    ByteBuffer slice = data.duplicate();
                    slice.limit(slice.position() + size);
                    input.put(slice);
                    data.position(data.position() + size);
                }
                boolean last = data == null || data.remaining() == 0;
                codec.queueInputBuffer(index, 0, size, pts, last && eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                pts += pcmDurationUs(size);
                if (last) {
                    break;
                }
            } while (true);
            if (eos) {
                endOfStream = true;
            }
        } catch (Exception e) {
            onError(e);
        } finally {
            buffer.release();
        }
        requestDrain();
    }

    private long pcmDurationUs(int bytes) {
        int channels = getChannelCount();
        int rate = getSampleRate();
        if (channels <= 0 || rate <= 0) {
            return 0;
        }
        int encoding = format != null && format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        return bytes * 1000000L / ((long) bytesPerSample * channels * rate);
    }

    /** Tells the codec no more input comes; the drain thread ends after the last output. */
    public boolean signalEndOfInput() {
        if (!endOfStream) {
            encode(MediaBuffer.createEndOfStream());
        }
        return true;
    }

    /**
     * Wakes the drain thread; an encoder driven without start (by its caller's drain calls) is
     * drained right here.
     */
    public void requestDrain() {
        if (drainThread == null) {
            drain();
            return;
        }
        synchronized (drainLock) {
            drainRequested = true;
            drainLock.notifyAll();
        }
    }

    private void drainLoop() {
        while (running) {
            synchronized (drainLock) {
                if (!drainRequested) {
                    try {
                        drainLock.wait(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                drainRequested = false;
            }
            if (!drain()) {
                break;
            }
        }
    }

    /**
     * Hands out all output the codec has ready; after the end of input it waits (up to about two
     * seconds) for the codec's last buffer. False once the end of stream came out or the codec
     * failed.
     */
    public boolean drain() {
        MediaCodec c = codec;
        if (c == null) {
            return false;
        }
        int idleTries = 0;
        try {
            while (true) {
                int index = c.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (endOfStream && ++idleTries < 200) {
                        continue;
                    }
                    return true;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = c.getOutputFormat();
                    onFormatChanged(outputFormat);
                    final MediaFormat f = outputFormat;
                    dispatch(l -> l.onFormatChanged(this, isAudio(), f));
                } else if (index >= 0) {
                    ByteBuffer output = c.getOutputBuffer(index);
                    boolean configOnly = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    boolean last = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // The last buffer goes out even when empty, so consumers see the end of stream.
                    if (!configOnly && (bufferInfo.size > 0 || last) && output != null) {
                        output.position(bufferInfo.offset);
                        output.limit(bufferInfo.offset + bufferInfo.size);
                        outputStarted = true;
                        onOutputBuffer(index, output, bufferInfo);
                    }
                    c.releaseOutputBuffer(index, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        running = false;
                        dispatch(l -> l.onKeyFrameFound(this, isAudio()));
                        dispatch(l -> l.onFinished(this, isAudio()));
                        dispatch(l -> l.onStopped(this, isAudio()));
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            onError(e);
            return false;
        }
    }

    /** Called for each encoded buffer; hands a copy of it to the listener. */
    protected void onOutputBuffer(int index, ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {
        ByteBuffer copy = ByteBuffer.allocate(byteBuffer.remaining());
        copy.put(byteBuffer);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, copy.remaining(), info.presentationTimeUs, info.flags);
        final MediaBuffer buffer = new MediaBuffer(null, copy, copyInfo);
        buffer.timeUs = info.presentationTimeUs;
        dispatch(l -> l.onBuffer(this, isAudio(), buffer));
    }

    protected void onError(Exception e) {
        Logger.error(getClass().getSimpleName(), "encoder error: " + e);
        running = false;
        dispatch(l -> l.onError(this, isAudio(), e));
    }

    private interface Call {
        void run(EncoderListener l);
    }

    private void dispatch(Call call) {
        final EncoderListener l = listener;
        if (l == null) {
            return;
        }
        if (handler != null && handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(() -> call.run(l));
        } else {
            call.run(l);
        }
    }

    public void release() {
        running = false;
        // Only wakes a drain thread; draining here would wait for output that already ended.
        if (drainThread != null) {
            requestDrain();
        }
        Thread t = drainThread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        drainThread = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
    }

    protected void log(String msg) {
        Logger.debug(getClass().getSimpleName(), msg);
    }

    protected void onFormatChanged(MediaFormat format) {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onEnableRawOutput() {
    }

    protected void onDisableRawOutput() {
    }
}
