/*
 * Decodes an H.264 stream with MediaCodec and exposes each decoded frame as YUV bytes. Callers set
 * the size with setVideoSize, then feed chunks through putVideoData, where an nTimeStamp of 3
 * supplies the sps and 2 the pps. Once both are held, configureCodec starts a codec and a thread
 * running run(), which drains output images into shared buffers read by the YuvRenderer and by
 * getYUVData. Chunks that arrive while no codec is running wait in pendingFrames and are replayed
 * after configuration. release marks the decoder stopped and leaves the codec to whichever side is
 * not busy.
 */
package elvetia.gamebox;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoDecoder implements Runnable {
    private static final String TAG = VideoDecoder.class.getSimpleName();
    private int width = 0;
    private int height = 0;
    private byte[] sps = null;
    private byte[] pps = null;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private Surface surface;
    private DecoderListener listener;
    private Thread decodeThread;
    /**
     * True only while a started codec should be fed; decodeFrame queues chunks instead while it is
     * false, and run() exits when it turns false.
     */
    private volatile boolean running = false;
    /**
     * outputBusy is set by run() while it holds the codec lock, and inputBusy by putVideoData
     * while it handles a chunk; release leaves the codec alone while either is set, and the busy
     * side releases it on seeing stopped.
     */
    private volatile boolean outputBusy = false;
    private volatile boolean inputBusy = false;
    /**
     * Guards yuvBuffer, nv12Buffer and yuvResult between the output thread in convertFrame and
     * callers of getYUVData.
     */
    private byte[] lock = new byte[0];
    /**
     * Set to null by release, after which chunks arriving while not running are dropped.
     */
    private ConcurrentLinkedQueue<FrameData> pendingFrames = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped = false;
    /**
     * Set when setVideoSize sees a new size and cleared after a successful configure; sps and pps
     * chunks are ignored while it is false.
     */
    private boolean configChanged = false;
    private byte[] yuvResult = null;
    private byte[] yuvBuffer = null;
    private byte[] nv12Buffer = null;
    private YuvRenderer frameListener;

    public VideoDecoder(Surface surface, Handler handler) {
        this.surface = surface;
    }

    // Copies a YUV_420_888 image into a planar (Y, U, V) buffer and a semi-planar (Y, interleaved UV) buffer
    private void convertFrame(Image image) {
        if (this.frameListener == null || image == null) {
            return;
        }
        Rect rect = image.getCropRect();
        int width = rect.width();
        int height = rect.height();
        int format = image.getFormat();
        this.frameListener.setSize(width, height);
        // 35 is ImageFormat.YUV_420_888; any other format updates the renderer size but delivers
        // no frame.
        if (format == 35) {
            // Sized from the current frame at 12 bits per pixel, so 1280x720 gives 1382400
            // bytes.
            synchronized (this.lock) {
                int pixelCount = width * height;
                if (this.yuvBuffer == null || this.yuvBuffer.length != ImageFormat.getBitsPerPixel(format) * pixelCount / 8) {
                    this.yuvBuffer = new byte[ImageFormat.getBitsPerPixel(format) * pixelCount / 8];
                    this.nv12Buffer = new byte[pixelCount * ImageFormat.getBitsPerPixel(format) / 8];
                }
            }
            Image.Plane[] planes = image.getPlanes();
            // Each chroma plane holds one sample per 2x2 pixel block, so 1280x720 gives 230400
            // bytes each.
            int chromaSize = width * height / 4;
            byte[] uData = new byte[chromaSize];
            byte[] vData = new byte[chromaSize];
            synchronized (this.lock) {
                int yPos = 0;
                int uPos = 0;
                int vPos = 0;
                for (int i = 0; i < planes.length; i++) {
                    int pixelStride = planes[i].getPixelStride();
                    int rowStride = planes[i].getRowStride();
                    ByteBuffer buffer = planes[i].getBuffer();
                    // Copies the whole plane, padding included, so rows are then located by
                    // rowStride.
                    byte[] planeData = new byte[buffer.capacity()];
                    buffer.get(planeData);
                    if (i == 0) {
                        int offset = 0;
                        // Only width bytes of each row are kept; with rowStride 1344 and width
                        // 1280, 64 padding bytes are skipped per row.
                        for (int row = 0; row < height; row++) {
                            System.arraycopy(planeData, offset, this.yuvBuffer, yPos, width);
                            System.arraycopy(planeData, offset, this.nv12Buffer, yPos, width);
                            offset += rowStride;
                            yPos += width;
                        }
                    } else if (i == 1) {
                        int offset = 0;
                        for (int row = 0; row < height / 2; row++) {
                            for (int col = 0; col < width / 2; col++) {
                                uData[uPos] = planeData[offset];
                                offset += pixelStride;
                                uPos++;
                            }
                            // After width/2 samples the offset has moved width bytes at
                            // pixelStride 2, or width/2 at pixelStride 1, so adding the rest of
                            // rowStride lands on the next row; width 1280, rowStride 1280 and
                            // pixelStride 2 add 0.
                            if (pixelStride == 2) {
                                offset += rowStride - width;
                            } else if (pixelStride == 1) {
                                offset += rowStride - width / 2;
                            }
                        }
                    } else if (i == 2) {
                        int offset = 0;
                        for (int row = 0; row < height / 2; row++) {
                            for (int col = 0; col < width / 2; col++) {
                                vData[vPos] = planeData[offset];
                                offset += pixelStride;
                                vPos++;
                            }
                            // Same row stepping as the U plane.
                            if (pixelStride == 2) {
                                offset += rowStride - width;
                            } else if (pixelStride == 1) {
                                offset += rowStride - width / 2;
                            }
                        }
                    }
                }
                // yuvBuffer ends up planar: all Y, then all U, then all V.
                System.arraycopy(uData, 0, this.yuvBuffer, yPos, chromaSize);
                System.arraycopy(vData, 0, this.yuvBuffer, yPos + chromaSize, chromaSize);
                // nv12Buffer gets the same Y plane followed by U and V interleaved per sample, so
                // yPos advances two bytes per pair.
                for (int k = 0; k < chromaSize; k++) {
                    this.nv12Buffer[yPos] = uData[k];
                    this.nv12Buffer[yPos + 1] = vData[k];
                    yPos += 2;
                }
            }
            // The renderer gets the planar buffer, while getYUVData copies the interleaved one.
            this.frameListener.setFrame(this.yuvBuffer);
            if (this.listener != null) {
                this.listener.onFrameAvailable();
            }
        }
    }

    /**
     * Feeds one chunk to the current codec, or queues it when none is running; the caller can spin
     * here until an input buffer frees up.
     */
    private void decodeFrame(byte[] buffer, int nTimeStamp) {
        if (this.running) {
            ByteBuffer inBuffer;
            int bufferIndex;
            long start = System.currentTimeMillis();
            MediaCodec mediaCodec = this.codec;
            while (true) {
                // The timeout is 150 microseconds. Each miss rereads this.codec, so a codec
                // swapped in by configureCodec is picked up. The loop gives up only when running
                // drops, and the chunk is then discarded.
                bufferIndex = mediaCodec.dequeueInputBuffer(150);
                if (bufferIndex >= 0 || !this.running) {
                    break;
                }
                mediaCodec = this.codec;
            }
            if (bufferIndex >= 0) {
                // From API 21 getInputBuffer returns an already cleared buffer; the older array
                // form needs clear() before writing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inBuffer = this.codec.getInputBuffer(bufferIndex);
                } else {
                    inBuffer = this.codec.getInputBuffers()[bufferIndex];
                    inBuffer.clear();
                }
                inBuffer.put(buffer, 0, buffer.length);
                // Presentation time is always 0. nTimeStamp 0 sets flag 1 (BUFFER_FLAG_KEY_FRAME),
                // 2 or 3 set flag 2 (BUFFER_FLAG_CODEC_CONFIG), and any other value sets no flag.
                if (nTimeStamp == 0) {
                    this.codec.queueInputBuffer(bufferIndex, 0, buffer.length, 0, 1);
                } else if (nTimeStamp == 2 || nTimeStamp == 3) {
                    this.codec.queueInputBuffer(bufferIndex, 0, buffer.length, 0, 2);
                } else {
                    this.codec.queueInputBuffer(bufferIndex, 0, buffer.length, 0, 0);
                }
            }
            DecoderLog.error(String.format("Wait decode time %d ms, nTimeStamp %d, index %d", Long.valueOf(System.currentTimeMillis() - start), Integer.valueOf(nTimeStamp), Integer.valueOf(bufferIndex)));
        } else if (this.pendingFrames != null) {
            this.pendingFrames.add(new FrameData(buffer, nTimeStamp));
        }
        // If release came while this side was busy, the input path finishes the shutdown, unless
        // run() is mid-dequeue.
        if (this.stopped && !this.outputBusy) {
            releaseCodec();
            this.running = false;
        }
    }

    /**
     * Proceeds only with both parameter sets and a positive size; being synchronized, it cannot
     * overlap putVideoData, which locks the same object.
     */
    private synchronized void configureCodec() {
        if (this.sps == null || this.pps == null || this.width <= 0 || this.height <= 0) {
            return;
        }
        // running goes false first so that run() on the old codec leaves its loop and decodeFrame
        // queues chunks during the swap.
        this.running = false;
        releaseCodec();
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(this.sps));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(this.pps));
        // Allows two bytes per pixel per input buffer, for example 1843200 for 1280x720.
        mediaFormat.setInteger("max-input-size", (this.width * this.height) * 2);
        try {
            this.codec = MediaCodec.createDecoderByType("video/avc");
            DecoderLog.info(" MediaCodec createDecoderByType:");
        } catch (IOException e) {
            DecoderLog.error("createDecoderByType:" + e.getMessage());
        }
        if (this.codec != null) {
            synchronized (this.codec) {
                try {
                    this.codec.configure(mediaFormat, this.surface, null, 0);
                    DecoderLog.info(" MediaCodec configure:");
                    this.codec.start();
                    DecoderLog.info(" MediaCodec start:");
                    // Set before the output loop starts, as the loop ends at once while it is false.
                    this.running = true;
                    this.decodeThread = new Thread(this);
                    this.decodeThread.start();
                    this.configChanged = false;
                    // Clearing them means the next reconfiguration needs fresh sps and pps chunks
                    // after another size change.
                    this.pps = null;
                    this.sps = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    DecoderLog.error("Init decoder exception:" + ex);
                    if (this.listener != null) {
                        this.listener.decoderAbnormal(100041);
                    }
                }
                // Reached even when configure failed, so the name of an unstarted codec is still
                // logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    DecoderLog.debug("MediaCodec.name:" + this.codec.getName());
                }
            }
            // Replays queued frames in arrival order, stopping early if running drops. This runs
            // outside the codec lock so the output loop can drain the codec meanwhile.
            try {
                while (this.pendingFrames != null && this.pendingFrames.size() > 0 && this.running) {
                    FrameData frameData = this.pendingFrames.poll();
                    decodeFrame(frameData.data, frameData.timestamp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                DecoderLog.error("Init decoder exception:" + ex);
                if (this.listener != null) {
                    this.listener.decoderAbnormal(100041);
                }
            }
        }
    }

    /**
     * Stops and releases under the codec's monitor, so run() cannot be inside dequeueOutputBuffer
     * on it. Errors are only logged, and the field is nulled in every case, which ends run()'s
     * loop.
     */
    private void releaseCodec() {
        if (this.codec != null) {
            synchronized (this.codec) {
                try {
                    this.codec.stop();
                    this.codec.release();
                } catch (Exception e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Stop decoder exception:");
                    stringBuilder.append(e);
                    DecoderLog.info(stringBuilder.toString());
                }
            }
        }
        this.codec = null;
    }

    /**
     * Marks the stop before dropping running, so decodeFrame and run() see stopped when they next
     * check; if either side is busy, that side releases the codec instead.
     */
    public void release() {
        this.stopped = true;
        this.running = false;
        try {
            if (!(this.inputBusy || this.outputBusy)) {
                releaseCodec();
            }
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Stop decoder exception :");
            stringBuilder.append(e);
            DecoderLog.error(stringBuilder.toString());
            if (this.listener != null) {
                this.listener.decoderAbnormal(100044);
            }
        }
        // Null from here on, so decodeFrame stops queuing.
        if (this.pendingFrames != null) {
            this.pendingFrames.clear();
            this.pendingFrames = null;
        }
        this.sps = null;
        this.pps = null;
    }

    /**
     * A repeated size does nothing; a new one opens sps and pps intake, and configureCodec returns
     * at once unless both are already held.
     */
    public void setVideoSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            this.configChanged = true;
            configureCodec();
        }
    }

    /**
     * Chunks with nTimeStamp 3 become sps and 2 become pps, but only after a size change; all
     * others are decoded. For example, setVideoSize(1280, 720), then a 3 chunk, then a 2 chunk
     * configures the codec on the second call.
     */
    public synchronized void putVideoData(ByteBuffer buffer, int nTimeStamp) {
        DecoderLog.verbose("putVideoData  nTimeStamp:" + nTimeStamp);
        byte[] array = ByteBufferUtil.toBytes(buffer);
        this.inputBusy = true;
        if (nTimeStamp != 2) {
            if (nTimeStamp != 3) {
                try {
                    decodeFrame(array, nTimeStamp);
                } catch (Exception e) {
                    e.printStackTrace();
                    DecoderLog.error("Plug the data to decoder exception :" + e);
                    if (this.listener != null) {
                        this.listener.decoderAbnormal(100042);
                    }
                }
            } else if (this.configChanged) {
                // Dropping running here makes frames that follow the sps queue until
                // configureCodec restarts the codec.
                this.running = false;
                this.sps = array.clone();
                if (!(this.pps == null || this.width == 0 || this.height == 0)) {
                    DecoderLog.verbose("configMediaFormat?sps");
                    configureCodec();
                }
            } else {
                // Parameter chunks with no pending size change are discarded; inputBusy is cleared
                // on every exit path.
                this.inputBusy = false;
                return;
            }
        } else if (this.configChanged) {
            this.pps = array.clone();
            if (!(this.sps == null || this.width == 0 || this.height == 0)) {
                DecoderLog.verbose("configMediaFormat?pps");

                configureCodec();

            }
        } else {
            this.inputBusy = false;
            return;
        }
        this.inputBusy = false;
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    public void setFrameListener(YuvRenderer listener) {
        this.frameListener = listener;
    }

    /**
     * Returns null before the first decoded frame; otherwise it copies the interleaved nv12Buffer
     * into one reused array, which the next call overwrites.
     */
    public byte[] getYUVData() {
        Log.d(TAG, "getYUVData entry");
        if (this.yuvBuffer != null) {
            Log.d(TAG, "getYUVData len = " + this.yuvBuffer.length);
            synchronized (this.lock) {
                // nv12Buffer has the same length as yuvBuffer, since convertFrame allocates both
                // together with the same size.
                if (this.yuvResult == null || this.yuvResult.length != this.yuvBuffer.length) {
                    this.yuvResult = new byte[this.yuvBuffer.length];
                }
                System.arraycopy(this.nv12Buffer, 0, this.yuvResult, 0, this.yuvBuffer.length);
            }
        }
        Log.d(TAG, "getYUVData end");
        return this.yuvResult;
    }

    /**
     * Output loop on the thread started by configureCodec; it ends when stopped is set, when
     * running goes false or when the codec field is null.
     */
    @Override
    public void run() {
        while (!this.stopped && this.running) {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec == null) {
                break;
            }
            try {
                synchronized (mediaCodec) {
                    // configureCodec may have swapped the codec while this thread waited for the
                    // monitor; the stale one is skipped and the field reread.
                    if (this.codec != mediaCodec) {
                        continue;
                    }
                    this.outputBusy = true;
                    // The timeout is 150 microseconds; negative results, such as try-again or
                    // format-change codes, are ignored.
                    int outIndex = mediaCodec.dequeueOutputBuffer(this.bufferInfo, 150);
                    // Output is read as an Image and converted, then the buffer is released
                    // without rendering to the surface.
                    if (outIndex >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Image image = mediaCodec.getOutputImage(outIndex);
                        convertFrame(image);
                        mediaCodec.releaseOutputBuffer(outIndex, false);
                        if (image != null) {
                            image.close();
                        }
                    }
                    this.outputBusy = false;
                }
                // Finishes a deferred release once no input call is in progress.
                if (this.stopped && !this.inputBusy && this.codec != null) {
                    releaseCodec();
                    this.running = false;
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                Log.d(TAG, "Obtain decoding data exception :" + e);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Obtain decoding data exception :");
                stringBuilder.append(e);
                DecoderLog.error(stringBuilder.toString());
                if (this.listener != null) {
                    this.listener.decoderAbnormal(100043);
                }
            }
        }
    }
}
