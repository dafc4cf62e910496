/*
 * Produces an edited H.264 track from an MP4 file, either by copying the compressed samples
 * unchanged or by decoding, drawing overlays and re-encoding them. prepare() reads the source
 * format and uses needToProcess() to choose a path. Copy mode keeps the extractor and seeks it.
 * Transcode mode drops the extractor, and a decoder renders onto an EditSurface whose output is
 * written to the encoder's input surface. A mixed mode re-encodes the head of the range up to a
 * key frame and then hands over to the extractor. Decoded frames are filtered on the decoder's
 * callback thread and then posted to the processor thread, where processFrame() remaps time, fills
 * gaps, renders and drains the encoder. Both paths take output timestamps from
 * accumulateTimestamp().
 */
package com.pelvalix.recorder.media.overlay;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvalix.recorder.media.encode.core.MediaEncoder;
import com.pelvalix.recorder.media.decoder.base.AudioDecoder;
import com.pelvalix.recorder.media.decoder.impl.FrameRenderer;
import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.encode.video.VideoEncoder;
import com.pelvalix.recorder.media.encode.background.SourceQueue;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.mosaic.MosaicTimeline;
import com.pelvalix.recorder.media.encode.selector.TimeSlotSelector;
import com.pelvalix.recorder.media.gl.EncoderInputSurface;
import com.pelvalix.recorder.media.mp4.Mp4Parser;
import com.pelvalix.recorder.media.mp4.box.AvcDecoderConfig;
import com.pelvalix.recorder.media.pipeline.TrackExtractor;
import com.pelvalix.recorder.media.speed.SpeedHelper;
import com.pelvalix.recorder.media.analytics.Analytics;
import com.pelvalix.recorder.media.util.AvcProfileUtil;
import com.pelvalix.recorder.media.util.BitmapUtil;
import com.pelvalix.recorder.media.util.CodecFormatUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;
import java.nio.ByteBuffer;

public class VideoEditProcessor extends BaseVideoProcessor{
    private static final String TAG = "vpsr";

    private int width,height;
    private int srcProfile,srcLevel;
    private AvcDecoderConfig srcSps;
    private String mimeType;
    /**
     * Limits how often frames are kept in fast-forward segments.
     */
    private FrameRateLimiter frameRateLimiter;
    /**
     * A non-null extractor means copy or mixed mode, and many branches below test this.
     */
    private TrackExtractor extractor;
    /**
     * Current output timestamp, always keep increase (ignoring seek)
     */
    private long timeOffsetUs = 0;
    /**
     * Last input frame timestamp on source media
     */
    private long lastInputUs = -1;
    /**
     * Last output frame timestamp
     */
    private long lastOutputUs = -1;
    private FrameRenderer renderer;
    private VideoEncoder encoder;
    private EditSurface frameEditor;
    private EncoderInputSurface trackWriter;
    private MediaFormat sourceFormat;
    /**
     * Maps source timestamps to output timestamps using the speed segments, and reports the speed
     * at a given time.
     */
    private SpeedHelper timeline;

    /**
     * Pixels read back from the final rendered frame, which getLastFrame() turns into a bitmap.
     */
    private ByteBuffer pixelBuffer;
    private String path;
    /** processor configuration*/
    private ProcessFormat config;
    /** overlay layers drawn onto the frames */
    private LayerManager timeStampGuard;
    /** dynamic background source*/
    private SourceQueue cropChecker;
    /** watermark covering*/
    private TimeSlotSelector watermarkRenderer;
    /** subtitle*/
    private MosaicTimeline textRenderer;
    private int srcBitrate;
    private HandlerThread encoderThread;

    /**
     * Each helper is created only when the config supplies its data; a null helper means
     * needToProcess() finds nothing of that kind to draw.
     */
    public VideoEditProcessor(String path, ProcessFormat config, LayerManager timeStampGuard) {
        this.path = path;
        this.config = config;
        this.timeStampGuard = timeStampGuard;
        if (config.dynamicCropConfig != null){
            this.cropChecker = new SourceQueue(config.dynamicCropConfig);
            cropChecker.setMode(config.dynamicCropConfig.scaleMode);
        }
        if (this.config.watermark != null) {
            this.watermarkRenderer = new TimeSlotSelector(config.watermark);
        }

        if (config.subtitles != null && !config.subtitles.isEmpty()) {
            this.textRenderer = new MosaicTimeline(config.subtitles);
        }
    }

    /**
     * Returns true in three cases: a copy whose key frame aligned start lies close enough to the
     * requested start; a decode and encode pipeline that set up correctly; or a failed pipeline
     * while the extractor still exists, which falls back to copying.
     */
    @Override
    protected boolean prepare() {
        // Holds the end of the part to decode. It is set to the clamped end once the duration is
        // known, and the copy branch below may move it earlier.
        long encodeEndUs = config.rangeEndUs;
        extractor = new TrackExtractor(path,false);
        sourceFormat = extractor.prepare();
        if (sourceFormat != null){
            timeline = new SpeedHelper(config.speeds);
            frameRateLimiter = new FrameRateLimiter(config.frameRate);
            width = sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
            height = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);
            mimeType = sourceFormat.getString(MediaFormat.KEY_MIME);
            srcSps = CodecFormatUtil.getAvcConfig(sourceFormat);
            // The value -1 makes the srcProfile check in needToProcess() fail, which forces a
            // transcode when no AVC config is found.
            if (srcSps != null){
                srcProfile = AvcProfileUtil.profileToFlag(srcSps.profileIndication);
                srcLevel = AvcProfileUtil.levelToFlag(srcSps.levelIndication);
            } else {
                srcProfile = -1;
                srcLevel = -1;
            }
            Logger.log(TAG, "mSrcProfile:" + srcProfile + " mSrcLevel:" + srcLevel);
            Logger.log(TAG, "mSrcSPS:" + srcSps);
            Mp4Parser mp4Parser = new Mp4Parser();
            try {
                // The source bitrate is read from the container; any exception while parsing fails
                // prepare.
                mp4Parser.open(path);
                srcBitrate = mp4Parser.getVideoTrack().format.bitrate;
            } catch (Exception e){
                return false;
            }

            long duration = MediaFormatUtil.getLong(sourceFormat, MediaFormat.KEY_DURATION, 0);
            config.rangeStartUs = Math.max(config.rangeStartUs, 0);
            // Example: with a duration of 10000000 us, an end of -1 becomes 10000000 and an end of
            // 12000000 is clamped to 10000000.
            config.rangeEndUs = config.rangeEndUs >= 0 ? Math.min(duration, config.rangeEndUs) : duration;
            encodeEndUs = config.rangeEndUs;
            boolean needTranscode = needToProcess();
            // use key frame aligned seek if the format is compatible (just copy without decode/edit)
            Logger.log(TAG, "This video need" + (needTranscode? " " : " not ") + "process");

            if (!needToProcess()) {
                extractor.setListener(extractorListener);
                // key frame aligned seek (mode 2) just to get the correct time for encode starting point
                long keyFrameAlignedSeekUs, startUs = config.rangeStartUs;
                keyFrameAlignedSeekUs = extractor.seekTo(startUs, config.rangeEndUs, 2);
                // Example: a start of 2000000 and a key frame at 1700000 differ by 300000, which
                // is within 0.5 s. The start moves to 1700000 and only the extractor runs, with no
                // encoder.
                if (Math.abs(keyFrameAlignedSeekUs - startUs) <= 500000) {
                    config.rangeStartUs = keyFrameAlignedSeekUs;
                    return true;
                }

                Logger.log(TAG, "need precise seek");
                // accurate seek (mode 1)
                long accurateSeekUs = extractor.seekTo(startUs, config.rangeEndUs, 1);
                encodeEndUs = config.rangeEndUs;
                // A result past the start but before the end becomes the end of the re-encoded
                // head. A result at or before the start forces a full transcode, and a result at
                // or after the end leaves encodeEndUs at the range end.
                if (accurateSeekUs > startUs &&  accurateSeekUs < config.rangeEndUs) {
                    // seek range
                    encodeEndUs = accurateSeekUs;
                } else if (accurateSeekUs <= startUs) {
                    needTranscode = true;
                }
            }

            // Without an extractor the encoder listener finishes the job itself and onResume()
            // starts the decoder.
            if (needTranscode) {
                extractor.setListener(null);
                extractor.stop();
                extractor = null;
            }

            initAdsFrameInterval();

            // Example: targetBitrate -1, bitrate 4000000 and a source bitrate of 6000000 give
            // 6000000.
            final int targetBitrate = config.targetBitrate > 0 ? config.targetBitrate : Math.max(config.bitrate, srcBitrate);
            // init encoder and the decode/edit pipeline feeding it
            encoder = new VideoEncoder(config.width, config.height, targetBitrate, config.frameRate, config.profile, config.level);
            // Encoder callbacks run on their own thread, apart from the processor thread that
            // renders and drains.
            HandlerThread handlerThread = new HandlerThread("VideoProcessorEnc");
            handlerThread.start();
            encoderThread = handlerThread;
            encoder.setListener(encoderListener, new Handler(handlerThread.getLooper()));
            try {
                if (encoder.prepare()){
                    trackWriter = new EncoderInputSurface(encoder.getSurface());
                    trackWriter.start();

                    renderer = new FrameRenderer();
                    renderer.setSource(path);
                    final int rotation = MediaFormatUtil.getInt(sourceFormat, "rotation-degrees", 0);
                    // For 90 and 270 degrees the decoded width and height swap, so a 1920x1080
                    // source becomes a 1080x1920 editor input.
                    final boolean rotate90Degree = rotation == 90 || rotation == 270;
                    final Size outputSize = encoder.getSize();
                    frameEditor = new EditSurface(outputSize.getWidth(), outputSize.getHeight(),
                            rotate90Degree? height : width,
                            rotate90Degree? width : height);
                    frameEditor.setOverlay(timeStampGuard);
                    frameEditor.setBackground(cropChecker);
                    frameEditor.setMosaic(textRenderer);
                    frameEditor.setSelector(watermarkRenderer);
                    frameEditor.setScaleType(config.scaleType);
                    frameEditor.setRotation(config.rotation);
                    frameEditor.setCropArea(config.crop, config.keepAspect);
                    frameEditor.setFilterType(config.speedRange);

                    // The decoder renders into the editor's input surface, and processFrame()
                    // later pulls each image with updateTexImage().
                    renderer.setSurface(frameEditor.getSurface());
                    renderer.setListener(frameListener);
                    if (renderer.prepare()) {
                        // Seeks the renderer only; decoding starts in onResume().
                        renderer.seekTo(config.rangeStartUs, encodeEndUs);
                        return true;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Setup failed: the pipeline parts created so far are torn down before the fallback is
            // checked.
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            if (encoderThread != null) {
                encoderThread.quitSafely();
                encoderThread = null;
            }

            if (extractor != null) {
                // Falls back to copying the whole range from a key frame aligned start.
                config.rangeStartUs = extractor.seekTo(config.rangeStartUs, config.rangeEndUs, 2);
                return true;
            }
        } else {
            // No source format could be read, so the extractor is stopped and prepare fails.
            extractor.stop();
            extractor = null;
        }
        return false;
    }

    /**
     * Gap-fill spacing in microseconds; a value of 0 or below disables filling missing frames.
     */
    private long frameIntervalUs = -1;
    private void initAdsFrameInterval(){
        if (timeStampGuard != null){
            frameIntervalUs = timeStampGuard.getDuration();
            // Example: a layer duration of 20000 is raised to 30000; 0 or negative values stay and
            // turn filling off.
            if (frameIntervalUs > 0)
                frameIntervalUs = Math.max(frameIntervalUs, 30000L);
            Logger.log(TAG, "video ads frame time us = " + frameIntervalUs);
        }
    }

    @Override
    protected void releaseResources() {
        if (renderer != null){
            renderer.release();
        }
        if (encoder != null){
            encoder.release();
        }
        if (encoderThread != null){
            encoderThread.quitSafely();
            encoderThread = null;
        }
        if (extractor != null){
            extractor.stop();
        }
        if (trackWriter != null){
            trackWriter.release();
            trackWriter = null;
        }
        if (frameEditor != null){
            frameEditor.release();
            frameEditor = null;
        }
    }

    @Override
    protected boolean checkPrerequisites() {
        if (TextUtils.isEmpty(path) || !new File(path).exists())
            return false;
        if (config == null)
            return false;
        // Releases any previous run and quits its looper, so initSync() starts a fresh thread.
        signalEos();
        config.rangeStartUs = Math.max(config.rangeStartUs, 0);
        return true;
    }

    @Override
    protected boolean onResume() {
        // With a pipeline, the encoder is resumed and the decoder started; in pure copy mode only
        // the extractor starts; with neither, start fails.
        if (encoder != null && renderer != null){
            // Decoding starts only here, once the processor is started (as the image twin does).
            encoder.resume();
            renderer.start();
            return true;
        } else if (extractor != null){
            extractor.start();
            return true;
        }
        return false;
    }

    private MediaEncoder.EncoderListener encoderListener = new MediaEncoder.EncoderListener() {
        @Override
        public void onStarted(MediaEncoder encoder, boolean isAudio) {}

        @Override
        public void onFinished(MediaEncoder encoder, boolean isAudio) {
            // With an extractor present, completion comes from the extractor's onEnded instead.
            if (extractor == null)
                notifyFinished();
        }

        @Override
        public void onError(MediaEncoder encoder, boolean isAudio, Exception e) {
            notifyError(e);
        }

        @Override
        public int onFormatChanged(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            emitFormat(format);
            return 0;
        }

        @Override
        public void onBuffer(MediaEncoder encoder, boolean isAudio, MediaBuffer buffer) {
            if (!isRunning()) {
                buffer.release();
                return;
            }

            emitBuffer(buffer, false);
        }

        @Override
        public void onFormatSet(MediaEncoder encoder, boolean isAudio, MediaFormat format) {}

        @Override
        public void onKeyFrameFound(MediaEncoder encoder, boolean isAudio) {
            Logger.log(TAG, "encoder finish finding key frame!");
            if (!isRunning())
                return;

            if (extractor == null)
                signalEos();
            else {
                encoder.pause();
                extractor.start();
            }
        }
    };

    private TrackExtractor.ExtractListener extractorListener = new TrackExtractor.ExtractListener() {
        @Override
        public void onStarted(TrackExtractor extractor, boolean audio) {
            // Only in pure copy mode does the extractor report ready and the output format;
            // otherwise the decoder and the encoder report them.
            if (renderer == null){
                notifyReady();
                emitFormat(sourceFormat);
            }
        }

        @Override
        public void onEnded(TrackExtractor extractor, boolean audio) {
            notifyFinished();
        }

        @Override
        public void onBuffer(TrackExtractor extractor, boolean audio, MediaBuffer buffer) {
            // Copied samples go through the same speed mapping and offset as decoded frames, so
            // output time stays continuous across the handover.
            final long mapped = timeline.mapTime(buffer.timeUs);
            buffer.timeUs = accumulateTimestamp(mapped);
            buffer.info.presentationTimeUs = buffer.timeUs;
            emitBuffer(buffer,false);
        }
    };

    private AudioDecoder.DecoderListener frameListener = new AudioDecoder.DecoderListener() {
        // Once set, every later frame is posted with arg1 set to 1 and is treated as the last
        // frame.
        boolean keyFrameFound = false;

        @Override
        public void onReady(AudioDecoder decoder, boolean isVideo) {
            notifyReady();
        }

        @Override
        public void onError(AudioDecoder decoder, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onBuffer(AudioDecoder decoder, boolean isVideo, MediaBuffer buffer) {
            // filter too early frame for decoder flushing
            synchronized (VideoEditProcessor.this){
                if (!isRunning()){
                    buffer.release(false);
                    return;
                }

                // After a seek the decoder emits frames from before the start, and these are
                // dropped. In mixed mode a frame exactly at the start is dropped too, and once the
                // decoder reaches end of stream nothing is filtered.
                if (!decoder.isEos()
                        && (buffer.timeUs < config.rangeStartUs || (extractor != null && buffer.timeUs == config.rangeStartUs))) {
                    buffer.release(false);
                    return;
                }

                // In mixed mode the first key frame, or an end-of-stream frame in any mode, marks
                // the last frame to encode; flushing stops further decoder output.
                if ((extractor != null && (buffer.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                        || (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    keyFrameFound = true;
                    decoder.flush();
                }
            }

            // hand the frame over to the processor thread
            VideoEditProcessor.this.postMessage(keyFrameFound ? 1 : 0, 0, buffer);
        }

        @Override
        public void onKeyFrame(AudioDecoder decoder, boolean isVideo) {
            // find the first key frame
            if (keyFrameFound)
                return;
            Logger.log(TAG, "2 found key frame!");
            decoder.flush();
            // Posting a null buffer makes handlePostedMessage only signal end of stream to the encoder.
            VideoEditProcessor.this.postMessage(1,0, null);
        }

        @Override
        public void onInputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {}

        @Override
        public void onEnded(AudioDecoder decoder, boolean isVideo) {}

        @Override
        public void onOutputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {}
    };

    private void releaseCoverResources(){
        // Only a Bitmap watermark source is recycled and cleared; other source types are left as
        // they are.
        if (config != null && config.watermark != null){
            if (config.watermark.src instanceof Bitmap){
                ((Bitmap)config.watermark.src).recycle();
                config.watermark.src = null;
            }
        }
        if (watermarkRenderer != null)
            watermarkRenderer.clear();
    }

    @Override
    public void finish() {
        super.finish();
        releaseCoverResources();
        // The pixels kept for getLastFrame() are dropped here, so it returns null after finish().
        releasePendingBuffer();
        if (cropChecker != null)
            cropChecker.clear();
    }

    public ProcessFormat getConfig() {
        return config;
    }

    @Override
    protected boolean notifyFinished() {
        // Stops the processor and releases resources before the base class reports completion.
        signalEos();
        return super.notifyFinished();
    }

    private boolean needToProcess(){
        // Output time window of the range. Example: with timeOffsetUs 0 and a range of 2000000 to
        // 5000000 it is (0, 3000000), which is checked against the overlay layers and the
        // background frames.
        final Pair<Long,Long> output = new Pair<>(timeOffsetUs, timeOffsetUs + config.rangeEndUs - config.rangeStartUs);
        boolean hasFrameRateChanged = timeline.isSpeedUpRange(config.rangeStartUs, config.rangeEndUs);
        boolean spsEquals = srcSps != null && srcSps.equals(config.spsInfo);
        // Example: a source bitrate of 6000000 and a target of 5400000 differ by 600000, which is
        // more than 500000, so a transcode is needed.
        boolean bitrateChanged = config.targetBitrate > 0 && Math.abs(srcBitrate - config.targetBitrate) > 500000;
        Logger.log(TAG, "needToProcess:<" + width + ", " + config.width + ">, <"
                + height + " " + config.height + ">, <"
                + mimeType + ">, <"
                + srcProfile + " " + config.profile + ">, <"
                + srcLevel + " " + config.level + ">, <"
                + "rotation:" + config.rotation + ">, <"
                + "need rebuild fr:" + hasFrameRateChanged + ">"
                + "<sps equals:" + spsEquals + ">"
                + "<need reset bitrate:" + hasFrameRateChanged + ", " + srcBitrate + ", " + config.targetBitrate + ">");

        // Returns false, meaning the samples can be copied, only when every condition holds; a
        // single edit or format mismatch requires a transcode.
        return !(width == config.width
                && height == config.height
                && TextUtils.equals(mimeType, MediaFormat.MIMETYPE_VIDEO_AVC)
                && srcProfile != -1
                && srcProfile == config.profile
                && AvcProfileUtil.areFlagsCompatible(srcLevel, config.level)
                && config.rotation == 0
                && (config.crop == null || !(config.crop.width() > 0) || !(config.crop.height() > 0))
                && (timeStampGuard == null || !timeStampGuard.hasLayerIn(output))
                && (cropChecker == null || !cropChecker.hasFrame(output))
                && textRenderer == null
                && (config.speedRange == null || config.speedRange == FilterType.NONE)
                && !hasFrameRateChanged
                && (watermarkRenderer == null || !watermarkRenderer.isEnabled())
                && spsEquals
                && !bitrateChanged);
    }

    private synchronized long accumulateTimestamp(long sourceTs){
        // Example: with lastInputUs -1, an input of 1000000 only sets lastInputUs and returns the
        // offset unchanged; a following 1033000 adds 33000. Earlier inputs change neither field
        // and return the current offset.
        if (sourceTs >= lastInputUs) {
            if (lastInputUs >= 0)
                timeOffsetUs += (sourceTs - lastInputUs);
            lastInputUs = sourceTs;
        }
        return timeOffsetUs;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        if (isRunning())
            return;
        if (textRenderer != null)
            textRenderer.setTimeOffset(timeUs);
        timeOffsetUs = timeUs;
    }

    @Override
    protected void handlePostedMessage(Message msg) {
        // arg1 1 marks the last frame: it is processed if present, then the encoder gets end of
        // input unless that processing failed.
        boolean lastFrame = msg.arg1 == 1;
        if (!lastFrame)
            processFrame((MediaBuffer) msg.obj);
        else {
            // frame filtered, "obj" is null
            if (msg.obj != null && !processFrame((MediaBuffer) msg.obj))
                return;
            encoder.signalEndOfInput();
        }
    }

    private boolean processFrame(MediaBuffer buffer){
        // Empty buffers are released without drawing and still count as success.
        if (buffer.info.size <= 0) {
            buffer.release(false);
            return true;
        }

        boolean lastFrame = (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        long remappedTs = timeline.mapTime(buffer.timeUs);
        // drop too frequent fast forwarded frames
        if (timeline.getSpeedAt(buffer.timeUs) > 1 && frameRateLimiter.isOverTargetRate(remappedTs) && !lastFrame) {
            buffer.release(false);
            return true;
        }
        frameRateLimiter.recordFrame(remappedTs);
        long outputUs = accumulateTimestamp(remappedTs);
        // fill lost time stamp frame
        if (lastOutputUs < 0)
            lastOutputUs = outputUs;
        if (frameIntervalUs > 0 && outputUs - lastOutputUs >= frameIntervalUs * 3) {
            // Example: an interval of 40000, lastOutputUs 0 and outputUs 200000 give a gap of at
            // least 120000 and a fillCount of 5. Frames are tried at 40000 through 160000, and
            // each is drawn only where the layer manager can seek to it.
            int fillCount = (int) (1.f * (outputUs - lastOutputUs) / frameIntervalUs);
            Logger.log(TAG, "add frame count = " + fillCount);
            for (int i = 1; i < fillCount; i++){
                if (frameEditor != null && trackWriter != null){
                    long tmpUs = lastOutputUs + frameIntervalUs * i;
                    if (timeStampGuard != null && timeStampGuard.seekTo(tmpUs)){
                        Logger.log(TAG, "add a frame at = " + tmpUs);
                        frameEditor.renderFrame(tmpUs);
                        // Presentation time is given in nanoseconds, hence the factor of 1000.
                        trackWriter.setPresentationTime(tmpUs * 1000);
                        trackWriter.writeFrame();
                        encoder.drain();
                    }
                }
            }
        }

        // Releasing with true renders the decoded image to the editor surface before
        // updateTexImage() picks it up.
        buffer.release(true);
        try {
            if (frameEditor != null && trackWriter != null){
                frameEditor.updateTexImage();
                frameEditor.renderFrame(outputUs);

                if (lastFrame)
                    pixelBuffer = frameEditor.readPixels();
                trackWriter.setPresentationTime(outputUs * 1000);
                trackWriter.writeFrame();
                encoder.drain();
            }
        } catch (Exception e) {
            Analytics.logError("edit error", e);
            notifyError(e);
            return false;
        }

        // Only a frame that was rendered without error advances the base used for the gap fill.
        lastOutputUs = outputUs;
        return true;
    }

    public Bitmap getLastFrame(){
        // Copies the final frame's pixels into an ARGB_8888 bitmap of the encoder's output size
        // and returns it after BitmapUtil.flipBitmap.
        if (encoder != null && pixelBuffer != null && pixelBuffer.remaining() > 0){
            Bitmap bitmap = Bitmap.createBitmap(encoder.getSize().getWidth(), encoder.getSize().getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuffer);
            return BitmapUtil.flipBitmap(bitmap, true);
        }
        return null;
    }

    private void releasePendingBuffer(){
        if (pixelBuffer != null){
            pixelBuffer.clear();
            pixelBuffer = null;
        }
    }

    @Override
    protected boolean isReady() {
        return false;
    }
}
