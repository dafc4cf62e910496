/*
 * Wraps an Android MediaMuxer that writes MP4, keeps one audio and one video track index, and
 * reports progress and completion to a Listener. addTrack creates the muxer on first use, so
 * setOutputPath must come first. start opens the file after the tracks are added, and begin only
 * reports onStarted. writeSample works under the object lock and may come from several threads.
 * finish runs once, triggered either by the last end of stream or by stop; it stops and releases
 * the muxer, then calls onFinished outside the lock. release closes the muxer without any
 * callback.
 */
package com.pelvalix.recorder.media.mux;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;

import java.io.IOException;

/**
 * MP4 muxer of one audio and one video track. Tracks are added, then start and begin open the
 * file; writeSample takes encoded buffers until every track has sent its end of stream, which
 * finishes the file and reports onFinished.
 */
public class VideoParamsReader {

    private static final String TAG = "mux";

    public interface Listener {
        void onStarted();

        void onPaused();

        void onResumed();

        /** The file is complete (e == null) or failed. */
        void onFinished(String path, long durationUs, Exception e);

        void onCancelled();

        /** Time written so far; fromMuxer is true for video samples. */
        void onProgress(long currentUs, boolean fromMuxer);

        void onProgressDone();
    }

    private final Listener listener;
    private String outputPath;
    private MediaMuxer muxer;
    private int audioTrack = -1;
    private int videoTrack = -1;
    private boolean audioEnded;
    private boolean videoEnded;
    private boolean started;
    private boolean stopped;
    /**
     * Earliest written presentation time, -1 until a sample is written; together with lastUs it
     * gives the duration.
     */
    private long firstUs = -1;
    private long lastUs = 0;
    private int orientation;

    public VideoParamsReader(Listener listener) {
        this.listener = listener;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOrientationHint(int degrees) {
        orientation = degrees;
    }

    public synchronized void addTrack(TrackFormat track) throws IOException {
        if (muxer == null) {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        // A second track of the same kind replaces the stored index. MediaMuxer accepts tracks
        // only before start.
        int index = muxer.addTrack(track.format);
        if (track.isVideo) {
            videoTrack = index;
        } else {
            audioTrack = index;
        }
    }

    public synchronized boolean hasTrack(boolean video) {
        return video ? videoTrack >= 0 : audioTrack >= 0;
    }

    public synchronized void start() {
        if (muxer == null || started) {
            return;
        }
        // The hint takes effect only if it is set before muxer.start; 0 leaves it unset.
        if (orientation != 0) {
            muxer.setOrientationHint(orientation);
        }
        muxer.start();
        started = true;
    }

    /** Reports the start once the file is open. */
    public void begin() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Writes one encoded buffer to its track and releases it. A buffer flagged end of stream ends
     * the track.
     */
    public void writeSample(boolean isVideo, MediaBuffer buffer) {
        boolean finish = false;
        long timeUs = 0;
        synchronized (this) {
            int track = isVideo ? videoTrack : audioTrack;
            // Samples that arrive before start, after stop, or for a track never added are
            // dropped, but still released.
            if (!started || stopped || track < 0) {
                buffer.release();
                return;
            }
            MediaCodec.BufferInfo info = buffer.info;
            if (info.size > 0 && buffer.data != null) {
                // Narrows the buffer to the encoder's valid range before writing it.
                buffer.data.position(info.offset);
                buffer.data.limit(info.offset + info.size);
                muxer.writeSampleData(track, buffer.data, info);
                if (firstUs < 0) {
                    firstUs = info.presentationTimeUs;
                }
                // lastUs keeps the maximum across both tracks, so out-of-order timestamps never
                // shrink the duration.
                lastUs = Math.max(lastUs, info.presentationTimeUs);
                timeUs = info.presentationTimeUs;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (isVideo) {
                    videoEnded = true;
                } else {
                    audioEnded = true;
                }
                // Finishes only when every added track has ended; a track that was never added
                // counts as ended.
                finish = (videoTrack < 0 || videoEnded) && (audioTrack < 0 || audioEnded);
            }
        }
        buffer.release();
        // A buffer with no data, such as a bare end-of-stream flag, leaves timeUs at 0 and reports
        // no progress.
        if (listener != null && timeUs > 0) {
            listener.onProgress(timeUs, isVideo);
        }
        if (finish) {
            finish(null);
        }
    }

    public long getDurationUs() {
        // For example, a first sample at 1,000,000 and a latest at 4,500,000 give 3,500,000; the
        // result is 0 before any sample is written.
        return firstUs < 0 ? 0 : lastUs - firstUs;
    }

    /** Ends the file now, as if all tracks had ended. */
    public void stop() {
        finish(null);
    }

    private void finish(Exception error) {
        Exception e = error;
        synchronized (this) {
            // The stopped flag makes finish run at most once; any later end of stream, stop or
            // release does nothing.
            if (stopped) {
                return;
            }
            stopped = true;
            if (muxer != null) {
                try {
                    if (started) {
                        muxer.stop();
                    }
                } catch (Exception ex) {
                    Logger.warn(TAG, "stop muxer failed: " + ex);
                    // A failing muxer.stop becomes the error passed to onFinished, and the muxer
                    // is released either way.
                    if (e == null) {
                        e = ex;
                    }
                }
                muxer.release();
                muxer = null;
            }
        }
        // The listener is called after the lock is left; getDurationUs reads the timestamps
        // without the lock.
        if (listener != null) {
            if (e == null) {
                // onProgressDone is sent only on success, and before onFinished.
                listener.onProgressDone();
            }
            listener.onFinished(outputPath, getDurationUs(), e);
        }
    }

    /** Closes the muxer without reporting, e.g. after a cancel. */
    public synchronized void release() {
        // Shares the stopped flag with finish. After release no onFinished follows, and after
        // finish this method does nothing.
        if (!stopped) {
            stopped = true;
            if (muxer != null) {
                try {
                    if (started) {
                        muxer.stop();
                    }
                } catch (Exception ignored) {
                }
                muxer.release();
                muxer = null;
            }
        }
    }
}
