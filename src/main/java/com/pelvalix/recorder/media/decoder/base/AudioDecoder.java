/*
 * Runs a single-track decoder. prepare opens a MediaExtractor on the path or descriptor, selects
 * the first track whose MIME starts with video/ or audio/ according to isVideo, creates and
 * configures a MediaCodec, and fills the buffer pool. start launches decodeLoop on a new thread.
 * Each pass of that loop applies any pending seek under lock, feeds one extractor sample into the
 * codec and drains one output buffer into a pooled MediaBuffer for the listener. Control calls
 * such as seekTo, pause, resume and flush only set fields under lock and wake the loop, which acts
 * on them on its next pass. Consumers return buffers through recycler.
 */
package com.pelvalix.recorder.media.decoder.base;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvalix.recorder.media.util.BufferRecycler;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Decodes one track of a media file with MediaExtractor and MediaCodec on its own thread, over an
 * optional time range, with seek, pause, looping and, for video, output to a Surface. Decoded
 * buffers go to the listener from a small pool: the decoder waits while all of them are out, so
 * consumers must release each buffer.
 */
public abstract class AudioDecoder {

    private static final String TAG = "AudioDecoder";
    /**
     * Upper bound in microseconds for each dequeueInputBuffer and dequeueOutputBuffer call, so a
     * loop pass does not block long on the codec.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Number of buffers prepare allocates; drainOutput blocks once every one of them is held by
     * consumers.
     */
    private static final int POOL_SIZE = 4;

    /** Decoder events; all run on the decoding thread. */
    public interface DecoderListener {
        /**
         * Called at the end of start, on the thread that called start, not on the decoding thread.
         */
        default void onReady(AudioDecoder decoder, boolean isVideo) {
        }

        default void onError(AudioDecoder decoder, boolean isVideo, Exception e) {
        }

        /**
         * Called from prepare on the caller's thread, after the codec is configured and the pool
         * filled.
         */
        default void onInputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {
        }

        default void onOutputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {
        }

        /**
         * The receiver holds the buffer until it calls release, which returns it to the pool; an
         * end-of-stream buffer can have no data.
         */
        default void onBuffer(AudioDecoder decoder, boolean isVideo, MediaBuffer buffer) {
        }

        /** A sync sample was read after a seek. */
        default void onKeyFrame(AudioDecoder decoder, boolean isVideo) {
        }

        /**
         * Called on the decoding thread by each applied seek, after codec.flush.
         */
        default void onFlushed(AudioDecoder decoder, boolean isVideo) {
        }

        /**
         * Called from stop on the caller's thread, and only when the decoder was running.
         */
        default void onStopped(AudioDecoder decoder, boolean isVideo) {
        }

        /**
         * Called after the end-of-stream buffer is delivered when not looping; the decoder stays
         * paused.
         */
        default void onEnded(AudioDecoder decoder, boolean isVideo) {
        }
    }

    /**
     * Called on each applied seek, right after onFlushed.
     */
    public interface DecoderSeekListener {
        void onSeek(AudioDecoder decoder, boolean isVideo);
    }

    private final boolean isVideo;
    private String path;
    private FileDescriptor fd;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat inputFormat;
    private Surface surface;
    private DecoderListener listener;
    private DecoderSeekListener seekListener;

    private long startUs = 0;
    /**
     * -1 means no end; otherwise feedInput ends input at the first sample later than this.
     */
    private long endUs = -1;
    private boolean looping;
    /**
     * On by default, so output is paced to its timestamps unless turned off.
     */
    private boolean realTime = true;

    /**
     * Guards pendingSeekUs, seekExact and extractor access across threads, and carries the
     * wake-ups for pause and seek.
     */
    private final Object lock = new Object();
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean eos;
    private volatile boolean inputDone;
    /**
     * -1 means no seek is pending; the loop applies a pending seek at the top of its next pass.
     */
    private long pendingSeekUs = -1;
    private boolean seekExact;
    /**
     * After an exact seek, output earlier than this is decoded but dropped; -1 keeps all output.
     */
    private long skipUntilUs = -1;
    /**
     * Pairs a presentation time with a System.nanoTime reading; -1 makes the next paced buffer
     * restart the clock.
     */
    private long clockBaseUs = -1;
    private long clockBaseNs;

    /**
     * Free buffers, guarded by the pool's own monitor, which also wakes obtainBuffer when a buffer
     * is returned.
     */
    private final ArrayDeque<MediaBuffer> pool = new ArrayDeque<>();
    private final BufferRecycler recycler = new BufferRecycler() {
        @Override
        public void recycle(MediaBuffer buffer, boolean orClear) {
            // Clears the buffer before pooling it, so the next copy starts at position 0 with full
            // capacity.
            synchronized (pool) {
                buffer.data.clear();
                pool.add(buffer);
                pool.notifyAll();
            }
        }
    };

    protected AudioDecoder(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public boolean isVideo() {
        return isVideo;
    }

    /**
     * Keeps the path even when the file is missing and drops any descriptor; the result only
     * reports whether the file exists.
     */
    public boolean setDataSource(String path) {
        this.path = path;
        this.fd = null;
        return path != null && new java.io.File(path).exists();
    }

    /**
     * Replaces any path; the result only reports whether the descriptor is valid.
     */
    public boolean setDataSource(FileDescriptor fd) {
        this.fd = fd;
        this.path = null;
        return fd != null && fd.valid();
    }

    public void setSource(String path) {
        setDataSource(path);
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    public void setSeekListener(DecoderSeekListener listener) {
        this.seekListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** With real time on, buffers are handed out at the pace of their timestamps. */
    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Range in microseconds; an end below 0 means to the end of the track. */
    public void setRange(long startUs, long endUs) {
        // A negative start is clamped to 0; the end is kept as given, so any negative end means no
        // end.
        this.startUs = Math.max(0, startUs);
        this.endUs = endUs;
    }

    public void configure(long startUs, long endUs, boolean looping) {
        setRange(startUs, endUs);
        this.looping = looping;
    }

    /**
     * Changes the range; with seek set, decoding moves to the new start.
     */
    public void updateRange(long startUs, long endUs, boolean seek, boolean exact) {
        // The seek uses the clamped start, not the raw argument.
        setRange(startUs, endUs);
        if (seek) {
            seekTo(this.startUs, -1, exact, true);
        }
    }

    public MediaFormat getMediaFormat() {
        // Opens the extractor lazily; the result is null when the source cannot be opened or has
        // no matching track.
        if (inputFormat == null && extractor == null) {
            openExtractor();
        }
        return inputFormat;
    }

    /**
     * Replaces any earlier extractor and records the format of the first matching track; returns
     * false when there is no source or no such track, or when setDataSource throws.
     */
    private boolean openExtractor() {
        try {
            if (extractor != null) {
                extractor.release();
            }
            extractor = new MediaExtractor();
            if (path != null) {
                extractor.setDataSource(path);
            } else if (fd != null) {
                extractor.setDataSource(fd);
            } else {
                return false;
            }
            String prefix = isVideo ? "video/" : "audio/";
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(prefix)) {
                    extractor.selectTrack(i);
                    inputFormat = format;
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "open " + path + " failed: " + e);
        }
        return false;
    }

    /** Opens the track and creates the codec. False when the file has no such track or no codec. */
    public boolean prepare() {
        // An earlier getMediaFormat or prepare leaves inputFormat set, and the opened extractor is
        // reused.
        if (inputFormat == null && !openExtractor()) {
            return false;
        }
        try {
            codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // Only a video decoder renders to the surface; audio output stays in codec buffers so
            // it can be copied.
            codec.configure(inputFormat, isVideo ? surface : null, null, 0);
        } catch (Exception e) {
            Logger.warn(TAG, "create decoder failed: " + e);
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return false;
        }
        synchronized (pool) {
            pool.clear();
            // Each buffer holds four times the track's maximum input size and at least 64 KiB. For
            // example, a maximum of 8192 bytes gives 32768, which is raised to 65536, while 30000
            // gives 120000.
            int size = inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            size = Math.max(size * 4, 64 * 1024);
            for (int i = 0; i < POOL_SIZE; i++) {
                pool.add(new MediaBuffer(recycler, ByteBuffer.allocateDirect(size), 0L));
            }
        }
        if (listener != null) {
            listener.onInputFormat(this, isVideo, inputFormat);
        }
        return true;
    }

    /** Configures the codec again, for a new surface. */
    public boolean reconfigure() {
        // The decoder thread has to stop before the codec it uses is released.
        stopThread();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        // prepare reuses the extractor and format; because the thread has stopped, start must be
        // called again.
        return prepare();
    }

    /** Starts decoding on the decoder thread, preparing first if needed; false when that fails. */
    public boolean start() {
        if (codec == null && !prepare()) {
            return false;
        }
        // A repeated start leaves the running thread as it is.
        if (running) {
            return true;
        }
        codec.start();
        running = true;
        paused = false;
        eos = false;
        inputDone = false;
        synchronized (lock) {
            // The first pass seeks to the range start unless a seek was already requested.
            if (pendingSeekUs < 0) {
                pendingSeekUs = startUs;
            }
        }
        thread = new Thread(this::decodeLoop, isVideo ? "VideoDecoder" : "AudioDecoder");
        thread.start();
        if (listener != null) {
            listener.onReady(this, isVideo);
        }
        return true;
    }

    public boolean isStarted() {
        return running;
    }

    public boolean isEos() {
        return eos;
    }

    public void pause() {
        // Takes effect on the loop's next pass; a seek requested while paused is still applied.
        paused = true;
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            // Resets the pacing clock, so buffers after the pause are timed from the first one and
            // not rushed out to catch up.
            clockBaseUs = -1;
            lock.notifyAll();
        }
    }

    /** Decodes the range again from its start. */
    public void restart() {
        // Requests a non-exact seek to startUs; start then keeps that pending seek instead of
        // setting its own.
        seekTo(startUs, -1, false, true);
        if (!running) {
            start();
        } else {
            resume();
        }
    }

    /** Drops what the codec holds; decoding continues from the current read position. */
    public void flush() {
        synchronized (lock) {
            // Keeps any pending seek. Otherwise it seeks to the extractor's next sample, which
            // makes the loop flush the codec. At end of input getSampleTime returns -1, so the
            // target becomes startUs.
            if (pendingSeekUs < 0 && extractor != null) {
                pendingSeekUs = Math.max(startUs, extractor.getSampleTime());
            }
            lock.notifyAll();
        }
    }

    public void seekTo(long timeUs, long endUs) {
        seekTo(timeUs, endUs, false, true);
    }

    public void seekTo(long timeUs, long endUs, boolean exact) {
        seekTo(timeUs, endUs, exact, true);
    }

    /**
     * Moves decoding to the sync sample before timeUs; with exact set, frames before timeUs are
     * decoded but not handed out. An endUs of 0 or more also moves the end of the range.
     */
    public void seekTo(long timeUs, long endUs, boolean exact, boolean notify) {
        synchronized (lock) {
            // A negative endUs keeps the current end.
            if (endUs >= 0) {
                this.endUs = endUs;
            }
            // Negative times clamp to 0; a newer seek made before the loop runs replaces an older
            // one.
            pendingSeekUs = Math.max(0, timeUs);
            seekExact = exact;
            // Clears eos at once, so isEos reads false before the seek is applied.
            eos = false;
            lock.notifyAll();
        }
    }

    public void stop() {
        // Read before stopThread clears running; the codec release and onStopped happen only for a
        // decoder that was running.
        boolean wasRunning = running;
        stopThread();
        if (codec != null && wasRunning) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
        if (wasRunning && listener != null) {
            listener.onStopped(this, isVideo);
        }
    }

    /**
     * Clears running and wakes both waits so the loop exits, then waits up to one second for the
     * thread; on the decoder thread itself the join is skipped, since a thread joining itself
     * would never return.
     */
    private void stopThread() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        synchronized (pool) {
            pool.notifyAll();
        }
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    /**
     * Unlike stop, releases the codec and extractor whether or not the decoder ran, and sends no
     * onStopped; a later start prepares from the source again.
     */
    public void release() {
        stopThread();
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        inputFormat = null;
    }

    /**
     * Each pass waits while paused with no seek pending, applies any pending seek, feeds at most
     * one input sample and drains at most one output buffer. An exception ends the loop and is
     * reported through onError.
     */
    private void decodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                synchronized (lock) {
                    // Waits in 100 ms slices, so a cleared running flag is noticed even without a
                    // notify.
                    while (running && paused && pendingSeekUs < 0) {
                        lock.wait(100);
                    }
                    if (!running) {
                        break;
                    }
                    if (pendingSeekUs >= 0) {
                        doSeek(pendingSeekUs);
                        // A seekTo issued during doSeek blocks on lock until after this clear, so
                        // its request is not lost.
                        pendingSeekUs = -1;
                    }
                }
                // Reached after a seek applied while paused; the seek has run, but decoding stays
                // stopped.
                if (paused) {
                    continue;
                }
                // Once end of stream is queued, only output is drained until a seek resets
                // inputDone.
                if (!inputDone) {
                    feedInput();
                }
                drainOutput(info);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "decode failed: " + e);
            running = false;
            if (listener != null) {
                listener.onError(this, isVideo, e);
            }
        }
    }

    private void doSeek(long timeUs) {
        // Decoding has to begin at a key frame, so the extractor moves to the sync sample at or
        // before timeUs.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Drops input and output still held by the codec, so no frame from before the seek comes
        // out.
        codec.flush();
        inputDone = false;
        eos = false;
        // With exact off, frames from the sync sample up to timeUs are handed out too.
        skipUntilUs = seekExact ? timeUs : -1;
        clockBaseUs = -1;
        if (listener != null) {
            listener.onFlushed(this, isVideo);
        }
        if (seekListener != null) {
            seekListener.onSeek(this, isVideo);
        }
        // Reports a key frame only when the sample now under the extractor is flagged sync.
        if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 && listener != null) {
            listener.onKeyFrame(this, isVideo);
        }
    }

    private void feedInput() {
        // Returns after TIMEOUT_US when the codec has no free input buffer; the next pass tries
        // again.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        // Holds lock because flush reads the extractor's sample time from another thread.
        synchronized (lock) {
            ByteBuffer input = codec.getInputBuffer(index);
            long time = extractor.getSampleTime();
            int size = input != null ? extractor.readSampleData(input, 0) : -1;
            // End of stream is queued when samples run out or the next one is past endUs. For
            // example, with endUs at 5000000 a sample at 5033000 ends input, while one at exactly
            // 5000000 is still fed.
            if (size < 0 || time < 0 || (endUs >= 0 && time > endUs)) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
            } else {
                codec.queueInputBuffer(index, 0, size, time, 0);
                // Advances only after queuing, so the extractor's position tracks what has been
                // fed.
                extractor.advance();
            }
        }
    }

    private void drainOutput(MediaCodec.BufferInfo info) throws InterruptedException {
        int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        // A format change carries no buffer, so the method returns after reporting it.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (listener != null) {
                listener.onOutputFormat(this, isVideo, codec.getOutputFormat());
            }
            return;
        }
        if (index < 0) {
            return;
        }
        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // End-of-stream buffers are never skipped, so the end still reaches the listener after an
        // exact seek.
        boolean skip = !end && skipUntilUs >= 0 && info.presentationTimeUs < skipUntilUs;
        // Pacing happens before a pool buffer is taken, and only for buffers that will be handed
        // out.
        if (!end && !skip && realTime) {
            waitForPresentation(info.presentationTimeUs);
        }
        if (skip) {
            codec.releaseOutputBuffer(index, false);
            return;
        }
        // Can block until a consumer releases a buffer; it returns null only when the decoder
        // stops while waiting.
        MediaBuffer buffer = obtainBuffer(info.size);
        if (buffer == null) {
            codec.releaseOutputBuffer(index, false);
            return;
        }
        // Audio, and video without a surface, is copied from the codec's buffer between
        // info.offset and offset plus size.
        if (!isVideo || surface == null) {
            ByteBuffer output = codec.getOutputBuffer(index);
            if (output != null && info.size > 0) {
                output.position(info.offset);
                output.limit(info.offset + info.size);
                buffer.data.put(output);
            }
            // flip makes the copied bytes readable from index 0.
            buffer.data.flip();
            codec.releaseOutputBuffer(index, false);
        } else {
            buffer.data.limit(0);
            // The frame goes to the surface on release when it has data; the pooled buffer then
            // carries only timing and flags.
            codec.releaseOutputBuffer(index, info.size > 0);
        }
        // The offset is 0 because the copy dropped the codec's offset.
        buffer.info.set(0, buffer.data.remaining(), info.presentationTimeUs, info.flags);
        buffer.timeUs = info.presentationTimeUs;
        if (end) {
            eos = true;
            // Pausing parks the loop after end of stream; a seek applied while paused does not
            // resume it, only resume or looping does.
            paused = true;
        }
        // Empty buffers that are not the end, and every buffer when there is no listener, go
        // straight back to the pool.
        if (listener != null && (info.size > 0 || end)) {
            listener.onBuffer(this, isVideo, buffer);
        } else {
            buffer.release();
        }
        if (end) {
            if (looping) {
                // Queues a seek to the range start and unpauses, so the next pass decodes the
                // range again.
                seekTo(startUs, -1, false, true);
                paused = false;
            } else if (listener != null) {
                listener.onEnded(this, isVideo);
            }
        }
    }

    /**
     * Waits in 100 ms slices while the pool is empty, so a stop is noticed; returns null if the
     * decoder stops.
     */
    private MediaBuffer obtainBuffer(int size) throws InterruptedException {
        synchronized (pool) {
            while (running && pool.isEmpty()) {
                pool.wait(100);
            }
            MediaBuffer buffer = pool.poll();
            // A pooled buffer too small for the output is replaced with a new one of exactly the
            // needed size, which later joins the pool through recycler. For example, a 65536-byte
            // buffer and 100000 bytes of output give a new 100000-byte buffer.
            if (buffer != null && buffer.data.capacity() < size) {
                buffer = new MediaBuffer(recycler, ByteBuffer.allocateDirect(size), 0L);
            }
            return buffer;
        }
    }

    private void waitForPresentation(long ptsUs) throws InterruptedException {
        // The first paced buffer after start, a seek or resume goes out at once and sets the
        // clock.
        if (clockBaseUs < 0) {
            clockBaseUs = ptsUs;
            clockBaseNs = System.nanoTime();
            return;
        }
        // Due time is the base plus the timestamp distance; for example, with a base of 1000000
        // µs, a pts of 1040000 µs is due 40 ms after clockBaseNs.
        long dueNs = clockBaseNs + (ptsUs - clockBaseUs) * 1000;
        long waitMs = (dueNs - System.nanoTime()) / 1000000;
        if (waitMs > 0) {
            // Sleeps at most one second per buffer, so a large timestamp jump cannot hold the loop
            // longer than that.
            Thread.sleep(Math.min(waitMs, 1000));
        }
    }
}
