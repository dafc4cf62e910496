/*
 * Setters must run before prepare, which builds a new muxer and counts the encoders that must
 * report an output format, and prepare must succeed before start launches those same encoders.
 * Both encoders share one callback object that runs on their threads: it adds tracks, starts the
 * muxer when the count reaches zero, and rewrites each buffer's time before writing it. The paused
 * flag, pause totals and stop and error flags are shared between the caller's thread and those
 * callbacks, with this object's lock around pause, resume, stop, format handling and error
 * reporting. Stopping either releases everything at once or ends encoder input so the muxer's
 * finish callback releases the encoders and reports to the Listener.
 */
package com.pelvalix.recorder.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.encode.audio.AudioEncoder;
import com.pelvalix.recorder.media.encode.core.MediaEncoder;
import com.pelvalix.recorder.media.encode.video.VideoEncoder2;
import com.pelvalix.recorder.media.mux.TrackFormat;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;

/**
 * Stream recorder: runs a video encoder and an optional audio encoder and writes their output
 * to an MP4 file. The file starts once every encoder reported its output format. Paused time is
 * cut out of the video timestamps (audio ones, built from the byte count, have no pause gap), and
 * the time offset is added to them.
 */
public class VideoParamsReader {

    private static final String TAG = "Recorder";

    /**
     * Owner callbacks; onProgress gets milliseconds counted from the first written video frame
     * while recording, then once more with noMoreData true and the muxer's duration at the end.
     */
    public interface Listener {
        void onStart();

        void onError(String path, long duration, Exception e);

        void onStop();

        void onPause();

        void onResume();

        void onProgress(long ms, boolean noMoreData);

        void onFinish();
    }

    private final Listener listener;
    private String outputPath;
    private VideoEncoder2 videoEncoder;
    private AudioEncoder audioEncoder;
    private boolean audioOnly;
    private boolean videoEnabled = true;
    private boolean dropFrames;
    private boolean recordAudio = true;
    private long timeOffsetUs;

    private com.pelvalix.recorder.media.mux.VideoParamsReader muxer;
    /**
     * Encoders whose output format has not reached the muxer yet; set in prepare and counted down
     * in onFormatChanged, where zero starts the muxer.
     */
    private int pendingFormats;
    private volatile boolean paused;
    /**
     * Microseconds from System.nanoTime when the current pause began, -1 while not paused.
     */
    private long pauseStartUs = -1;
    /**
     * Sum of all finished pauses in microseconds, subtracted from video timestamps only.
     */
    private long pausedTotalUs;
    /**
     * First and last written video times after adjustment, -1 before any frame; they give the
     * duration and the drop check.
     */
    private long firstVideoUs = -1;
    private long lastVideoUs = -1;
    private long lastAudioUs = -1;
    /**
     * Lets stop run its body once; stopImmediately also sets it so a later stop returns at once.
     */
    private boolean stopping;
    /**
     * Keeps the owner from getting more than one error report.
     */
    private boolean failed;

    public VideoParamsReader(Listener listener) {
        this.listener = listener;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    /** With drop frames set, video frames older than the last written one are dropped. */
    public void setDropFrames(boolean dropFrames) {
        this.dropFrames = dropFrames;
    }

    public void setVideoEncoder(VideoEncoder2 encoder) {
        videoEncoder = encoder;
    }

    public void setAudioEncoder(AudioEncoder encoder) {
        audioEncoder = encoder;
    }

    /** Microseconds added to every timestamp. */
    public void setTimeOffset(long timeOffset) {
        timeOffsetUs = timeOffset;
    }

    /** Turns microphone capture on or off while recording; off pauses the audio encoder. */
    public void setRecordAudio(boolean record) {
        recordAudio = record;
        if (audioEncoder != null && audioEncoder.isStarted()) {
            // While paused, turning audio on does not resume the encoder; resume checks
            // recordAudio and does it then.
            if (record && !paused) {
                audioEncoder.resume();
            } else if (!record) {
                audioEncoder.pause();
            }
        }
    }

    /**
     * Returns false when a needed encoder fails, or when no encoder is in use, such as audio-only
     * with no audio encoder.
     */
    public boolean prepare() {
        muxer = new com.pelvalix.recorder.media.mux.VideoParamsReader(muxerListener);
        muxer.setOutputPath(outputPath);
        pendingFormats = 0;
        if (!audioOnly && videoEnabled) {
            if (videoEncoder == null || !videoEncoder.prepare()) {
                Logger.error(TAG, "prepare video encoder failed");
                return false;
            }
            // The listener is attached only after a successful prepare, and each attached encoder
            // adds one pending format.
            videoEncoder.setListener(encoderListener);
            pendingFormats++;
        }
        if (audioEncoder != null) {
            if (!audioEncoder.prepare()) {
                Logger.error(TAG, "prepare audio encoder failed");
                // The video encoder may already be prepared above, so it is released before
                // failing.
                if (videoEncoder != null) {
                    videoEncoder.release();
                }
                return false;
            }
            audioEncoder.setListener(encoderListener);
            pendingFormats++;
        }
        // With zero encoders nothing would ever report a format and the muxer could never start.
        return pendingFormats > 0;
    }

    public void start() {
        // Same conditions as prepare, so only prepared encoders are started.
        if (videoEncoder != null && !audioOnly && videoEnabled) {
            videoEncoder.start();
        }
        if (audioEncoder != null) {
            audioEncoder.start();
            // Audio is started and then paused, so it counts as started and setRecordAudio can
            // resume it later.
            if (!recordAudio) {
                audioEncoder.pause();
            }
        }
    }

    /**
     * paused is volatile, so onBuffer reads it without this lock.
     */
    public synchronized boolean isPaused() {
        return paused;
    }

    public void pause() {
        synchronized (this) {
            // A repeated pause returns here so the start time of the running pause is not
            // overwritten.
            if (paused) {
                return;
            }
            paused = true;
            pauseStartUs = System.nanoTime() / 1000;
        }
        if (videoEncoder != null) {
            videoEncoder.pause();
        }
        if (audioEncoder != null) {
            audioEncoder.pause();
        }
        if (listener != null) {
            listener.onPause();
        }
    }

    public void resume() {
        synchronized (this) {
            if (!paused) {
                return;
            }
            paused = false;
            // Example: a pause from 5_000_000 to 7_500_000 microseconds adds 2_500_000 to the
            // total.
            pausedTotalUs += System.nanoTime() / 1000 - pauseStartUs;
            pauseStartUs = -1;
        }
        if (videoEncoder != null) {
            videoEncoder.resume();
        }
        // Audio stays paused while microphone capture is off.
        if (audioEncoder != null && recordAudio) {
            audioEncoder.resume();
        }
        if (listener != null) {
            listener.onResume();
        }
    }

    /** Ends the inputs; the file is finished once the encoders drained. */
    public void stop() {
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        // A null muxer means prepare never ran, and an unstarted one means not every format
        // arrived, so there is nothing to drain.
        if (muxer == null || !muxer.isStarted()) {
            stopImmediately();
            return;
        }
        // The encoders' onFinished callbacks then pass end-of-stream markers to the muxer, and the
        // muxer listener's onFinished releases the encoders and reports.
        if (videoEncoder != null) {
            videoEncoder.signalEndOfInput();
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
    }

    /** Releases everything now; a file not yet started is not reported. */
    public void stopImmediately() {
        stopping = true;
        if (videoEncoder != null) {
            videoEncoder.release();
        }
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        if (muxer != null) {
            // A started muxer is stopped so it can finish the file; an unstarted one is only
            // released and the owner gets onStop with no file.
            if (muxer.isStarted()) {
                muxer.stop();
            } else {
                muxer.release();
                if (listener != null) {
                    listener.onStop();
                }
            }
        }
    }

    /**
     * Example: with 2_000_000 paused and an offset of 500_000, a video time of 10_000_000 becomes
     * 8_500_000, while an audio time of 10_000_000 becomes 10_500_000.
     */
    private long adjustTime(long ptsUs, boolean isAudio) {
        return ptsUs - (isAudio ? 0 : pausedTotalUs) + timeOffsetUs;
    }

    /**
     * Shared by both encoders; isAudio tells the tracks apart and the methods run on the encoders'
     * threads.
     */
    private final MediaEncoder.EncoderListener encoderListener = new MediaEncoder.EncoderListener() {
        @Override
        public int onFormatChanged(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            boolean start;
            synchronized (VideoParamsReader.this) {
                try {
                    // Adding the track and counting down happen under one lock, so two encoders
                    // reporting at once cannot both or neither start the muxer.
                    muxer.addTrack(new TrackFormat(format));
                } catch (Exception e) {
                    onError(encoder, isAudio, e);
                    return -1;
                }
                // Only the callback that brings the count to zero starts the muxer, and it does so
                // outside the lock.
                start = --pendingFormats == 0;
            }
            if (start) {
                muxer.start();
                muxer.begin();
            }
            return 0;
        }

        @Override
        public void onBuffer(MediaEncoder encoder, boolean isAudio, MediaBuffer buffer) {
            // Buffers before the muxer starts or during a pause are released unwritten, so the
            // first written frame sets firstVideoUs.
            if (!muxer.isStarted() || paused) {
                buffer.release();
                return;
            }
            long pts = adjustTime(buffer.info.presentationTimeUs, isAudio);
            if (!isAudio) {
                if (firstVideoUs < 0) {
                    firstVideoUs = pts;
                }
                // Example: with lastVideoUs at 1_000_000, a frame at 1_000_000 is dropped when
                // dropFrames is set and written otherwise.
                if (dropFrames && pts <= lastVideoUs) {
                    buffer.release();
                    return;
                }
                // max keeps the newest time even when an older frame is written without
                // dropFrames.
                lastVideoUs = Math.max(lastVideoUs, pts);
            } else {
                // Audio times are forced to rise: a second buffer at 2_000_000 after one at
                // 2_000_000 is written at 2_000_001.
                if (pts <= lastAudioUs) {
                    pts = lastAudioUs + 1;
                }
                lastAudioUs = pts;
            }
            // Both the codec info and the buffer's own time carry the adjusted value before
            // writing.
            buffer.info.presentationTimeUs = pts;
            buffer.timeUs = pts;
            // The first argument is true for the video track.
            muxer.writeSample(!isAudio, buffer);
        }

        @Override
        public void onFinished(MediaEncoder encoder, boolean isAudio) {
            MediaBuffer eos = MediaBuffer.createEndOfStream();
            muxer.writeSample(!isAudio, eos);
        }

        @Override
        public void onError(MediaEncoder encoder, boolean isAudio, Exception e) {
            // Only the first error reaches the owner, with the duration of the video written so
            // far.
            synchronized (VideoParamsReader.this) {
                if (failed) {
                    return;
                }
                failed = true;
            }
            if (listener != null) {
                listener.onError(outputPath, getDurationMs(), e);
            }
        }
    };

    private long getDurationMs() {
        // Example: first frame at 500_000 and last at 10_500_000 microseconds give 10_000 ms; 0
        // while no video frame was written.
        return lastVideoUs < 0 || firstVideoUs < 0 ? 0 : (lastVideoUs - firstVideoUs) / 1000;
    }

    /**
     * Turns muxer events into owner callbacks; a started muxer gives onStart.
     */
    private final com.pelvalix.recorder.media.mux.VideoParamsReader.Listener muxerListener =
            new com.pelvalix.recorder.media.mux.VideoParamsReader.Listener() {
                @Override
                public void onStarted() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onPaused() {
                }

                @Override
                public void onResumed() {
                }

                @Override
                public void onFinished(String path, long durationUs, Exception e) {
                    // Runs once the muxer finished, so the encoders are no longer needed.
                    if (videoEncoder != null) {
                        videoEncoder.release();
                    }
                    if (audioEncoder != null) {
                        audioEncoder.release();
                    }
                    if (listener == null) {
                        return;
                    }
                    // An error is reported only when none was reported before; success sends the
                    // final progress, then the path, then onFinish.
                    if (e != null && !failed) {
                        failed = true;
                        listener.onError(path, durationUs / 1000, e);
                    } else if (e == null) {
                        listener.onProgress(durationUs / 1000, true);
                        // a finished recording is reported as onError with its path and no exception
                        listener.onError(path, durationUs / 1000, null);
                        listener.onFinish();
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onProgress(long currentUs, boolean fromMuxer) {
                    // Progress waits for the first written video frame and is measured from it.
                    if (listener != null && fromMuxer && firstVideoUs >= 0) {
                        listener.onProgress((currentUs - firstVideoUs) / 1000, false);
                    }
                }

                @Override
                public void onProgressDone() {
                }
            };
}
