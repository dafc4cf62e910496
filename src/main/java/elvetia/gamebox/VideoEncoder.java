/*
 * Encodes raw YUV frames to H.264 (AVC) with a MediaCodec encoder. It pulls frames from a frame
 * source and hands encoded bytes and the output format to a callback. Two loops run on an executor
 * and share the codec: the encode loop paces frames about 30 ms apart and queues them under
 * inputLock, and the output loop drains the encoder under outputLock. configLock lets the encode
 * loop sleep until start sets ready. Call setCallback and setFrameSource, then start; stop pauses
 * encoding while the loops keep running, and release ends them.
 */
package elvetia.gamebox;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

public class VideoEncoder {

    private static final String TAG = "g";
    private int width;
    private int height;
    private MediaCodecInfo codecInfo;
    private MediaCodec codec;
    private MediaFormat format;
    private EncoderCallback callback;
    /**
     * Written by start and stop on the caller's thread and read by both loops, hence volatile.
     */
    private volatile boolean ready;
    /**
     * Only release sets this to true; it ends both loops, and nothing in this class resets it.
     */
    private volatile boolean stopped;
    /**
     * Prevents a second start from handing the two loops to the executor again.
     */
    private boolean loopsStarted;
    private VideoDecoder frameSource;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Taken from the codec on each start; outputBuffers is also refreshed when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    ByteBuffer[] inputBuffers, outputBuffers;
    /**
     * start and stop take inputLock before outputLock, always in the same order, so they cannot
     * deadlock with each other.
     */
    private final Object configLock = new Object(), inputLock = new Object(), outputLock = new Object();

    /**
     * Only the format is built here; the codec itself is created in start.
     */
    public VideoEncoder(int width, int height){
        this.width = width;
        this.height = height;
        this.ready = false;
        this.stopped = false;
        configureFormat();
    }

    private Runnable encodeRunnable = new Runnable() {
        @Override
        public void run() {
            long lastEncodeTime = 0;
            byte[] yuvData = null;
            while (!stopped){
                if(!ready) {
                    synchronized (configLock) {
                        try {
                            Log.e(TAG, "video -- 等待混合器准备...");
                            // ready and stopped are checked again under the lock: start sets ready
                            // before it enters configLock to notify, so the wakeup cannot slip
                            // past this wait.
                            if (!ready && !stopped) {
                                configLock.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                        // continue re-checks stopped and ready after a wakeup or an interrupt.
                        continue;
                    }
                }
                if (frameSource != null) {
                    // This aims for frames 30 ms apart: if the last frame was encoded 12 ms ago,
                    // gap is 18 and the loop sleeps 18 ms. On the first frame lastEncodeTime is 0,
                    // so there is no sleep.
                    long gap = 30 - (System.currentTimeMillis() - lastEncodeTime);
                    Log.d(TAG, "encode gap = " + gap);
                    if (lastEncodeTime != 0 && gap > 0) {
                        try {
                            Thread.sleep(gap);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    lastEncodeTime = System.currentTimeMillis();
                    Log.d(TAG, "encode time = " + lastEncodeTime);
                    yuvData = frameSource.getYUVData();
                }
                // When there is no frame yet, the loop polls again every 10 ms.
                if(yuvData == null){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    // A failed frame is only logged, and the loop moves on to the next frame.
                    queueFrame(yuvData);
                } catch (Exception e) {
                    Log.e(TAG, "解码视频(Video)数据 失败");
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "Video 录制线程 退出...");
        }
    };

    private Runnable outputRunnable = new Runnable() {
        @Override
        public void run() {
            while (!stopped){
                synchronized (outputLock) {
                    if (codec != null) {
                        // Waits up to 10000 microseconds (10 ms) for encoded output while holding
                        // outputLock.
                        int index = codec.dequeueOutputBuffer(bufferInfo, 10000);
                        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // continue releases the lock between tries, so stop can take it.
                            continue;
                        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = codec.getOutputBuffers();
                        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat newFormat = codec.getOutputFormat();
                            if (callback != null) {
                                // The callback receives the encoder's actual output format once
                                // the codec has settled it.
                                callback.onInputFormatReady(newFormat);
                            }
                            Log.d(TAG, "video format = " + newFormat);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (index < 0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ByteBuffer buffer = outputBuffers[index];
                            if (buffer == null)
                                throw new RuntimeException("encoderOutputBuffer " + index + " was null");
                            // Empty buffers are skipped but are still released below.
                            if (bufferInfo.size != 0) {
                                // position and limit restrict the buffer to the valid region, and
                                // the bytes are copied out so the buffer can go back to the codec.
                                buffer.position(bufferInfo.offset);
                                buffer.limit(bufferInfo.offset + bufferInfo.size);
                                byte[] rawData = new byte[bufferInfo.size];
                                buffer.get(rawData);
                                if (callback != null) {
                                    callback.onRawData(rawData, bufferInfo.presentationTimeUs);
                                }
                            }
                            // Every dequeued buffer must be returned, or the encoder runs out of
                            // output buffers; false means the buffer is not rendered to a surface.
                            codec.releaseOutputBuffer(index, false);
                        }
                    }
                }
            }
            Log.e(TAG, "Video HandlerOutputRunnable 退出...");
        }
    };

    /**
     * Returns at once when not ready. Otherwise it retries every 10 ms until an input buffer frees
     * up, or until release sets stopped.
     */
    private void queueFrame(byte[] yuv){//同步
        if(!ready){
            return;
        }
        while (!stopped){
            synchronized (inputLock) {
                if (codec != null) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = inputBuffers[index];
                        buffer.clear();
                        // put throws if yuv is larger than the buffer; the encode loop catches and
                        // logs that failure.
                        buffer.put(yuv);
                        // The presentation time is System.nanoTime in microseconds, which is the
                        // unit queueInputBuffer expects.
                        long timeStamp = System.nanoTime() / 1000L;
                        Log.d(TAG, "timeStamp = " + timeStamp);
                        codec.queueInputBuffer(index, 0, yuv.length, timeStamp, 0);
                        return;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void configureFormat() {
        bufferInfo = new MediaCodec.BufferInfo();
        codecInfo = MediaCodecUtils.findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if(codecInfo == null) {
            Log.e(TAG, "Unable to find an appropriate codec for video/avc");
            // Returning here leaves format null.
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Semi-planar is the default when capabilities list neither known format.
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        if (capabilities != null && capabilities.colorFormats != null) {
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int format = capabilities.colorFormats[i];
                Log.d(TAG, "prepare format = " + format);
                // break only leaves the switch, so the last NV12 or I420 entry in the capability
                // list wins.
                switch (format) {
                    /**
                     * NV12:
                     * YYYYYYYYYYYYYYYY UVUV
                     */
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                        colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                        break;
                    /**
                     * I420
                     *
                     * YYYYYYYYYYYYYYYY UU VV
                     */
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                        colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                        break;
                    default:
                        break;
                }
            }
        }
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The long cast keeps the product from overflowing int on large frames. For 1280x720:
        // 921600 x 3 x 8 x 30 / 256 = 2592000, about 2.6 Mbit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) ((long) width * height * 3 * 8 * 30 / 256));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // KEY_I_FRAME_INTERVAL is in seconds, so key frames come about every 60 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);
    }

    public void stop(){
        // Holding both locks ensures neither loop is inside a codec call while the codec is
        // stopped and released; afterwards the loops see a null codec.
        synchronized (inputLock) {
            synchronized (outputLock) {
                callback = null;
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }
        }
        frameSource = null;
        callback = null;
        inputBuffers = null;
        outputBuffers = null;
        // With ready false, queueFrame returns at once and the encode loop goes back to waiting on
        // configLock.
        ready = false;
        codecInfo = null;
        bufferInfo = null;
        format = null;
        ResourcePool.release();
        Log.e(TAG, "stop video 录制...");
    }

    public void start(ThreadPoolExecutor executor) {
        // A repeat start while already ready does nothing.
        if(!ready){
            try {
                if (format == null) {
                    // stop() dropped the format; build it again for this start.
                    configureFormat();
                }
                // After stop() the loops are still running: they see the codec once it has started.
                synchronized (inputLock) {
                    synchronized (outputLock) {
                        // The codec is created and started under both locks, so the loops never
                        // see a codec that is not started or whose buffer arrays are not set yet.
                        codec = MediaCodec.createByCodecName(codecInfo.getName());
                        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        codec.start();
                        inputBuffers = codec.getInputBuffers();
                        outputBuffers = codec.getOutputBuffers();
                    }
                }
                // The loops run until release(), so they are handed to the executor once.
                if(executor != null && !loopsStarted) {
                    executor.execute(encodeRunnable);
                    executor.execute(outputRunnable);
                    loopsStarted = true;
                }
                // ready becomes true only after the codec and buffers exist, and before the encode
                // loop is woken.
                ready = true;
                synchronized (configLock) {
                    Log.e(TAG, Thread.currentThread().getId() + " video -- setConfigureReady...");
                    configLock.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the partly built codec is released and ready stays false, so a later
                // start can try again.
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                ready = false;
            }
        }
    }

    public void setCallback(EncoderCallback callback) {
        this.callback = callback;
    }

    public void setFrameSource(VideoDecoder frameSource) {
        this.frameSource = frameSource;
    }

    public void release(){
        // stopped is set first, so each loop exits at its next check instead of waiting again.
        stopped = true;
        stop();
        synchronized (configLock) {
            Log.e(TAG, Thread.currentThread().getId() + " video -- setExitReady...");
            // This wakes the encode loop if it is blocked in configLock.wait, so it can see
            // stopped and exit.
            configLock.notifyAll();
        }
    }
}
