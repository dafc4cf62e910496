/*
 * Repairs a broken MP4 into destPath, using settings made on this object before start. RepairTask
 * runs on its own thread and chains BrokenMp4Parser, then Mp4Muxer started from the parser's
 * completion callback; each runs on its own thread, and RepairListener hears from those threads.
 * Parsing fills the first 30 percent of progress, or 60 when rebuilding by scan, and muxing fills
 * the rest. Each run ends in one of onStop, onCancel or onError, and taskEnded is counted down
 * just before it; start waits on this before launching another run.
 */
package com.pelvalix.recorder.media.mp4repair;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.pelvalix.recorder.media.mp42.writer.cache.SampleSource;
import com.pelvalix.recorder.media.mp4repair.track.SampleTrack;
import com.pelvalix.recorder.media.mp4repair.util.RepairException;
import com.pelvalix.recorder.media.mp4repair.util.SampleIndex;
import com.pelvalix.recorder.media.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.pelvalix.recorder.media.util.Logger.debug;

public class Mp4Repairer {

    private String sourcePath;
    private String destPath;
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    private Map<String, String> tags;
    private SampleSource source;
    private RepairListener listener;
    private RepairTask task;
    /** Counted down once the task's file work is over, just before the listener hears its end. */
    private CountDownLatch taskEnded;

    public void setListener(RepairListener listener) {
        this.listener = listener;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    /**
     * format中至少要包含mime、采样率、声道数和csd-0，否则不使用
     * @param format
     */
    public void setAudioFormat(MediaFormat format) {
        // A format missing any of these four keys is dropped, and the repair then runs with video
        // only.
        if (format != null && format.containsKey(MediaFormat.KEY_MIME) && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) && format.containsKey("csd-0")) {
            this.audioFormat = format;
        } else {
            this.audioFormat = null;
        }
    }

    public void setVideoFormat(MediaFormat format) {
        // Without mime, width, height, csd-0 and csd-1 the video format becomes null, and run then
        // fails with "No video format found!".
        if (format != null && format.containsKey(MediaFormat.KEY_MIME) && format.containsKey(MediaFormat.KEY_WIDTH)
                && format.containsKey(MediaFormat.KEY_HEIGHT) && format.containsKey("csd-0") && format.containsKey("csd-1")) {
            this.videoFormat = format;
        } else {
            this.videoFormat = null;
        }
    }

    public void setSource(SampleSource source) {
        // A valid source replaces both formats with its own, each filtered as by the setters; an
        // invalid source clears the source but leaves the formats as they are.
        if (source.isValid()) {
            this.source = source;
            setAudioFormat(source.getAudioFormat());
            setVideoFormat(source.getVideoFormat());
        } else {
            this.source = null;
        }
    }

    public String getSourcePath() {
        return sourcePath;
    }


    /**
     * A repair still running is cancelled first and waited for, since until it ends it may still
     * delete the destination or move the source there; so this must not be called from the
     * listener's onStart or onProgress. Argument errors are then thrown on the caller's thread.
     * Everything after is reported through the listener from background threads.
     */
    public void start() {
        if (task != null) {
            task.cancel();
            try {
                taskEnded.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while the running repair ends", e);
            }
        }
        // Checked only after the old run has ended, so a failing argument leaves no task running.
        if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            throw new IllegalArgumentException("The broken video <" + sourcePath + "> is not exists");
        }
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("You must set dest video path first");
        }
        // A new latch is made for each run, before its thread starts.
        taskEnded = new CountDownLatch(1);
        // Formats, source and tags are captured here; sourcePath and destPath are read from the
        // outer fields while the task runs.
        task = new RepairTask(audioFormat, videoFormat, source, tags);

        new Thread(task, "mp4repair").start();
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    private class RepairTask implements Runnable {

        private Mp4Muxer muxer = new Mp4Muxer();
        private BrokenMp4Parser parser = new BrokenMp4Parser();
        private MediaFormat audioFormat, videoFormat;
        volatile boolean cancelled = false;
        private Map<String, String> tags;
        private SampleSource source;

        /**
         * Share of overall progress given to parsing; onModeChanged switches it.
         */
        private int progressWeight = 30;

        RepairTask(MediaFormat aFormat, MediaFormat vFormat, SampleSource source, Map<String, String> tags) {
            this.audioFormat = aFormat;
            this.videoFormat = vFormat;
            this.tags = tags;
            this.source = source;
        }

        void cancel() {
            // Both stages are cancelled, since either one may be the stage running.
            cancelled = true;
            parser.cancel();
            muxer.cancel();
        }

        @Override
        public void run() {
            // onStart and 0 percent are sent from the repair thread before any check.
            notifyStart();
            notifyProgress(0);
            try {
                if (videoFormat == null) {
                    throw new RepairException("No video format found!");
                }
                debug("mre", "aFormat:" + audioFormat);
                debug("mre", "vFormat:" + videoFormat);
                parse(audioFormat, videoFormat, source);
            } catch (Exception e) {
                notifyError(e);
            }
        }

        private void parse(MediaFormat aFormat, MediaFormat vFormat, SampleSource source) {
            parser.parse(sourcePath, aFormat, vFormat, source, new BrokenMp4Parser.ParseListener() {
                int lastPercent = -1;

                @Override
                public void onComplete(BrokenMp4Parser p, Exception e, List<SampleTrack> tracks, SampleIndex boxIndex) {
                    if (e != null) {
                        notifyError(e);
                    } else {
                        // A cancelled parse still completes with tracks, so the flag is checked
                        // here to skip muxing.
                        if (cancelled) {
                            notifyCancel();
                        } else {
                            mux(tracks, boxIndex);
                        }
                    }
                }

                @Override
                public void onProgress(BrokenMp4Parser p, int percent) {
                    // Example: at weight 30, parse progress 20 maps to 6; after REBUILD sets 60,
                    // scan progress 60 maps to 36.
                    percent = progressWeight * percent / 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(percent);
                    }
                }

                @Override
                public void onModeChanged(BrokenMp4Parser.ParseMode mode) {
                    if (mode == BrokenMp4Parser.ParseMode.REBUILD) {
                        progressWeight = 60;
                    } else {
                        progressWeight = 30;
                    }
                }
            });
        }

        private void mux(List<SampleTrack> tracks, SampleIndex boxIndex) {
            muxer.start(tracks, tags, sourcePath, boxIndex, destPath, new Mp4Muxer.MuxListener() {

                int lastPercent = -1;

                @Override
                public void onComplete(Mp4Muxer m, Exception e) {
                    if (e != null) {
                        notifyError(e);
                    } else {
                        // The fast start renames the source away, so a missing source means the
                        // output finished despite the cancel, and it is reported as a stop.
                        if (cancelled && new File(sourcePath).exists()) {
                            notifyCancel();
                        } else {
                            notifyStop();
                        }
                    }
                }

                @Override
                public void onProgress(Mp4Muxer m, int percent) {
                    // Example: at weight 60, mux progress 50 maps to 60 + 40*50/100 = 80.
                    percent = progressWeight + (100 - progressWeight) * percent / 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(percent);
                    }
                }
            });
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart(Mp4Repairer.this);
        }
    }

    private void notifyStop() {
        // Counted down before onStop, so a start waiting on it can go ahead while the listener
        // still runs.
        taskEnded.countDown();
        if (listener != null) {
            listener.onStop(Mp4Repairer.this, destPath);
        }
    }

    private void notifyCancel() {
        // The destination file is removed on cancel and on error, before the listener is told.
        FileUtil.delete(new File(destPath));
        taskEnded.countDown();
        if (listener != null) {
            listener.onCancel(Mp4Repairer.this);
        }
    }

    private void notifyError(Exception e) {
        FileUtil.delete(new File(destPath));
        taskEnded.countDown();
        if (listener != null) {
            listener.onError(Mp4Repairer.this, e);
        }
    }

    /**
     * Called from the repair, parse or mux thread, depending on which stage is reporting.
     */
    private void notifyProgress(int percent) {
        if (listener != null) {
            listener.onProgress(Mp4Repairer.this, percent);
        }
    }

    /**
     * Callbacks arrive on background threads. start must not be called from onStart or onProgress,
     * since it would wait for the run that is calling it.
     */
    public interface RepairListener {
        void onStart(Mp4Repairer r);
        void onStop(Mp4Repairer r, String dest);
        void onCancel(Mp4Repairer r);
        void onError(Mp4Repairer r, Exception e);
        void onProgress(Mp4Repairer r, int progress);
    }
}
