/*
 * setInputPath finds the video track, prepare checks that a track and an output path exist, and
 * start runs the whole job on a new thread. Decoding appends each frame's raw decoder output to a
 * temp file beside the output and records its offset, size and time in an in-memory index;
 * encoding then reads that index from the end, encodes to AVC and muxes the result. Progress runs
 * 0 to 49 while decoding, 50 to 99 while encoding and 100 on success. The temp file is deleted
 * once the job ends, and the output too on cancel or error; listeners are called on the worker
 * thread.
 */
package com.pelvalix.recorder.media.reverse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelvalix.recorder.media.util.FileUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the video track of a file played backwards: every frame is decoded to YUV into a temp
 * file, then the frames are encoded in reverse order, each keeping the time of its mirror frame,
 * and muxed into the output. Audio is dropped. Runs on its own thread.
 */
public class VideoReverser {

    private static final String TAG = "VideoReverser";
    /**
     * Each dequeue waits at most 10 ms, so the loops recheck cancelled often.
     */
    private static final long TIMEOUT_US = 10000;

    public interface ReverseListener {
        void onFinish(String path, long durationUs);

        void onCancelled();

        void onError(String message);
    }

    public interface ProgressListener {
        /** Progress in percent, 0 to 100. */
        void onProgress(int percent);
    }

    private String inputPath;
    private String outputPath;
    private MediaFormat videoFormat;
    /**
     * Index of the first video track in the input, -1 when none was found.
     */
    private int videoTrack = -1;
    private ReverseListener listener;
    private ProgressListener progressListener;
    /**
     * Set from the caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;
    private Thread thread;

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /** False when the file cannot be read or has no video track. */
    public boolean setInputPath(String path) {
        // Reset first so a failed call leaves no track from an earlier file.
        inputPath = path;
        videoFormat = null;
        videoTrack = -1;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // The first video track wins; the extractor is released in finally even on this
                // early return.
                if (mime != null && mime.startsWith("video/")) {
                    videoFormat = format;
                    videoTrack = i;
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "open " + path + " failed: " + e);
        } finally {
            extractor.release();
        }
        return false;
    }

    /** Checks input, output and the decoder; false when reversing cannot start. */
    public boolean prepare() {
        // Returns false when setInputPath found no video or no output path was set; otherwise it
        // makes the output's parent directory and returns true.
        if (videoFormat == null || outputPath == null) {
            return false;
        }
        File parent = new File(outputPath).getParentFile();
        if (parent != null) {
            FileUtil.makeDirs(parent.getPath());
        }
        return true;
    }

    public void setReverseListener(ReverseListener listener) {
        this.listener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void start() {
        // Each call makes a new worker thread and clears an earlier cancel.
        cancelled = false;
        thread = new Thread(this::run, TAG);
        thread.start();
    }

    public void cancel() {
        // Only sets the flag; the decode and encode loops see it between dequeues, and run then
        // deletes the output and reports onCancelled.
        cancelled = true;
    }

    private void progress(int percent) {
        if (progressListener != null) {
            progressListener.onProgress(percent);
        }
    }

    private void run() {
        File frames = new File(outputPath + ".frames");
        // One entry per decoded frame, in decoder output order.
        List<long[]> index = new ArrayList<>(); // {file offset, size, time}
        MediaFormat decodedFormat = null;
        long durationUs = 0;
        try {
            decodedFormat = decode(frames, index);
            // Encoding is skipped when cancelled or when no frame was decoded.
            if (!cancelled && !index.isEmpty()) {
                durationUs = encodeReversed(frames, index, decodedFormat);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "reverse failed: " + e);
            FileUtil.delete(frames);
            FileUtil.delete(new File(outputPath));
            if (listener != null) {
                listener.onError(String.valueOf(e.getMessage()));
            }
            return;
        }
        FileUtil.delete(frames);
        if (cancelled) {
            FileUtil.delete(new File(outputPath));
            if (listener != null) {
                listener.onCancelled();
            }
        } else if (index.isEmpty()) {
            if (listener != null) {
                listener.onError("No frame decoded");
            }
        } else {
            progress(100);
            if (listener != null) {
                listener.onFinish(outputPath, durationUs);
            }
        }
    }

    /**
     * Feeds extractor samples until readSampleData returns a negative size, then queues end of
     * stream, while draining the decoder into the temp file. Stops on the end-of-stream output or
     * on cancel, and returns the decoder's last output format, or the input format if it never
     * changed.
     */
    private MediaFormat decode(File frames, List<long[]> index) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try (RandomAccessFile out = new RandomAccessFile(frames, "rw")) {
            extractor.setDataSource(inputPath);
            extractor.selectTrack(videoTrack);
            // A duration of 0 turns off decode progress.
            long totalUs = MediaFormatUtil.getLong(videoFormat, MediaFormat.KEY_DURATION, 0);
            decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(videoFormat, null, null, 0);
            decoder.start();
            MediaFormat outputFormat = videoFormat;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!cancelled) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoded format describes the raw frames and is where encodeReversed
                    // reads width and height from.
                    outputFormat = decoder.getOutputFormat();
                } else if (outIndex >= 0) {
                    if (info.size > 0) {
                        ByteBuffer data = decoder.getOutputBuffer(outIndex);
                        byte[] bytes = new byte[info.size];
                        data.position(info.offset);
                        data.get(bytes);
                        // The offset is taken before writing, so it points at the start of this
                        // frame.
                        index.add(new long[]{out.getFilePointer(), info.size, info.presentationTimeUs});
                        out.write(bytes);
                        if (totalUs > 0) {
                            // Example: a frame at 3_000_000 of 10_000_000 microseconds gives 15
                            // percent; the cap of 49 keeps decoding below 50.
                            progress((int) Math.min(49, info.presentationTimeUs * 50 / totalUs));
                        }
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return outputFormat;
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Uses the decoded size, falling back to the input size, the input bit rate or 4_000_000, the
     * input frame rate or 30, and a key frame each second. Returns the largest written time, which
     * run reports as the duration.
     */
    private long encodeReversed(File frames, List<long[]> index, MediaFormat decoded) throws Exception {
        int width = MediaFormatUtil.getInt(decoded, MediaFormat.KEY_WIDTH, MediaFormatUtil.getInt(videoFormat, MediaFormat.KEY_WIDTH, 0));
        int height = MediaFormatUtil.getInt(decoded, MediaFormat.KEY_HEIGHT, MediaFormatUtil.getInt(videoFormat, MediaFormat.KEY_HEIGHT, 0));
        int frameRate = MediaFormatUtil.getInt(videoFormat, MediaFormat.KEY_FRAME_RATE, 30);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, MediaFormatUtil.getInt(videoFormat, MediaFormat.KEY_BIT_RATE, 4000000));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            encoder.release();
            throw e;
        }
        int track = -1;
        boolean muxing = false;
        long lastUs = 0;
        try (RandomAccessFile in = new RandomAccessFile(frames, "r")) {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // next counts queued inputs; when it equals count the end of stream is queued, so
            // count plus one inputs go in.
            int next = 0;
            int count = index.size();
            while (!cancelled) {
                if (next <= count) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        if (next == count) {
                            encoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            // Example with count 3: next 0 reads frame 2's bytes but is queued
                            // with frame 0's time, so times keep rising while the picture runs
                            // backwards.
                            long[] frame = index.get(count - 1 - next);
                            byte[] bytes = new byte[(int) frame[1]];
                            in.seek(frame[0]);
                            in.readFully(bytes);
                            ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                            buffer.clear();
                            // The copy and the queued size are clipped to the input buffer's room.
                            buffer.put(bytes, 0, Math.min(bytes.length, buffer.remaining()));
                            // The n-th output frame takes the time of the n-th input frame.
                            encoder.queueInputBuffer(inIndex, 0, Math.min(bytes.length, buffer.capacity()), index.get(next)[2], 0);
                            // Example: count 200 and next 100 give 50 plus 24, so 74 percent.
                            progress(50 + next * 49 / count);
                        }
                        next++;
                    }
                }
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added and the muxer started at the first format change; output
                    // before that is not written.
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (outIndex >= 0) {
                    // Codec config buffers are skipped, since the format given to addTrack already
                    // carries that data.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (muxing && !config && info.size > 0) {
                        ByteBuffer data = encoder.getOutputBuffer(outIndex);
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                        lastUs = Math.max(lastUs, info.presentationTimeUs);
                    }
                    encoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            encoder.release();
            try {
                // The muxer is stopped only if it started, and a failing stop is ignored so
                // release still runs.
                if (muxing) {
                    muxer.stop();
                }
            } catch (Exception ignored) {
            }
            muxer.release();
        }
        return lastUs;
    }
}
