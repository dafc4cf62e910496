/*
 * Joins a list of video files, recorded segments and image entries into one AVC output file on a
 * worker thread, optionally mixing background audio and adding overlay layers. A caller configures
 * the stitcher, then calls start or startWithConfig. The StitchTask built there probes every file
 * to choose output size, bitrate, frame rate and profile, and checks free space. It then feeds
 * each source in order through one MediaPipeline, whose encoded buffers are re-timed and written
 * by a VideoParamsReader muxer, and waits on itself for each source's track ends and finally for
 * the muxer to stop. Results reach the StitchListener through a Handler, and a stop, cancel or
 * error for the current task frees the stitcher for the next start.
 */
package com.pelvalix.recorder.media;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.mosaic.MosaicConfig;
import com.pelvalix.recorder.media.encode.selector.config.TimedSource;
import com.pelvalix.recorder.media.mp4.Mp4Parser;
import com.pelvalix.recorder.media.mp4.box.AvcDecoderConfig;
import com.pelvalix.recorder.media.mp4.box.Mp4Track;
import com.pelvalix.recorder.media.mux.TrackFormat;
import com.pelvalix.recorder.media.mux.VideoParamsReader;
import com.pelvalix.recorder.media.pipeline.MediaPipeline;
import com.pelvalix.recorder.media.audio.AudioProcessor;
import com.pelvalix.recorder.media.audio.BackgroundAudioMixer;
import com.pelvalix.recorder.media.audio.MixInput;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.pelvalix.recorder.media.speed.SpeedHelper;
import com.pelvalix.recorder.media.overlay.BaseVideoProcessor;
import com.pelvalix.recorder.media.analytics.Analytics;
import com.pelvalix.recorder.media.util.AvcProfileUtil;
import com.pelvalix.recorder.media.util.CodecFormatUtil;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.DeviceUtil;
import com.pelvalix.recorder.media.util.ExceptionUtil;
import com.pelvalix.recorder.media.util.FileUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;
import com.pelvalix.recorder.media.util.ScaleUtil;
import com.pelvalix.recorder.media.util.Size;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Merge video segments and apply some filters/effects.<br/>
 * <pre>
 *     VideoStitcher stitcher = new VideoStitcher();<br/>
 *     stitcher.setListener(...); <br/>
 *     stitcher.start(...);<br/>
 *     ...<br/>
 *     stitcher.cancel();
 * </pre>
 * <pre>
 *     VideoStitcher stitcher = new VideoStitcher();<br/>
 *     stitcher.setListener(...);<br/>
 *     StitchConfig config = new StitchConfig();<br/>
 *     config.xxx = xxx;<br/>
 *     stitcher.startWithConfig(path, config);<br/>
 * </pre>
 */
public class VideoStitcher {
    private static final String TAG = "dvsr";

    /**
     * Background audio inputs; StitchTask copies this list when it is built, so later setFilters
     * calls do not reach a task that is already running.
     */
    private final List<MixInput> filters = new ArrayList<>();
    /**
     * Overlay layers handed to the task at start; only a non-empty list creates a LayerManager
     * there.
     */
    private final List<LayerItem> effects = new ArrayList<>();

    /**
     * Set by a successful start and cleared by cancel or by a stop, cancel or error notification
     * for the current task; while it is set, another start returns 2.
     */
    private boolean started = false;
    /**
     * The task now running; it is nulled by cancel and by final notifications, and while it is
     * null isCurrentTask accepts events from any task.
     */
    private StitchTask stitchTask;

    private int maxHeight = -1;
    /**
     * -1 means unset: the task uses an explicit size only when both width and height are above
     * zero.
     */
    private int outputWidth = -1;
    private int outputHeight = -1;
    /**
     * -1 leaves the probed source bitrate as the encoder target.
     */
    private int bitrate = -1;

    /**
     * Read at each notification, so a listener replaced mid-run receives the later events.
     */
    private StitchListener listener;

    // posts listener callbacks
    private Handler handler;

    /**
     * Set background audio sources to mix with project audio.
     */
    public synchronized void setFilters(List<MixInput> mixes) {
        // Always clears first, so a null or empty list removes every earlier input.
        filters.clear();
        if (mixes != null && !mixes.isEmpty()) {
            filters.addAll(mixes);
        }
    }

    /**
     * Set overlays.
     */
    public synchronized void setEffects(List<LayerItem> items) {
        effects.clear();
        if (items != null) {
            effects.addAll(items);
        }
    }

    /**
     * Set output width and height.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Set output video target bitrate.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Start to stitch media segments with given {@code config}.
     * @param destPath a path for output video
     * @param config a configuration for sticher task
     * @return 0: if start successfully.<p>
     *         1: if sources has errors.<p>
     *         2: if the method has alread invoked and hasn't been completed.<p>
     *         3: if config is null.
     */
    public int startWithConfig(String destPath, StitchConfig config) {
        // A null config returns 3 before any setting is changed.
        if (config == null) {
            return 3;
        }

        // The settings are stored on the stitcher before start runs, so they stay in force for
        // later starts even when this start returns 1 or 2.
        setFilters(config.filters);
        setEffects(config.effects);
        setOutputSize(config.width, config.height);
        setBitrate(config.bitrate);

        return start(destPath, config.sources);
    }

    /**
     * Start to stitch media segments.
     * @param destPath a path for output video
     * @param sources video or audio segments source, it contains video/audio configuration
     * @return 0: if start successfully.<p>
     *         1: if sources has errors.<p>
     *         2: if the method has alread invoked and hasn't been completed.
     */
    public synchronized int start(String destPath, List<StitchSource> sources) {
        // An empty path or source list throws instead of returning a code.
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("[start] destPath cannot be empty");
        }

        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("[start] sources cannot be empty");
        }

        // Validation runs before the started check, so bad sources return 1 even while a task is
        // running.
        if (!validateSources(sources)) {
            Logger.warn(TAG, "[start] source error");
            return 1;
        }

        if (started) {
            Logger.warn(TAG, "[start] has started");
            return 2;
        }

        started = true;

        // The handler is rebuilt on each start, so callbacks follow the looper of the thread that
        // made this call.
        initHandler();

        File destFile = new File(destPath);
        // Any file already at the output path is removed before the task begins.
        FileUtil.delete(destFile);

        if (stitchTask != null) {
            stitchTask.cancel();
        }

        // The task copies the source and audio lists; its size, height cap and bitrate are fixed
        // before its thread starts.
        stitchTask = new StitchTask(destPath, sources, filters, effects);
        stitchTask.setMaxHeight(maxHeight);
        stitchTask.setOutputSize(outputWidth, outputHeight);
        stitchTask.setBitrate(bitrate);
        new Thread(stitchTask, "StitchTask").start();
        return 0;
    }

    /**
     * Stop the stitch task.
     */
    public synchronized void cancel() {
        // Does nothing unless a start is in progress.
        if (!started) {
            return;
        }

        Logger.debug(TAG, "cancel");
        // Clearing started and stitchTask lets start be called again at once; the old task's
        // cancel event can still post because isCurrentTask accepts any task while stitchTask is
        // null.
        started = false;

        if (stitchTask != null) {
            // cancel only marks the task and wakes its waits; the worker thread then finishes
            // through run's own exit path, removing partial output and releasing its resources.
            stitchTask.cancel();
            stitchTask = null;
        }
    }

    /**
     * Set a stitch listener to get the stitch events.
     * @param listener listener
     */
    public synchronized void setListener(StitchListener listener) {
        this.listener = listener;
    }

    private void initHandler() {
        Looper loop = Looper.myLooper();
        if (loop != null) {
            // Callbacks go to the caller's looper, or the main looper if the caller has none
            handler = new Handler(loop);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * File sources need a non-empty path to an existing file and segment sources a non-null
     * source; image sources pass unchecked, and the first bad source returns false.
     */
    private boolean validateSources(List<StitchSource> sources) {
        for (StitchSource source : sources) {
            if (source.isFile()) {
                String path = (String) source.source;
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    return false;
                }
            }

            if (source.isSegment() && source.source == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one stitch on its own thread: probeSources fixes the output formats, each source is
     * then started on the shared pipeline and waited for, and pipeline and muxer callbacks report
     * back through the fields below, with this object's monitor guarding the waits.
     */
    private class StitchTask implements Runnable {

        /**
         * probeSources also clamps start and end times on the StitchSource objects themselves,
         * which are shared with the caller.
         */
        private final List<StitchSource> sources;
        private String outputPath;

        /**
         * Copied background inputs; prepareAudioFilters removes the invalid ones from this list.
         */
        private List<MixInput> audioFilters;
        /**
         * Null when no layers were given.
         */
        private LayerManager overlays;

        /**
         * Created only after probing succeeds, so it stays null when probing fails and run then
         * sends no cancel event.
         */
        private VideoParamsReader muxer;
        private MediaPipeline composer;
        /**
         * Set only when the background mixer starts; otherwise null and the pipeline gets no mixed
         * audio.
         */
        private BackgroundAudioMixer audioComposer;

        /**
         * Built by probeSources, then rewritten field by field for each source in startSource.
         */
        private BaseVideoProcessor.ProcessFormat videoParams;
        private AudioProcessor.AudioProcessFormat audioParams;

        /**
         * Cleared by stopRunning and by the muxer's onFinished; each wait loop in run exits once
         * it is false.
         */
        private boolean running = true;
        /**
         * Set only by cancel, which handleError also calls, so a failed task is cancelled too;
         * failed tells the two apart.
         */
        private boolean cancelled = false;

        /**
         * True when a file source has an audio track and a speed value above zero, or when the
         * background mixer starts; it steers the pipeline's audio path, the progress averaging and
         * the audio share of the size estimate.
         */
        private boolean hasAudio;
        /**
         * Per-source end flags, reset in startSource and set by the pipeline's onFinished under
         * this object's lock.
         */
        private boolean videoDone = false, audioDone = false;

        private int maxHeight = -1;
        private int outWidth = -1;
        private int outHeight = -1;
        private int bitrate = -1;

        private boolean failed = false;

        /**
         * Sum of scaled file durations and segment lengths; the base for progress percentages.
         */
        private long durationMs = 0;
        /**
         * Used for sources whose scaleMode is UNKNOWN.
         */
        private ScaleUtil.ScaleType scaleMode = ScaleUtil.ScaleType.FIT_CENTER;

        /**
         * videoPtsUs and audioPtsUs are the running output timestamps; the last fields hold the
         * previous input timestamp of the current source, -1 until its first sample.
         */
        private long videoPtsUs = 0, lastVideoPtsUs;
        private long audioPtsUs = 0, lastAudioPtsUs;

        /**
         * Image entry waiting to be applied to the next non-image source as its watermark.
         */
        private TimedSource imageSource;

        public StitchTask(String destPath, List<StitchSource> sources, List<MixInput> mixInputs, List<LayerItem> layers) {
            outputPath = destPath;
            // A copy, so changes to the caller's list after start do not alter the run.
            this.sources = new ArrayList<>(sources.size());
            this.sources.addAll(sources);
            if (mixInputs != null && !mixInputs.isEmpty()) {
                audioFilters = new ArrayList<>(mixInputs.size());
                audioFilters.addAll(mixInputs);
            }

            if (layers != null && !layers.isEmpty()) {
                overlays = new LayerManager(layers);
            }
        }

        /**
         * Set maximum output video height, if actual output height exceeds this value,
         * it will be scaled to this.
         */
    	public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
    	}

        /**
         * Set output video size.
         */
        public void setOutputSize(int width, int height) {
            outWidth = width;
            outHeight = height;
        }

        /**
         * Set output video target bitrate.
         */
        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        /**
         * Stop this task.
         */
        public synchronized void stopRunning() {
            // notifyAll wakes the wait loops in run at once instead of after their 10 ms timeout.
            running = false;
            notifyAll();
        }

        /**
         * Cancel this task.
         */
        public void cancel() {
            cancelled = true;
            stopRunning();
        }

        private void handleError(Exception e) {
            Logger.warn(TAG, "handleError ");
            // failed is set before cancel, so onBuffer drops later buffers and the muxer callbacks
            // delete the file without sending a cancel event.
            failed = true;

            FileUtil.delete(new File(outputPath));
            cancel();
            // The error is posted only when this is still the current task, and that notification
            // also frees the stitcher for a new start.
            notifyStitchError(this, e);
        }

        @Override
        public void run() {
            // Start is reported before any probing, so even a probe failure follows an
            // onStitchStart.
            notifyStitchStart(this);

            try {
                // A non-null result means a missing video track, a corrupt file, too little space
                // or an oversized output; no muxer or pipeline exists yet.
                Exception e = probeSources(sources);
                if (e == null) {
                    muxer = new VideoParamsReader(muxerCallback);
                    muxer.setOutputPath(outputPath);

                    // Must follow probing, which sets audioParams, and precede the pipeline, which
                    // takes audioComposer and the sample rate and channel count this may raise.
                    prepareAudioFilters();

                    composer = new MediaPipeline(videoParams, audioParams, overlays, audioComposer, hasAudio);
                    composer.setListener(composerCallback);

                    // Start and wait encoder finished
                    for (StitchSource source : sources) {
                        // A cancel or error between sources stops the loop, and the remaining
                        // sources are skipped.
                        if (!running) {
                            break;
                        }

                        Logger.debug(TAG, "stitch --- 1");
                        startSource(source);

                        // wait and enjoy
                        synchronized (this) {
                            // Polls every 10 ms until both tracks of this source have ended or the
                            // task stops.
                            while (running && !(videoDone && audioDone)) {
                                wait(10);
                            }
                        }
                        Logger.debug(TAG, "stitch --- 2 " + running + " " + videoDone + " " + audioDone);
                    }

                    // After the last source, waits below for the muxer to write every track's end,
                    // so every frame reaches the file before cleanup. After a cancel or an error
                    // nothing is ended: copied audio's end would wait for formats that never come.
                    if (running) {
                        composer.pauseSinks();
                    }

                    // Waiting for all frames have been sent to Muxer
                    synchronized (this) {
                        // The muxer's onFinished clears running, which ends this wait as well.
                        while (running && !muxer.isStopped()) {
                            wait(10);
                        }
                    }

                    Logger.debug(TAG, "stitch finished");
                } else {
                    handleError(e);
                }

            } catch (InterruptedException ignore) {
            } catch (Exception e) {
                // Any other failure deletes the output and reports an error.
                handleError(e);
            }

            // send cancel event
            if (!failed && muxer != null && !muxer.isStopped()) {
                // Reached after a cancel that left the muxer open; a muxer that stopped itself
                // reports through its own callback instead.
                FileUtil.delete(new File(outputPath));

                notifyStitchCancel(this);
            }

            // Do final cleans
            releaseResources();
        }

        private void releaseResources() {
            // The pipeline's listener is cleared first, so no callback reaches the muxer while
            // things are released; the pipeline goes before the mixer and the muxer.
            if (composer != null) {
                composer.setListener(null);
                composer.release();
            }

            if (audioComposer != null) {
                audioComposer.release();
            }

            if (muxer != null) {
                muxer.release();
            }

            if (overlays != null) {
                overlays.clear();
            }
        }

        private void startSource(StitchSource source) {
            // Image sources start nothing: they only take a bitmap from the pipeline into the
            // TimedSource, handed to the next file or segment source as videoParams.watermark;
            // without a bitmap the pending image is dropped.
            if (source.isImage()) {
                if (source.source instanceof TimedSource) {
                    TimedSource timeImage = (TimedSource) source.source;
                    Bitmap bmp = null;
                    if (composer != null) {
                        bmp = composer.getFrame();
                    }

                    if (bmp != null) {
                        timeImage.src = bmp;
                        imageSource = timeImage;
                    } else {
                        imageSource = null;
                    }
                } else {
                    imageSource = null;
                }
                return;
            }

            // Input timestamps restart with each source, so updatePts takes the next sample of
            // each track as a new base.
            lastVideoPtsUs = lastAudioPtsUs = -1;

            // Continue both tracks from the larger of the two timestamps
            audioPtsUs = Math.max(audioPtsUs, videoPtsUs);
            // One frame interval is added after the first source, by integer division: at 25 fps,
            // video ending at 4960000 and audio at 4990000 make both tracks continue from 5030000.
            if (audioPtsUs > 0) {
                audioPtsUs += 1000000 / videoParams.frameRate; // add frame interval
            }

            videoPtsUs = audioPtsUs;

            if (composer != null) {
                // Only per-source processors are dropped; the same pipeline object serves every
                // source.
                composer.releaseProcessors();
            }

            // 1 and 16 match the file and segment kind values.
            videoParams.mode = source.isFile() ? 1 : 16;
            videoParams.rangeStartUs = source.startTimeUs;
            videoParams.rangeEndUs = source.endTimeUs;
            videoParams.rotation = source.rotation;
            videoParams.crop = source.cropRect;
            videoParams.keepAspect = source.scaleToFit;
            videoParams.speeds = source.videoEffects;
            videoParams.dynamicCropConfig = source.overlay;
            videoParams.subtitles = source.audioEffects;
            videoParams.speedRange = source.filterParams;
            videoParams.watermark = imageSource;
            // A source without its own scale type uses the task's FIT_CENTER default.
            if (source.scaleMode != ScaleUtil.ScaleType.UNKNOWN) {
                videoParams.scaleType = source.scaleMode;
            } else {
                videoParams.scaleType = scaleMode;
            }
            videoParams.source = source.source;

            audioParams.startUs = source.startTimeUs;
            audioParams.endUs = source.endTimeUs;
            audioParams.volume = source.speed;
            audioParams.speeds = source.videoEffects;

            // The pending image applies to this one source only.
            imageSource = null;

            String inputFile = null;
            // Segments pass a null file; their data travels in videoParams.source.
            if (source.isFile()) {
                inputFile = (String) source.source;
            }

            composer.start(inputFile, videoParams, audioParams);
            // Seeks to the carried output offset, the same value updatePts continues from.
            composer.seekTo(audioPtsUs);

            // The done flags are reset before prepare, since a track may end during prepare
            // itself.
            videoDone = false;
            audioDone = false;
            boolean startOK = composer.prepare();

            if (startOK) {
                // A track the source lacks counts as already done, so the wait loop in run() never
                // blocks on it. A track may already have finished in prepare: its done stays set.
                if (!composer.hasVideo()) {
                    videoDone = true;
                }
                if (!composer.hasAudio()) {
                    audioDone = true;
                }
            }

            Logger.debug(TAG, "startOK:" + startOK + " " + videoDone + " " + audioDone);

            // A successful prepare that leaves both tracks done, such as a source with neither
            // track, leaves nothing to wait for, so it fails the task just like a failed prepare.
            if (!startOK || (videoDone && audioDone)) {
                // Treat this as an error
                handleError(new RuntimeException("An error data: " + source.source));
            }
        }

        /**
         * Prepare background audio mixing; sets hasAudio when the mixer starts.
         */
        private void prepareAudioFilters() {
            // Without inputs no mixer is made, and hasAudio stays as probed.
            if (audioFilters == null || audioFilters.isEmpty()) {
                return;
            }

            // Starts from the project's probed audio format and raises it to fit the inputs.
            int sampleRate = audioParams.sampleRate;
            int channelCount = audioParams.channels;
            List<MixInput> invalidList = new ArrayList<>();
            for (MixInput mix : audioFilters) {
                // An input is dropped when it is null, has a volume of zero or less, or has an
                // invalid music or video range.
                if (mix == null || mix.volume <= 0 || !TimeUtil.isValid(mix.musicRange) || !TimeUtil.isValid(mix.videoRange)) {
                    invalidList.add(mix);
                    continue;
                }

                // Index 0 holds the audio format, as in probeSources; an input without one is
                // dropped.
                MediaFormat[] formats = CodecUtil.getTrackFormats(mix.path);
                MediaFormat format = formats[0];
                if (format == null) {
                    invalidList.add(mix);
                } else {
                    int sr = MediaFormatUtil.getInt(format, MediaFormat.KEY_SAMPLE_RATE, 0);
                    int ch = MediaFormatUtil.getInt(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
                    // The sample rate rises to the highest input rate, while channels rise only up
                    // to 2: a 16000 Hz mono project with a 44100 Hz stereo input mixes at 44100 Hz
                    // stereo, and a 6-channel input leaves mono unchanged.
                    if (sr > sampleRate) {
                        sampleRate = sr;
                    }
                    if (ch > channelCount && ch <= 2) {
                        channelCount = ch;
                    }
                }
            }

            if (!invalidList.isEmpty()) {
                audioFilters.removeAll(invalidList);
            }

            if (audioFilters.isEmpty()) {
                return;
            }

            // The mixer and the pipeline built after this share the chosen rate and channel count.
            audioParams.sampleRate = sampleRate;
            audioParams.channels = channelCount;
            audioComposer = new BackgroundAudioMixer(audioFilters, audioParams.sampleRate, audioParams.channels);
            boolean isOK = audioComposer.start();
            // A mixer that fails to start is dropped, and the stitch goes on without background
            // audio.
            if (!isOK) {
                // play error, don't mix
                audioComposer = null;
            } else {
                hasAudio = true;
            }
        }

        /**
         * Probe all the sources, compute total output video bitrate and output file size roughly.<br/>
         * return null if all sources is ok.
         */
        private Exception probeSources(List<StitchSource> sources) {
            // Segments add their range length and the longest sets a fallback size, images are
            // skipped, and each file is checked; the longest file by scaled duration becomes
            // mainSource and supplies size, bitrate, frame rate, audio format and AVC profile.
            hasAudio = false;

            StitchSource mainSource = sources.get(0);
            Mp4Parser reader = new Mp4Parser();
            long longSectionDuration = -1;
            long longestFileDuration = -1;
            long totalDuration = 0;
            StitchSource longSection = null;
            // Defaults used when no file supplies a value: 8000000 bps, 25 fps, 16000 Hz mono.
            int videoBitrate = 8000000, videoFrameRate = 25;
            // size holds the output height throughout this method.
            int size = 0, width = 0;
            int segmentWidth = 0, segmentHeight = 0;
            int outProfile = -1, outLevel = -1;
            boolean defaultSize = true;
            int audioSampleRate = 16000, audioChannelCount = 1;
            AvcDecoderConfig avcc = null;
            for (StitchSource ss : sources) {
                if (ss.isSegment()) {
                    // A segment's length is the absolute range difference; speed configs do not
                    // scale it.
                    long durationUs = Math.abs(ss.endTimeUs - ss.startTimeUs);
                    if (durationUs > longSectionDuration) {
                        segmentWidth = ss.width;
                        segmentHeight = ss.height;
                        longSection = ss;
                        longSectionDuration = durationUs;
                    }
                    totalDuration += durationUs;
                    continue;
                } else if (ss.isImage()) {
                    continue;
                }

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String path = (String) ss.source;
                try {
                    // Ensure video and audio format is right
                    MediaFormat[] formats = CodecUtil.getTrackFormats(path);
                    // Index 1 holds the video format and index 0 the audio format.
                    MediaFormat videoFormat = formats[1];
                    MediaFormat audioFormat = formats[0];

                    boolean noVideo = videoFormat == null;
                    boolean hasAudioTrack = audioFormat != null;
                    if (noVideo) {
                        // The first file without video ends probing with this error, and later
                        // files go unchecked.
                        return new ExceptionUtil.UnsupportedFileException("The source doesn't has video track. " + path);
                    }

                    // A file's audio counts only when its speed field, used as the clip volume, is
                    // above zero.
                    if (hasAudioTrack && ss.speed > 0) {
                        hasAudio = true;
                    }

                    retriever.setDataSource(path);
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Metadata duration is in milliseconds; multiplying by 1000L converts it to
                    // microseconds in long arithmetic.
                    long durationUs = Integer.parseInt(durationStr) * 1000L;

                    // Validate time range
                    ss.startTimeUs = Math.max(ss.startTimeUs, 0);
                    // On a 12000000 µs file, a start of -5 becomes 0, and an end of 20000000 or
                    // one below the start becomes 12000000; a negative end is kept and means up to
                    // the file's end.
                    if (ss.endTimeUs > durationUs || (ss.endTimeUs >= 0 && ss.endTimeUs < ss.startTimeUs)) {
                        ss.endTimeUs = durationUs;
                    }

                    // duration affected by speed
                    SpeedHelper helper = new SpeedHelper(ss.videoEffects);
                    // Scaled by the speed configs, so a sped-up range counts its output length.
                    long newDuration = helper.getScaledDuration(ss.startTimeUs, ss.endTimeUs >= 0 ? ss.endTimeUs : durationUs);
                    totalDuration += newDuration;

                    int profile = -1, level = -1;
                    AvcDecoderConfig config = CodecFormatUtil.getAvcConfig(videoFormat);
                    if (config != null) {
                        profile = AvcProfileUtil.profileToFlag(config.profileIndication);
                        level = AvcProfileUtil.levelToFlag(config.levelIndication);
                    }

                    Logger.debug(TAG, "profile:" + profile + " level:" + level);

                    int w = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int h = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // Only a file longer than every earlier one, by scaled duration, replaces the
                    // chosen output parameters.
                    if (newDuration > longestFileDuration) {
                        Mp4Track avcTrack = null;
                        try {
                            // The MP4 box parser is optional: a failure leaves avcTrack null, and
                            // values then come from the format and the metadata.
                            reader.open(path);
                            avcTrack = reader.getVideoTrack();
                        } catch (Exception ignore) {
                        }

                        longestFileDuration = newDuration;
                        int fps = MediaFormatUtil.getInt(videoFormat, MediaFormat.KEY_FRAME_RATE, -1);
                        int bitrate = -1;
                        if (avcTrack != null) {
                            if (fps <= 0 && avcTrack.duration > 0) {
                                // Frame rate from sample count over track duration: 300 samples
                                // over 10000000 gives 30.
                                fps = (int) (avcTrack.sampleBatch.sampleCount * 1000000L / avcTrack.duration);
                            }

                            bitrate = avcTrack.format.bitrate;
                        }

                        // Bitrate falls back from the track box to container metadata, and then to
                        // the current videoBitrate.
                        if (bitrate <= 0) {
                            String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            bitrate = bitrateStr != null ? (Integer.parseInt(bitrateStr)) : -1;
                        }
                        if (bitrate <= 0) {
                            bitrate = videoBitrate;
                        }
                        videoBitrate = bitrate;
                        videoFrameRate = fps > 0 ? fps : videoFrameRate;

                        // Get video display size
                        if (videoFormat.containsKey("rotation-degrees") &&
                                (videoFormat.getInteger("rotation-degrees") == 90 ||
                                        videoFormat.getInteger("rotation-degrees") == 270)) {
                            // Swaps w and h without a temporary: with w 1920 and h 1080, h becomes
                            // 3000, w 1080, then h 1920; a 90 or 270 stream rotation and a 90 or
                            // 270 source rotation each swap, so both together restore the stored
                            // order.
                            h += w;
                            w = h - w;
                            h = h - w;
                        }

                        if (ss.rotation == 90 || ss.rotation == 270) {
                            h += w;
                            w = h - w;
                            h = h - w;
                        }

                        width = w;
                        size = h;

                        if (hasAudioTrack) {
                            // The audio format comes from the longest file only; a missing key
                            // reads as 0.
                            audioSampleRate = MediaFormatUtil.getInt(audioFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
                            audioChannelCount = MediaFormatUtil.getInt(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
                        }
                        outProfile = profile;
                        outLevel = level;
                        mainSource = ss;
                        avcc = config;
                    }
                } catch (Exception e) {
                    return new ExceptionUtil.UnsupportedFileException("The source is a corrupt video file. " + path, e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignore) {
                    }
                }
                // Reached only for a file that probed without error; any such file turns off the
                // segment-based size.
                defaultSize = false;
            }

            // Bitrates under 3000000 get 1000000 more: 2000000 becomes 3000000, while 3000000
            // stays.
            videoBitrate += videoBitrate < 3000000? 1000000 : 0;
            // With scaleToFit the crop rectangle is a fraction of the probed size, so a 0.5-wide
            // crop on 1920 gives 960; otherwise the rectangle's own width and height are used.
            if (mainSource.cropRect != null) {
                width = (int) (mainSource.cropRect.width() * (mainSource.scaleToFit? width : 1));
                size = (int) (mainSource.cropRect.height() * (mainSource.scaleToFit? size : 1));
            }

            // With no file, the longest segment's size is used, or 720x1280 when segments carry no
            // size.
            if (defaultSize) {
                if (segmentWidth > 0 && segmentHeight > 0) {
                    size = segmentHeight;
                    width = segmentWidth;
                } else {
                    size = 1280;
                    width = 720;
                }
            }

            // An overlay background resizes the output to the 16:9 rectangle that ScaleUtil
            // returns for CENTER_CROP.
            if (mainSource.overlay != null || (defaultSize && longSection.overlay != null)) {
                Rect rect = ScaleUtil.getScaledRect(width, size, 16, 9, ScaleUtil.ScaleType.CENTER_CROP);

                width = rect.width();
                size = rect.height();
            }

            // An explicit size replaces everything computed above, but the height cap below still
            // applies to it.
            if (outWidth > 0 && outHeight > 0) {
                // Use given video size
                width = outWidth;
                size = outHeight;
            }

            // Try to limits the output max height.
            if (maxHeight > 0 && size > maxHeight) {
                // Keeps the aspect ratio: 1080x1920 capped at 1280 gives ratio 0.5625, width 720,
                // height 1280.
                float ratio = width * 1f / size;
                width = (int) (ratio * maxHeight);
                size = maxHeight;
            }

            // CodecUtil then adjusts the size for the AVC encoder, so the final size can differ
            // from the one requested.
            Size destSize = CodecUtil.calcSize(MediaFormat.MIMETYPE_VIDEO_AVC, width, size);
            width = destSize.getWidth();
            size = destSize.getHeight();

            Logger.debug(TAG, "Finally dest size is " + width + "x" + size);

            // Pick a profile and level supported for the output size
            AvcDecoderConfig outConfig;
            // With a probed profile, a supported profile and level are searched for the final size
            // and frame rate, and none found sets both to -1; without one, avcc is passed on
            // unchanged.
            if (outProfile != -1) {
                AvcDecoderConfig supported = CodecFormatUtil.findSupportedConfig(MediaFormat.MIMETYPE_VIDEO_AVC,
                        outProfile, outLevel, width, size, videoFrameRate);
                if (supported != null) {
                    outProfile = AvcProfileUtil.profileToFlag(supported.profileIndication);
                    outLevel = AvcProfileUtil.levelToFlag(supported.levelIndication);
                } else {
                    outProfile = -1;
                    outLevel = -1;
                }
                outConfig = supported;
            } else {
                outConfig = avcc;
            }

            Logger.debug(TAG, "Finally dest profile&level is " + outProfile + "&" + outLevel);

            // Microseconds to milliseconds, used for progress and the size estimate.
            durationMs = totalDuration / 1000;
            videoParams = new BaseVideoProcessor.ProcessFormat(width, size, videoBitrate,
                    videoFrameRate, outProfile, outLevel, outConfig);
            audioParams = new AudioProcessor.AudioProcessFormat(audioSampleRate, audioChannelCount, -1, -1, 1);
            Logger.debug(TAG, "prepareSources v:" + videoParams + "\na:" + audioParams);

            // A caller bitrate overrides only the encoder target; the space estimate below still
            // uses the probed videoBitrate.
            if (bitrate > 0) {
                videoParams.targetBitrate = bitrate;
            }

            Analytics.report("media_sdk", "merge_vid_time", durationMs + "ms");

            // The estimate adds 128000 bps when probing found audio; background inputs are not yet
            // counted here.
            return checkSpaceAndSize(durationMs, videoBitrate + (hasAudio? 128000 : 0));
        }

        /**
         * Check storage space and size of output video.
         */
        private Exception checkSpaceAndSize(long durationMs, int bitrate) {
            long size = CodecUtil.estimateSize(durationMs, bitrate);
            size += 20 * 1024 * 1024; // extra 20M
            // Space is checked first, so an oversized output on a full device reports too little
            // space.
            if (!DeviceUtil.hasEnoughSpace(outputPath, size)) {
                return new ExceptionUtil.OutOfSpaceException("Your storage space is not enough");
            }

            // Check whether the file size exceeds 4GB
            if (size >= 0xFFFFFFFFL) {
                return new ExceptionUtil.FileTooLargeException("The file is too large!");
            }
            return null;
        }

        /**
         * Muxer events: completion routes to a stop, cancel or error notice, and progress merges
         * both tracks' positions.
         */
        private VideoParamsReader.Listener muxerCallback = new VideoParamsReader.Listener() {
            private long lastVideoUs = 0, lastAudioUs = 0;
            private int lastProgress = 0;

            @Override
            public void onStarted() {
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onResumed() {
            }

            @Override
            public void onFinished(String path, long durationUs, Exception e) {
                // Clearing running ends run's final wait.
                running = false;
                if (e != null) {
                    handleError(e);
                } else if (!failed) {
                    // A cancelled task's output is deleted, not reported, even when the muxer
                    // finished it.
                    if (cancelled) {
                        FileUtil.delete(new File(outputPath));

                        notifyStitchCancel(StitchTask.this);
                    } else {
                        notifyStitchStop(StitchTask.this, outputPath, durationUs);
                    }
                } else {
                    // Just delete output file, the error has been handled
                    FileUtil.delete(new File(outputPath));
                }
            }

            @Override
            public void onCancelled() {
                // A failed task has already reported its error, so only the file is removed.
                if (!failed) {
                    FileUtil.delete(new File(outputPath));

                    notifyStitchCancel(StitchTask.this);
                } else {
                    // just delete
                    FileUtil.delete(new File(outputPath));
                }
            }

            @Override
            public void onProgress(long currentUs, boolean fromMuxer) {
                long timeUs = currentUs;
                // fromMuxer true updates the video position, false the audio one.
                if (fromMuxer) {
                    lastVideoUs = currentUs;
                } else {
                    lastAudioUs = currentUs;
                }

                // With audio, progress is the mean of both positions: video at 3000000 and audio
                // at 2000000 over a 10000 ms total give 25.
                if (hasAudio) {
                    timeUs = (lastVideoUs + lastAudioUs) / 2;
                }

                int progress = (int) ((timeUs / (durationMs * 1000f)) * 100);
                if (progress > 100) {
                    progress = 100;
                }
                // Only changed percentages are posted, and values are capped at 100.
                if (progress != lastProgress) {
                    notifyStitchProgress(StitchTask.this, progress);
                    lastProgress = progress;
                }
            }

            @Override
            public void onProgressDone() {
                // Ensures a final 100 even when rounding left progress short.
                if (lastProgress < 100) {
                    notifyStitchProgress(StitchTask.this, 100);
                    lastProgress = 100;
                }
            }
        };

        /**
         * Pipeline events: track ends feed the wait loop in run, ready formats start the muxer,
         * and each encoded buffer is re-timed before it is written.
         */
        private MediaPipeline.PipelineListener composerCallback = new MediaPipeline.PipelineListener() {
            @Override
            public void onError(MediaPipeline pipeline, Exception e, boolean audio) {
                // Any pipeline error ends the whole stitch.
                handleError(e);
            }

            @Override
            public void onFinished(MediaPipeline pipeline, boolean audio) {
                // The pipeline reports whether the track is audio.
                boolean isVideoTrack = !audio;
                // Locks the task, the same monitor the wait loop in run holds while it checks
                // these flags.
                synchronized (StitchTask.this) {
                    if (isVideoTrack) {
                        videoDone = true;
                    } else {
                        audioDone = true;
                    }
                }
            }

            @Override
            public void onFormatsReady(MediaPipeline pipeline, MediaFormat af, MediaFormat vf) {
                // A stopped muxer takes no new tracks.
                if (muxer.isStopped()) {
                    return;
                }

                try {
                    // Audio is added before video when both are present, and the muxer starts once
                    // the tracks are in.
                    if (af != null) {
                        muxer.addTrack(new TrackFormat(af));
                    }
                    if (vf != null) {
                        // The output track is written with rotation 0 in place of the encoder's
                        // value.
                        if (vf.containsKey("rotation-degrees")) {
                            vf.setInteger("rotation-degrees", 0);
                        }
                        muxer.addTrack(new TrackFormat(vf));
                    }
                    muxer.start();
                    muxer.begin();
                } catch (Exception e) {
                    e.printStackTrace();
                    handleError(e);
                }
            }

            @Override
            public void onStarted(MediaPipeline pipeline, boolean audio) {
            }

            @Override
            public void onBuffer(MediaPipeline pipeline, MediaBuffer buffer, boolean audio) {
                // The pipeline reports whether the track is audio.
                boolean isVideoTrack = !audio;
                // After a failure, buffers are released and not written.
                if (failed) {
                    buffer.release();
                    return;
                }

                // A clip's own encoder end is not the file's end, as later clips follow: the video
                // track ends when the video sink ends (onStopped).
                if (isVideoTrack) {
                    buffer.info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                // Moves the sample onto the output timeline; both the buffer time and its codec
                // info carry the new value.
                long measurePts = updatePts(buffer.timeUs, isVideoTrack);
                buffer.timeUs = measurePts;
                buffer.info.presentationTimeUs = measurePts;
                muxer.writeSample(isVideoTrack, buffer);
            }

            @Override
            public void onStopped(MediaPipeline pipeline, boolean audio) {
                // A sink's end ends its track in the muxer. The video sink tells its end only
                // here, so a copied clip, which brings no encoder end, still ends the file.
                muxer.writeSample(!audio, MediaBuffer.createEndOfStream());
            }
        };

        /**
         * Adds each forward step of the input timestamp to the running output time: with base
         * 5030000, inputs 0, 40000 and 80000 give 5030000, 5070000 and 5110000. An input below the
         * last one returns the current time unchanged, so output timestamps never go back.
         */
        private synchronized long updatePts(long pts, boolean isVideoFormat) {
            if (isVideoFormat) {
                if (pts >= lastVideoPtsUs) {
                    if (lastVideoPtsUs >= 0) {
                        videoPtsUs += (pts - lastVideoPtsUs);
                    }
                    lastVideoPtsUs = pts;
                }
                return videoPtsUs;
            } else {
                if (pts >= lastAudioPtsUs) {
                    if (lastAudioPtsUs >= 0) {
                        audioPtsUs += (pts - lastAudioPtsUs);
                    }
                    lastAudioPtsUs = pts;
                }
                return audioPtsUs;
            }
        }
    }

    /**
     * A null stitchTask, after cancel or a final notification, lets any task's events through;
     * otherwise only the current task's get through.
     */
    private synchronized boolean isCurrentTask(StitchTask task) {
        return stitchTask == null || stitchTask == task;
    }

    private synchronized void notifyStitchStart(final StitchTask task) {
        if (isCurrentTask(task)) {
            final StitchListener callback = listener;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStitchStart();
                    }
                });
            }
        }
    }

    /**
     * Start and progress events leave started and stitchTask untouched.
     */
    private synchronized void notifyStitchProgress(final StitchTask task, final int progress) {
        if (isCurrentTask(task)) {
            final StitchListener callback = listener;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStitchProgressUpdate(progress);
                    }
                });
            }
        }
    }

    private synchronized void notifyStitchStop(final StitchTask task, final String outputPath, final long durationUs) {
        if (isCurrentTask(task)) {
            // A final event clears started and stitchTask, so start may be called again.
            started = false;
            stitchTask = null;

            // The listener is read under the stitcher's lock, and the call runs later on the
            // handler's thread.
            final StitchListener callback = listener;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStitchStop(outputPath, durationUs);
                    }
                });
            }
        }
    }

    private synchronized void notifyStitchCancel(final StitchTask task) {
        if (isCurrentTask(task)) {
            started = false;
            stitchTask = null;

            final StitchListener callback = listener;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStitchCancel();
                    }
                });
            }
        }
    }

    private synchronized void notifyStitchError(final StitchTask task, final Exception e) {
        if (isCurrentTask(task)) {
            started = false;
            stitchTask = null;

            final StitchListener callback = listener;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStitchError(e);
                    }
                });
            }
        }
    }

    /**
     * One input entry: kind 1 is a file whose source is a path, 16 a segment, and 256 an image
     * whose source may be a TimedSource; times are in microseconds.
     */
    public static class StitchSource<T> {
        /**
         * kind defaults to a file and is not set by the constructor; width and height are read
         * only for segments.
         */
        public int kind = 1, width, height;
        public long startTimeUs, endTimeUs;
        public T source; // a file path for file sources
        public float speed; // clip audio volume (1 = as recorded)
        public int rotation;
        public RectF cropRect;
        public boolean scaleToFit;
        public FilterType filterParams;
        public List<SpeedConfig> videoEffects;
        public List<MosaicConfig> audioEffects;
        public boolean enabled, ready;

        public BackgroundSource overlay;
        /**
         * UNKNOWN, the constructor default, defers to the task's default scale type.
         */
        public ScaleUtil.ScaleType scaleMode;

        public StitchSource(T src, long start, long end, float speedRate, int rotation,
                            RectF crop, boolean scaleToFit,
                            FilterType filterParams, List<SpeedConfig> videoEffects, List<MosaicConfig> audioEffects ) {
            source = src;
            startTimeUs = start;
            endTimeUs = end;
            this.speed = speedRate;
            this.rotation = rotation;
            this.filterParams = filterParams;
            cropRect = crop;
            this.scaleToFit = scaleToFit;
            this.videoEffects = videoEffects;
            this.audioEffects = audioEffects;

            enabled = true;
            ready = true;
            scaleMode = ScaleUtil.ScaleType.UNKNOWN;
        }

        public boolean isFile() {
            return kind == 1;
        }

        public boolean isSegment() {
            return kind == 16;
        }

        public boolean isImage() {
            return kind == 256;
        }
    }

    /**
     * Config of video stitcher, you can set it in {@link VideoStitcher#startWithConfig(String, StitchConfig)}.
     */
    public static class StitchConfig {
        public List<StitchSource> sources;
        public List<MixInput> filters;
        public List<LayerItem> effects;

        /**
         * A width, height or bitrate of -1 leaves the probed value in effect.
         */
        public int width = -1, height = -1;
        public int bitrate = -1;
    }

    /**
     * Callbacks run on the looper of the thread that called start, or on the main looper; progress
     * is a percentage from 0 to 100, and onStitchStop receives the output path and the muxer's
     * duration in microseconds.
     */
    public interface StitchListener {
        void onStitchStart();

        void onStitchProgressUpdate(int progress);

        void onStitchStop(String finalPath, long durationUs);

        void onStitchCancel();

        void onStitchError(Exception e);
    }
}
