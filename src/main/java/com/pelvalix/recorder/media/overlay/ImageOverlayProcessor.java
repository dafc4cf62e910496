/*
 * Turns one still image into an encoded video clip. checkPrerequisites loads the image from a
 * Bitmap, a file path, a resource id or a BitmapProvider. prepare builds a VideoEncoder whose
 * listener is bound to a dedicated HandlerThread, wraps the encoder's input surface, and sets up
 * an EditSurface with the layer manager and the optional SourceQueue, TimeSlotSelector and
 * MosaicTimeline. handlePostedMessage then repeatedly paints the image onto the EditSurface's
 * Surface, renders it and writes it to the encoder at fixed intervals until the clip duration is
 * passed. Encoded buffers, format changes, errors and completion reach the base class through the
 * listener, while finish and releaseResources free the image, the watermark and the thread.
 */
package com.pelvalix.recorder.media.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.pelvalix.recorder.media.encode.video.VideoEncoder;
import com.pelvalix.recorder.media.encode.background.SourceQueue;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.layer.item.provider.BitmapProvider;
import com.pelvalix.recorder.media.encode.mosaic.MosaicTimeline;
import com.pelvalix.recorder.media.encode.selector.TimeSlotSelector;
import com.pelvalix.recorder.media.gl.EncoderInputSurface;
import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.core.MediaEncoder;
import com.pelvalix.recorder.media.util.BitmapUtil;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

public class ImageOverlayProcessor extends BaseVideoProcessor {
    private String name;
    private ProcessFormat params;
    private EditSurface renderer;
    private VideoEncoder encoder;
    private EncoderInputSurface feeder;
    private Surface surface;
    private HandlerThread encoderHandlerThread;
    private int frameRate;
    private LayerManager transform;
    private SourceQueue overlay;
    private TimeSlotSelector imageCache;
    private MosaicTimeline textOverlay;
    /**
     * Clip length in microseconds, fixed in prepare; the frame loop stops once its frame clock
     * passes it.
     */
    private long durationUs;
    /**
     * Source image; prepare may replace it with a downscaled copy before its size is given to the
     * renderer.
     */
    private Bitmap bitmap;
    /**
     * Set by initSync once the bitmap has been handed out, so recycleBitmap leaves it alone.
     */
    private boolean bitmapConsumed = false;
    /**
     * Output timestamp in microseconds given to the renderer and feeder; advanced by advanceTime
     * and set directly by seekTo.
     */
    private long accumulatedTime = 0;
    /**
     * Last loop time seen by advanceTime; -1 means none yet, so the first call only records it.
     */
    private long lastInputTime = -1;
    private MediaEncoder.EncoderListener encoderListener = new MediaEncoder.EncoderListener() {

        @Override
        public void onStarted(MediaEncoder encoder, boolean isAudio) {

        }

        @Override
        public void onFormatSet(MediaEncoder encoder, boolean isAudio, MediaFormat format) {

        }

        @Override
        public void onFinished(MediaEncoder encoder, boolean isAudio) {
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
        public void onBuffer(MediaEncoder encoder, boolean isAudio, MediaBuffer data) {
            // Buffers that arrive after the processor has stopped are released here instead of
            // being passed to emitBuffer.
            if (!isRunning()) {
                data.release();
                return;
            }
            emitBuffer(data, false);
        }

        @Override
        public void onKeyFrameFound(MediaEncoder encoder, boolean isAudio) {
            Logger.log("imso", "encoder finish finding key frame!");
            if (!isRunning()) {
                return;
            }
            signalEos();
        }
    };

    public ImageOverlayProcessor(String name, ProcessFormat params,
                                 LayerManager transform) {
        this.name = name;
        this.params = params;
        this.transform = transform;
        // Each helper is created only when its config is present; otherwise it stays null and the
        // renderer is handed null for that layer.
        if (params.dynamicCropConfig != null) {
            overlay = new SourceQueue(params.dynamicCropConfig);
            overlay.setMode(params.dynamicCropConfig.scaleMode);
        }
        if (params.watermark != null) {
            imageCache = new TimeSlotSelector(params.watermark);
        }
        if (params.subtitles != null && !params.subtitles.isEmpty()) {
            textOverlay = new MosaicTimeline(params.subtitles);
        }
    }

    public Bitmap initSync() {
        bitmapConsumed = true;
        return bitmap;
    }

    @Override
    protected boolean checkPrerequisites() {
        if (params == null || params.source == null) {
            return false;
        }
        // An Integer source is read as a resource id; file and resource loads are given
        // params.width * params.height, the output pixel count, as their second argument.
        if (params.source instanceof Bitmap) {
            bitmap = (Bitmap) params.source;
        } else if (params.source instanceof String) {
            bitmap = BitmapUtil.loadFileBitmap((String) params.source, params.width * params.height);
        } else if (params.source instanceof Integer) {
            bitmap = BitmapUtil.loadResourceBitmap((int) params.source,
                    params.width * params.height);
        } else if (params.source instanceof BitmapProvider) {
            bitmap = ((BitmapProvider) params.source).createBitmap(null);
        }
        // An unrecognised source type leaves bitmap null, so the processor refuses to start.
        if (bitmap == null) {
            return false;
        }
        signalEos();
        params.rangeStartUs = Math.max(params.rangeStartUs, 0);
        return true;
    }

    @Override
    protected boolean onResume() {
        if (encoder != null) {
            encoder.resume();
            // arg1 is 0, which handlePostedMessage reads as not draining, so the frame loop runs.
            postMessage(0, 0, null);
            return true;
        }
        return false;
    }

    @Override
    protected boolean prepare() {
        // Example: a range of 1,000,000 to 4,000,000 gives 3,000,000 µs; an empty or inverted
        // range falls back to 3,000,000 µs, three seconds.
        durationUs = params.rangeEndUs - params.rangeStartUs;
        durationUs = durationUs > 0 ? durationUs : 1000 * 1000 * 3L;
        params.rangeStartUs = Math.max(params.rangeStartUs, 0);
        params.rangeEndUs = params.rangeEndUs < 0 ?
                durationUs : Math.min(durationUs, params.rangeEndUs);
        // Without a positive frame rate, 1000 / 40 = 25 fps is used.
        frameRate = params.frameRate > 0 ? params.frameRate : 1000 / 40;
        encoder = new VideoEncoder(params.width, params.height,
                params.bitrate, frameRate,
                params.profile, params.level);
        encoderHandlerThread = new HandlerThread("VideoProcessorEnc");
        encoderHandlerThread.start();
        Handler encoderHandler = new Handler(encoderHandlerThread.getLooper());
        // The listener is registered with a handler on this thread.
        encoder.setListener(encoderListener, encoderHandler);
        try {
            if (encoder.prepare()) {
                feeder = new EncoderInputSurface(encoder.getSurface());
                feeder.start();
                // Scaling must happen before the EditSurface is built, because its input size is
                // taken from the final bitmap.
                bitmap = scaleBitmap(bitmap);
                Size encodeSize = encoder.getSize();
                renderer = new EditSurface(encodeSize.getWidth(),
                        encodeSize.getHeight(), bitmap.getWidth(), bitmap.getHeight());
                renderer.setOverlay(transform);
                renderer.setBackground(overlay);
                renderer.setMosaic(textOverlay);
                renderer.setSelector(imageCache);
                renderer.setScaleType(params.scaleType);
                renderer.setRotation(params.rotation);
                renderer.setCropArea(params.crop, params.keepAspect);
                // The frame loop draws into this Surface with a software Canvas, and the renderer
                // then takes the frame in through updateTexImage.
                surface = renderer.getSurface();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the callback thread when the encoder fails to prepare or anything in the setup
        // throws.
        encoderHandlerThread.quitSafely();
        return false;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Example: with a 4096 limit, an 8000x6000 image gets a scale of 4096 / 8000 = 0.512 and
        // becomes 4096x3072; a limit of 0 or less skips scaling.
        int maxBitmapSize = GlUtils.getMaxTextureSize();
        if (maxBitmapSize > 0 && (bitmap.getWidth() > maxBitmapSize || bitmap.getHeight() > maxBitmapSize)) {
            float scale = (float) maxBitmapSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

    private void releaseWatermarkAndCache() {
        // A Bitmap watermark is recycled and its reference cleared, then imageCache is cleared.
        if (params != null && params.watermark != null
                && params.watermark.src instanceof Bitmap) {
            ((Bitmap) params.watermark.src).recycle();
            params.watermark.src = null;
        }
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    public void recycleBitmap() {
        // A caller-supplied Bitmap source and a bitmap already handed out by initSync are not
        // recycled; the field is cleared in every case.
        if (!(params.source instanceof Bitmap) && !bitmapConsumed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    @Override
    protected void releaseResources() {
        // Feeder and renderer are nulled so that the frame loop's null check skips drawing after
        // release.
        if (encoder != null) {
            encoder.release();
        }
        if (feeder != null) {
            feeder.release();
            feeder = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after the base finish, then frees the image resources and stops the callback thread
        // created in prepare.
        releaseWatermarkAndCache();
        recycleBitmap();
        if (overlay != null) {
            overlay.clear();
        }
        if (encoderHandlerThread != null) {
            encoderHandlerThread.quitSafely();
        }
    }

    @Override
    protected boolean notifyFinished() {
        signalEos();
        return super.notifyFinished();
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    // Adds the elapsed time since the last input; timestamps going backwards are ignored.
    private synchronized long advanceTime(long presentationTimeUs) {
        // Example: from accumulatedTime 0, calls with 0, 40,000 and 80,000 return 0, 40,000 and
        // 80,000; a later call with 20,000 returns 80,000 unchanged.
        if (presentationTimeUs >= lastInputTime) {
            if (lastInputTime >= 0) {
                accumulatedTime += (presentationTimeUs - lastInputTime);
            }
            lastInputTime = presentationTimeUs;
        }
        return accumulatedTime;
    }

    @Override
    public synchronized void seekTo(long presentationTimeUs) {
        // Seeking is ignored while frames are being produced; otherwise both the subtitle timeline
        // offset and the output clock move to the new position, and lastInputTime is kept.
        if (isRunning()) {
            return;
        }
        if (textOverlay != null) {
            textOverlay.setTimeOffset(presentationTimeUs);
        }
        accumulatedTime = presentationTimeUs;
    }

    @Override
    protected void handlePostedMessage(Message msg) {
        // An arg1 of 1 skips frame production and only drains the encoder.
        boolean draining = msg.arg1 == 1;
        long presentationUs = 0;
        // Example: at 25 fps the step is 40,000 µs, so a 3,000,000 µs clip yields frames at 0
        // through 3,000,000, 76 in all.
        long interval = 1000 * 1000 / frameRate;
        while (!draining) {
            try {
                // presentationUs restarts at 0 on each message; advanceTime maps it onto the
                // running output clock.
                long time = advanceTime(presentationUs);
                if (renderer != null && feeder != null) {
                    // The canvas is filled with black first, so any area the image does not cover
                    // is black.
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                    renderer.setFrameTime(-1);
                    renderer.updateTexImage();
                    renderer.renderFrame(time);
                    feeder.setPresentationTime(time * 1000); //micros to nanos
                    feeder.writeFrame();
                    // Asks the encoder to drain after each frame written.
                    encoder.requestDrain();
                    presentationUs += interval;
                    if (presentationUs > durationUs) {
                        draining = true;
                    }
                }
            } catch (Exception e) {
                // A failure reports the error and leaves the loop; the final drain below still
                // runs.
                notifyError(e);
                break;
            }
        }
        encoder.drain();
    }

}
