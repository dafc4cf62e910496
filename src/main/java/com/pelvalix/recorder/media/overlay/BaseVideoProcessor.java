/*
 * Runs a subclass's setup, per-frame work and teardown on one dedicated looper thread, while
 * start() and signalEos() block the caller until that thread has finished the init or release
 * step. start() checks prerequisites, posts an init message, waits on a latch for prepare() to
 * finish, and then calls onResume(). Subclasses pass work to that thread through postMessage(),
 * which delivers it to handlePostedMessage(). signalEos() clears running, posts a release that
 * calls releaseResources() at most once, waits for it and quits the looper. A later start() finds
 * that the quit looper refuses the init message and builds a new thread.
 */
package com.pelvalix.recorder.media.overlay;

import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.encode.mosaic.MosaicConfig;
import com.pelvalix.recorder.media.encode.selector.config.TimedSource;
import com.pelvalix.recorder.media.mp4.box.AvcDecoderConfig;
import com.pelvalix.recorder.media.pipeline.MediaProcessor;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.pelvalix.recorder.media.util.ScaleUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class BaseVideoProcessor extends MediaProcessor {
    /**
     * Message codes the inner handler switches on; the init and release messages carry in obj the
     * CountDownLatch that the calling thread is blocked on.
     */
    private static final int HANDLER_MSG_TYPE_INIT = 0;
    private static final int HANDLER_MSG_TYPE_MESSAGE = 1;
    private static final int HANDLER_MSG_TYPE_RELEASE = 2;

    private class ProcessorHandler extends Handler {
        ProcessorHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_MSG_TYPE_INIT:
                    // prepared is read by initSync() once the latch opens. released is cleared
                    // only on success, so after a failed prepare the flag keeps its previous value
                    // and a later release may skip releaseResources().
                    BaseVideoProcessor.this.prepared = prepare();
                    if (BaseVideoProcessor.this.prepared)
                        BaseVideoProcessor.this.released = false;
                    ((CountDownLatch)msg.obj).countDown();
                    break;
                case HANDLER_MSG_TYPE_MESSAGE:
                    handlePostedMessage(msg);
                    break;
                case HANDLER_MSG_TYPE_RELEASE:
                    // The guard makes a second release message a no-op until another successful
                    // prepare clears the flag.
                    if (!released) {
                        releaseResources();
                        released = true;
                    }
                    ((CountDownLatch)msg.obj).countDown();
                    break;
            }
        }
    }

    /**
     * Replaced by startHandlerThread() once the previous looper has quit.
     */
    private ProcessorHandler handler;

    /**
     * running is read through isRunning() by callbacks on other threads to drop output once the
     * processor is stopped.
     */
    private boolean running = false;
    private boolean released = false;
    private boolean prepared = false;

    /**
     * The thread is started at construction, so init and posted messages have a target before
     * start() is called.
     */
    BaseVideoProcessor() {
        startHandlerThread();
    }

    private void startHandlerThread() {
        HandlerThread handlerThread = new HandlerThread("VideoProcessor");
        handlerThread.start();
        handler = new ProcessorHandler(handlerThread.getLooper());
    }

    /**
     * Default hooks accept; a false result from either makes start() return false.
     */
    protected boolean checkPrerequisites(){
        return true;
    }

    protected boolean onResume(){
        return true;
    }

    protected abstract boolean prepare();

    protected abstract void releaseResources();

    @Override
    protected boolean isReady() {
        return false;
    }

    public final boolean start(){
        // Order matters: prerequisites first, then synchronous prepare, then onResume().
        // Short-circuiting skips later steps once one fails. running is set before onResume(), so
        // the first frames it lets through are not dropped as arriving before the start.
        running = checkPrerequisites() && initSync();
        running = running && onResume();
        return running;
    }

    @Override
    public void signalEos() {
        // running is cleared before teardown, so callbacks that are still in flight release their
        // buffers instead of emitting them.
        running = false;
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // sendMessage returns false once the looper has quit, for example on a second signalEos();
        // nothing is then awaited.
        if (handler.sendMessage(handler.obtainMessage(HANDLER_MSG_TYPE_RELEASE, countDownLatch))) {
            try {
                // An interrupt ends the wait early, but the looper is still quit.
                countDownLatch.await();
            } catch (InterruptedException e) {}
            // quitSafely lets messages that are already queued run before the thread ends.
            handler.getLooper().quitSafely();
        }
    }

    private boolean initSync() {
        boolean success = true;
        CountDownLatch latch = new CountDownLatch(1);
        if (!handler.sendMessage(handler.obtainMessage(HANDLER_MSG_TYPE_INIT, latch))) {
            // The previous thread was stopped by signalEos(); start a fresh one.
            startHandlerThread();
            handler.obtainMessage(HANDLER_MSG_TYPE_INIT, latch).sendToTarget();
        }
        try {
            // Blocks the caller until the processor thread has run prepare().
            latch.await();
        } catch (InterruptedException e) {
            success = false;
        }
        // An interrupted wait reports failure even if prepare() succeeds afterwards.
        return success && prepared;
    }

    protected boolean isRunning() {
        return running;
    }

    protected void postMessage(int argA, int argB, Object obj){
        // Messages reach handlePostedMessage in posting order on the processor thread.
        handler.obtainMessage(HANDLER_MSG_TYPE_MESSAGE, argA, argB, obj).sendToTarget();
    }

    protected abstract void handlePostedMessage(Message msg);

    /**
     * Format of the {@link BaseVideoProcessor} to produce.
     *
     * @param <T> The media source type.
     */
    public static class ProcessFormat<T>{
        /**
         * Output encoder size, bitrate, frame rate and AVC profile and level, as used by the
         * subclass when it decides whether to transcode.
         */
        public int width,height;
        public int bitrate,frameRate;
        public int profile,level;
        /**
         * Source range in microseconds; the processor clamps these fields in place, and a negative
         * end means the whole duration.
         */
        public long rangeStartUs, rangeEndUs;
        public int mode = 1;
        public RectF crop;
        public boolean keepAspect = false;
        /**
         * A value of zero or below makes the processor use the larger of bitrate and the source
         * bitrate.
         */
        public int targetBitrate = -1;
        public int rotation;
        public TimedSource watermark;
        public BackgroundSource dynamicCropConfig;
        public List<MosaicConfig> subtitles;
        public List<SpeedConfig> speeds;
        public FilterType speedRange;
        public AvcDecoderConfig spsInfo;
        public T source;
        public ScaleUtil.ScaleType scaleType;

        /**
         * Only the encoder fields are set here; the edit options keep their defaults until they
         * are assigned.
         */
        public ProcessFormat(int width, int height, int bitrate, int frameRate, int profile, int level,
                             AvcDecoderConfig spsInfo){
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.profile = profile;
            this.level = level;
            this.spsInfo = spsInfo;
        }

        @Override
        public String toString() {
            // hashCode() is included so that separate instances with the same values can be told
            // apart in logs.
            return "[ProcessFormat]" + hashCode() + "<width:" + width + " height:" + height + " bitrate:" + bitrate + " frameRate:" +frameRate
                    + " profile:" + profile + " level:" + level + " range:" + rangeStartUs + "~" + rangeEndUs + " scaleType:" + scaleType
                    + " crop:" + crop + " speeds:" + speeds + " sps:" + spsInfo + " src:" + source + ">";
        }
    }
}
