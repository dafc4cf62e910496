/*
 * Grabs still frames from a video as Bitmaps by seeking a FrameRenderer decoder and capturing what
 * it draws onto a Surface owned by a background GL thread. Setting a source parses the MP4 for
 * frame times (skipped in sync-only mode), creates the decoder and applies any pending grab size,
 * which is held until the video size is known. getThumbnailAt seeks, then blocks on stateLock
 * until a decoder callback reports a decoded frame, the end or an error, and then asks DrawWrapper
 * for a Bitmap. The lock field guards the decoder and drawing surface, stateLock guards the decode
 * state, and thumbLock lets only one thumbnail request run at a time.
 */
package com.pelvalix.recorder.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvalix.recorder.media.decoder.base.AudioDecoder;
import com.pelvalix.recorder.media.decoder.impl.FrameRenderer;
import com.pelvalix.recorder.media.gl.GlRenderer;
import com.pelvalix.recorder.media.mp4.Mp4Parser;
import com.pelvalix.recorder.media.mp4.box.Mp4Track;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;
import com.pelvalix.recorder.media.util.ScaleUtil.ScaleType;
import com.pelvalix.recorder.media.util.Size;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * grab screenshots from video files
 */
public class VideoFrameGrabber {
    private static final String TAG = "dtgr";

    /**
     * decoding states shared between the grabbing thread and the decoder callbacks
     */
    private static final class State {
        /**
         * Set by onEnded when the stream runs out before a frame is delivered, which makes
         * decodeFrameAt return false.
         */
        static final int ENDED = 0;
        static final int FRAME_DECODED = 1;
        /**
         * Sticky: setStatus ignores every later status once this is set, and only setupDecoder
         * clears it by assigning -1 directly.
         */
        static final int STOPPING = 2;
        static final int ERROR = 3;
    }

    private String sourcePath;
    private FileDescriptor sourceFd;

    private Size grabRegion;
    private ScaleType grabMode = ScaleType.UNKNOWN;
    private long duration;
    /**
     * Ascending sample times in microseconds, sync samples when the track has them and otherwise
     * every frame; null when metadata was skipped or had no times.
     */
    private long[] frameTimes;
    private FrameRenderer decoder;
    private float grabScale = -1;
    private int grabWidth = -1;
    private int grabHeight = -1;
    private int maxSmallWidth = -1;
    private int maxSize = -1;
    private Size videoSize;
    private final Object lock = new Object();
    private DrawWrapper drawWrapper;
    /**
     * -1 means a decode is pending or idle; decodeFrameAt waits while it stays -1.
     */
    private int state = -1;
    private final Object stateLock = new Object();
    /**
     * When true, prepareSource skips MP4 parsing, so frameTimes stays null and sync-based seeks
     * always flush.
     */
    private boolean syncOnly = false;
    private final Object thumbLock = new Object();
    /**
     * Timestamp of the last buffer the decoder delivered, used by requestSeek to decide whether
     * decoding can continue forward without a flush.
     */
    private long presentationTime = -1;

    public void setSyncOnly(boolean value) {
        syncOnly = value;
    }

    public void setDataSource(String path) throws IOException {
        synchronized (lock) {
            sourcePath = path;
            sourceFd = null;
            prepareSource();
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        synchronized (lock) {
            sourceFd = fd;
            sourcePath = null;
            prepareSource();
        }
    }

    private void prepareSource() throws IOException {
        // Sync-only mode needs just the decoder; otherwise the MP4 metadata must also parse, and
        // either failure ends in an IOException naming the path or descriptor.
        if ((syncOnly || readMetadata()) && setupDecoder())
            return;
        String source = sourcePath != null ? sourcePath : "" + sourceFd;
        throw new IOException("Video " + source + " cannot be parsed.");
    }

    /**
     * specify the size of the content  to be grabbed
     */
    public void setGrabSize(int width, int height) throws IOException {
        synchronized (lock) {
            // An explicit size replaces any pending scale, max-size or region request, and values
            // that are not positive leave that dimension unchanged.
            grabScale = -1;
            maxSmallWidth = -1;
            maxSize = -1;
            grabRegion = null;
            boolean modified = false;
            if (width > 0 && width != grabWidth) {
                grabWidth = width;
                modified = true;
            }
            if (height > 0 && height != grabHeight) {
                grabHeight = height;
                modified = true;
            }
            // The surface is rebuilt only when a dimension actually changed and a decoder already
            // exists; before a source is set the values are kept and setVideoSize keeps them
            // because they are no longer -1.
            if (modified && decoder != null) {
                if (!rebuildDrawWrapper())
                    throw new IOException("Size " + width + "x" + height + " cannot be set");
            }
        }
    }

    /**
     * specify the scale of the content  to be grabbed
     */
    public void setGrabScale(float scale) throws IOException {
        if (scale <= 0)
            return;
        synchronized (lock) {
            // Without a video size the scale is only stored; setVideoSize calls this method again
            // once the decoder reports dimensions.
            if (videoSize == null) {
                grabScale = scale;
                grabWidth = -1;
                grabHeight = -1;
                maxSmallWidth = -1;
                maxSize = -1;
                grabRegion = null;
                return;
            }
            int width = (int) (videoSize.getWidth() * scale);
            int height = (int) (videoSize.getHeight() * scale);
            // Rounds up to a multiple of 16, e.g. a 1920x1080 video at scale 0.3 gives 576x324,
            // grabbed as 576x336.
            grabWidth = (width + 15) & ~0xf;
            grabHeight = (height + 15) & ~0xf;
            if (decoder != null) {
                if (!rebuildDrawWrapper())
                    throw new IOException("Scale " + scale + " cannot be set");
            }
            Logger.log(TAG, "[setGrabScale]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * compare the smaller of the width and height of the content with the specified value,
     * if the smaller value > the specified value, then  all size of the content will be scaled
     * and the smaller side = the specified value, otherwise the content keep original size
     */
    public void setGrabMaxSmallWidth(int maxSmallWidth) throws IOException {
        if (maxSmallWidth < 0) return;
        synchronized (lock) {
            if (videoSize == null) {
                this.maxSmallWidth = maxSmallWidth;
                maxSize = -1;
                grabScale = -1;
                grabWidth = -1;
                grabHeight = -1;
                grabRegion = null;
                return;
            }
            int widthSmall = Math.min(videoSize.getWidth(), videoSize.getHeight());
            // Only shrinks: a video whose shorter side is already within the limit keeps its
            // current grab size, e.g. 1920x1080 with limit 720 becomes 1280x720, while limit 1080
            // leaves it unchanged.
            if (widthSmall > maxSmallWidth) {
                fitGrabSize(videoSize.getWidth(), videoSize.getHeight(), maxSmallWidth, videoSize.getWidth() > videoSize.getHeight());
                if (null != decoder) {
                    if (!rebuildDrawWrapper())
                        throw new IOException("Max small width " + maxSmallWidth + " cannot be set");
                }
            }
            Logger.log(TAG, "[setGrabMaxSmallWidth]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * compare the max of the  widths and heights of the content  and the specified value,
     * if the max value > the specified value, then  all size of the content will be scaled
     * and the max of the new widths or heights = the specified value, otherwise the content keep original size
     */
    public void setGrabMaxSize(int maxSize) throws IOException {
        if (maxSize < 0) return;
        synchronized (lock) {
            if (videoSize == null) {
                this.maxSize = maxSize;
                maxSmallWidth = -1;
                grabScale = -1;
                grabWidth = -1;
                grabHeight = -1;
                grabRegion = null;
                return;
            }
            int computeSize = Math.max(videoSize.getWidth(), videoSize.getHeight());
            if (computeSize > maxSize) {
                // The flag is true for portrait video, so fitGrabSize caps the height, the longer
                // side; e.g. 1080x1920 with limit 1280 gives 720x1280, and 1920x1080 gives
                // 1280x720.
                fitGrabSize(videoSize.getWidth(), videoSize.getHeight(), maxSize, videoSize.getWidth() < videoSize.getHeight());
                if (decoder != null) {
                    if (!rebuildDrawWrapper())
                        throw new IOException("Max size " + maxSize + " cannot be set");
                }
            }
            Logger.log(TAG, "[setGrabMaxSize]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * grab content into the specified region
     */
    public void grabInto(int width, int height, ScaleType scaleType) throws IOException {
        if (width <= 0 || height <= 0) {
            return;
        }
        synchronized (lock) {
            if (videoSize == null) {
                grabRegion = new Size(width, height);
                grabMode = scaleType;
                maxSize = -1;
                maxSmallWidth = -1;
                grabScale = -1;
                grabWidth = -1;
                grabHeight = -1;
                return;
            }
            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            // A video that already fits inside the region is drawn without a scale mode and keeps
            // its grab size.
            if (videoWidth <= width && videoHeight <= height) {
                grabMode = ScaleType.UNKNOWN;
            } else {
                // The region itself, rounded up to multiples of 16, becomes the grab size and
                // scaleType decides how the video is placed in it.
                grabWidth = (width + 15) & ~0xf;
                grabHeight = (height + 15) & ~0xf;
                grabMode = scaleType;
                if (decoder != null) {
                    if (!rebuildDrawWrapper())
                        throw new IOException("Grab into " + width + "x" + height + " cannot be set");
                }
            }
            Logger.log(TAG, "[grabInto]: " + grabWidth + "x" + grabHeight + " " + width + "x" + height);
        }
    }

    /**
     * thumbnail Bitmap at the given time
     *
     * @return Bitmap
     */
    public Bitmap getThumbnailAt(long timeUs, boolean fastParsing) {
        long startTime = System.currentTimeMillis();
        // thumbLock serializes requests so one seek-and-capture cycle finishes before the next
        // seek starts.
        synchronized (thumbLock) {
            if (decodeFrameAt(timeUs, fastParsing)) {
                Bitmap bitmap = grabBitmap();
                Logger.log(TAG, "getThumbnailBitmapAt cost " + (System.currentTimeMillis() - startTime) + "ms");
                return bitmap;
            }
            return null;
        }
    }

    public void release() {
        // Marking STOPPING first wakes a thread blocked in decodeFrameAt, so it returns false
        // instead of waiting on a decoder that is about to go away.
        setStatus(State.STOPPING);
        synchronized (lock) {
            Logger.log(TAG, "release video decoder and draw wrapper");
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (drawWrapper != null) {
                drawWrapper.quit();
                drawWrapper = null;
            }
        }
    }

    public void releaseThumbGrabber() {
        Logger.log(TAG, "release thumb grabber");
        release();
    }

    /**
     * Caps the height when isLandscape is true, otherwise the width, and scales the other side by
     * the original aspect ratio; a side already within maxSize is kept, so nothing is enlarged.
     */
    private void fitGrabSize(int width, int height, int maxSize, boolean isLandscape) {
        int computeWidth;
        int computeHeight;
        if (isLandscape) {
            computeHeight = height > maxSize ? maxSize : height;
            computeWidth = (int) (width / (float) height * computeHeight);
        } else {
            computeWidth = width > maxSize ? maxSize : width;
            computeHeight = (int) (height / (float) width * computeWidth);
        }

        // round up to a multiple of 16
        grabWidth = (computeWidth + 15) & ~0xf;
        grabHeight = (computeHeight + 15) & ~0xf;
    }

    /**
     * read content infos
     */
    private boolean readMetadata() {
        try {
            Mp4Parser parser = new Mp4Parser();
            if (sourcePath != null)
                parser.open(sourcePath);
            else
                parser.open(sourceFd);
            Mp4Track track = parser.getVideoTrack();
            if (track == null) {
                return false;
            }

            long[] syncs = track.sampleBatch.syncSampleTimes;
            long[] frames = track.sampleBatch.timesUs;
            duration = track.duration;
            // Sync sample times are preferred so a sync seek finds a keyframe; if neither array
            // has entries, frameTimes keeps its previous value and true is still returned.
            if (syncs != null && syncs.length > 0) {
                frameTimes = syncs;
                Logger.log(TAG, "syncs.length:" + syncs.length + " frames.length:" + (frames != null ? frames.length : 0));
            } else if (frames != null && frames.length > 0) {
                frameTimes = frames;
                Logger.log(TAG, "frames.length:" + frames.length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public long getDuration() {
        return duration;
    }

    private void setVideoSize(int width, int height, int rotationDegrees) throws IOException {
        // A 90 or 270 degree rotation swaps width and height so sizes refer to the displayed
        // picture; -1 means the format had no rotation key.
        videoSize = (rotationDegrees == 0 || rotationDegrees == 180
                || rotationDegrees == -1) ?
                new Size(width, height) : new Size(height, width);
        Logger.log(TAG, "video size:" + videoSize + " rotationDegree:" + rotationDegrees);
        // Sizes still unset fall back to the video's own size before any pending request is
        // replayed below.
        if (grabWidth == -1)
            grabWidth = videoSize.getWidth();
        if (grabHeight == -1)
            grabHeight = videoSize.getHeight();
        // Each setter clears the other pending requests, so at most one of these branches runs;
        // decoder is null at this point in setupDecoder, so the setters only compute sizes and do
        // not rebuild the surface.
        if (grabScale > 0)
            setGrabScale(grabScale);
        if (maxSmallWidth > 0) {
            setGrabMaxSmallWidth(maxSmallWidth);
        }
        if (maxSize > 0) {
            setGrabMaxSize(maxSize);
        }
        if (grabRegion != null) {
            grabInto(grabRegion.getWidth(), grabRegion.getHeight(), grabMode);
        }
        Logger.log(TAG, "grab size:" + grabWidth + "x" + grabHeight);
    }

    public boolean setupDecoder() {
        // STOPPING makes decodeFrameAt reject new requests while the decoder and surface are
        // replaced; the assignment to -1 after a successful prepare re-enables them.
        setStatus(State.STOPPING);
        synchronized (lock) {
            if (drawWrapper != null) {
                drawWrapper.quit();
            }
            Logger.log(TAG, "setupDecoder videoSize:" + videoSize + " grabSize:" + grabWidth + "x" + grabHeight);
            FrameRenderer tempDecoder;
            if (decoder != null) {
                decoder.setListener(null);
                decoder.release();
                decoder = null;
            }
            tempDecoder = new FrameRenderer();
            if (sourcePath != null) {
                if (!tempDecoder.setDataSource(sourcePath)) {
                    tempDecoder.release();
                    return false;
                }
            } else {
                if (!tempDecoder.setDataSource(sourceFd)) {
                    tempDecoder.release();
                    return false;
                }
            }

            // The video size must be known before DrawWrapper is created, because the grab size
            // and source size it receives are computed in setVideoSize.
            MediaFormat format = tempDecoder.getMediaFormat();
            try {
                setVideoSize(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT),
                        MediaFormatUtil.getInteger(format, MediaFormat.KEY_ROTATION, -1));
            } catch (Exception e) {
                tempDecoder.release();
                return false;
            }

            tempDecoder.setListener(decoderListener);
            // The third and fourth parameters receive the video width and height, which
            // DrawWrapper forwards to the renderer's setSourceSize.
            drawWrapper = DrawWrapper.create(grabWidth, grabHeight, videoSize.getWidth(), videoSize.getHeight(), grabMode);
            // getSurface blocks until the draw thread has set up its renderer, and returns null if
            // that setup failed.
            tempDecoder.setSurface(drawWrapper.getSurface());
            tempDecoder.setRealTime(false);
            if (!tempDecoder.prepare()) {
                tempDecoder.release();
                // releaseThumbGrabber leaves the state at STOPPING and clears any decoder and
                // surface, so later thumbnail requests return false until setupDecoder succeeds.
                releaseThumbGrabber();
                return false;
            }
            state = -1;
            decoder = tempDecoder;
        }
        return true;
    }

    private boolean rebuildDrawWrapper() {
        synchronized (lock) {
            if (decoder == null)
                return false;
            if (drawWrapper != null) {
                // The old draw thread is stopped before a new one is created, and the decoder is
                // given the new surface and reconfigured so later frames use the new size.
                drawWrapper.quit();
            }
            drawWrapper = DrawWrapper.create(grabWidth, grabHeight, videoSize.getWidth(), videoSize.getHeight(), grabMode);
            decoder.setSurface(drawWrapper.getSurface());
            return decoder.reconfigure();
        }
    }

    private boolean requestSeek(long timeUs, boolean useSync) {
        synchronized (lock) {
            if (decoder == null)
                return false;
            boolean needFlush;
            if (useSync) {
                // With sync seeking, decoding continues forward without a flush when the last
                // decoded frame lies between the nearest earlier sample and the target; e.g. with
                // frameTimes {0, 2000000, 4000000}, presentationTime 2500000 and target 3000000
                // the sample is 2000000, so no flush happens.
                long syncTime = findSampleTimeBefore(timeUs);
                if (syncTime < 0 || presentationTime < syncTime || presentationTime >= timeUs) {
                    decoder.seekTo(timeUs, -1, true);
                    needFlush = true;
                } else {
                    decoder.seekTo(timeUs, -1, true, false);
                    needFlush = false;
                }
            } else {
                decoder.seekTo(timeUs, -1, false);
                needFlush = true;
            }
            // A decoder that has already started was left paused by onBuffer, so it is resumed
            // (after a flush if the position jumped); otherwise it is started for the first time.
            if (decoder.isStarted()) {
                if (needFlush)
                    decoder.flush();
                decoder.resume();
            } else {
                decoder.start();
            }
            return true;
        }
    }

    private boolean decodeFrameAt(long presentationTime, boolean isSyncOnly) {
        synchronized (stateLock) {
            if (state == State.STOPPING) {
                return false;
            }
            // requestSeek takes lock while stateLock is held, so code holding lock must not wait
            // for stateLock.
            if (!requestSeek(presentationTime, isSyncOnly)) {
                return false;
            }
            state = -1;
            try {
                // wait releases stateLock, which lets the decoder callbacks call setStatus; an
                // interrupt ends the wait with state possibly still -1, which makes the result
                // false.
                while (state == -1)
                    stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (state == State.ERROR) {
                // After an error the decoder and surface are rebuilt so the next request can work,
                // but this request still returns false.
                release();
                setupDecoder();
            }
            return state == State.FRAME_DECODED;
        }
    }

    private long findSampleTimeBefore(long timeUs) {
        // Assumes ascending times and returns the last one not after timeUs, e.g. {0, 2000000,
        // 4000000} and 3000000 give 2000000; -1 when there are no times or all are later.
        if (frameTimes == null || frameTimes.length <= 0)
            return -1;
        final long[] frames = frameTimes;
        long prevSample = -1;
        for (long sampleTimeUs : frames) {
            if (sampleTimeUs > timeUs)
                break;
            prevSample = sampleTimeUs;
        }
        return prevSample;
    }

    private void setStatus(int status) {
        synchronized (stateLock) {
            // Once STOPPING is set, no callback can overwrite it, so a release cannot be undone by
            // a late frame or error.
            if (state != State.STOPPING) {
                state = status;
                stateLock.notify();
            }
        }
    }

    private Bitmap grabBitmap() {
        DrawWrapper wrapper;
        synchronized (lock) {
            // The reference is copied under lock, but the wait happens outside it so release and
            // quit can still take lock.
            wrapper = drawWrapper;
            if (wrapper == null)
                return null;
        }
        return wrapper.awaitBitmap();
    }

    /**
     * Owns a GlRenderer on its own thread and hands out its input Surface; captures are a
     * handshake in which a caller sets grabRequested and waits for bitmapReady, while the thread
     * captures and signals back.
     */
    private static class DrawWrapper implements Runnable {
        private GlRenderer renderer;
        private final Object lock = new Object();
        boolean running = true;
        /**
         * Set once the renderer setup has finished, successfully or not, so waiters do not block
         * forever.
         */
        private boolean surfaceReady = false;
        private boolean grabRequested = false;
        private Bitmap bitmap = null;
        private boolean bitmapReady = false;
        private int width;
        private int height;
        private int rotation;
        private int sampleSize;
        private ScaleType scaleMode;

        private DrawWrapper(int width, int height, int rotation, int sampleSize, ScaleType scaleMode) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.sampleSize = sampleSize;
            this.scaleMode = scaleMode;
        }

        public static DrawWrapper create(int width, int height, int rotation, int sampleSize, ScaleType scaleMode) {
            DrawWrapper wrapper = new DrawWrapper(width, height, rotation, sampleSize, scaleMode);
            // The renderer is created in run on this new thread, so callers must wait through
            // getSurface or awaitBitmap before using it.
            Thread wrapThread = new Thread(wrapper, "draw wrapper");
            wrapThread.start();
            return wrapper;
        }

        public Bitmap awaitBitmap() {
            try {
                synchronized (lock) {
                    while (running && !surfaceReady) {
                        lock.wait();
                    }
                    if (!running || !surfaceReady
                            || renderer == null)
                        return null;
                    // Earlier results are cleared before the request so a stale Bitmap is never
                    // returned.
                    bitmap = null;
                    bitmapReady = false;
                    grabRequested = true;
                    lock.notifyAll();
                    while (running && !bitmapReady)
                        lock.wait();
                    grabRequested = false;
                    if (!running || !bitmapReady)
                        return null;
                    return bitmap;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void quit() {
            synchronized (lock) {
                if (renderer != null) {
                    // Stopping the renderer and waking all waiters lets blocked callers return
                    // null and lets run leave its loop.
                    renderer.stop();
                }
                running = false;
                lock.notifyAll();
            }
        }

        public Surface getSurface() {
            synchronized (lock) {
                while (running && !surfaceReady) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (running && surfaceReady && renderer != null)
                    return renderer.getSurface();
            }
            return null;
        }

        @Override
        public void run() {
            try {
                renderer = new GlRenderer(width, height);
                renderer.setCaptureEnabled(true);
                renderer.setSourceSize(rotation, sampleSize, scaleMode);
            } catch (Exception e) {
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
            }

            synchronized (lock) {
                surfaceReady = true;
                lock.notify();
            }

            if (renderer == null)
                return;

            while (running) {
                try {
                    synchronized (lock) {
                        // Waits for a capture request and leaves the loop once quit clears
                        // running.
                        while (running && !grabRequested)
                            lock.wait();
                        if (!running)
                            break;
                    }

                    if (running && grabRequested) {
                        // The capture runs outside the lock so quit can still take it; a failed
                        // capture yields a null Bitmap but still completes the handshake.
                        bitmap = renderer.captureBitmap();
                    }
                } catch (Exception e) {
                    bitmap = null;
                }

                synchronized (lock) {
                    grabRequested = false;
                    bitmapReady = true;
                    lock.notifyAll();
                }
            }
            Logger.log(TAG, "DrawWrapper break while");
            // The renderer is released on the draw thread after the loop ends.
            renderer.release();
        }
    }

    private AudioDecoder.DecoderListener decoderListener = new AudioDecoder.DecoderListener() {
        @Override
        public void onReady(AudioDecoder decoder, boolean isVideo) {

        }

        @Override
        public void onOutputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onError(AudioDecoder decoder, boolean isVideo, Exception exception) {
            // The decoder is paused before the waiting thread is woken with ERROR, which makes
            // decodeFrameAt rebuild the decoder.
            decoder.pause();
            setStatus(State.ERROR);
        }

        @Override
        public void onBuffer(AudioDecoder decoder, boolean isVideo, MediaBuffer buffer) {
            // Records the frame time for the next requestSeek, hands the buffer back, and pauses
            // so each request decodes exactly one frame before waking the waiter.
            presentationTime = buffer.timeUs;
            buffer.release(true);
            decoder.pause();
            // A buffer counts as a frame unless it is an end-of-stream marker with no data.
            if ((buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 ||
                    buffer.info.size > 0) {
                setStatus(State.FRAME_DECODED);
            }
        }

        @Override
        public void onStopped(AudioDecoder decoder, boolean isVideo) {

        }

        @Override
        public void onEnded(AudioDecoder decoder, boolean isVideo) {
            // If onBuffer already reported a frame, that result is kept; otherwise ENDED wakes the
            // waiter with no frame.
            decoder.flush();
            synchronized (stateLock) {
                if (state != State.FRAME_DECODED) {
                    setStatus(State.ENDED);
                }
            }
        }

        @Override
        public void onInputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {

        }
    };

    /**
     * Convenience one-shot: returns a center-cropped frame near timeUs or null on any failure, and
     * always releases the grabber.
     */
    public static Bitmap extractFrame(FileDescriptor fd, long timeUs, int reqWidth, int reqHeight) {
        VideoFrameGrabber grabber = new VideoFrameGrabber();
        try {
            grabber.setSyncOnly(true);
            // The region is set before the source, so it is stored as pending and applied when
            // setVideoSize learns the video size.
            grabber.grabInto(reqWidth, reqHeight, ScaleType.CENTER_CROP);
            grabber.setDataSource(fd);
            // Passing false selects a flushing seek straight to timeUs, which needs no frame-time
            // table, matching the sync-only mode that skips MP4 parsing.
            return grabber.getThumbnailAt(timeUs, false);
        } catch (Exception e) {
            return null;
        } finally {
            grabber.releaseThumbGrabber();
        }
    }


}
