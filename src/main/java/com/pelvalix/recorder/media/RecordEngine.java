package com.pelvalix.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelvalix.recorder.media.encode.audio.AudioEncoder;
import com.pelvalix.recorder.media.encode.video.VideoEncoder2;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.screen.GlEncoder;
import com.pelvalix.recorder.media.encode.screen.ScreenEncoder;
import com.pelvalix.recorder.media.record.VideoParamsReader;
import com.pelvalix.recorder.media.util.AudioRecordWrapper;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制引擎类，只管录制，不管线程，详细功能见：{@link RecordController}
 */
final class RecordEngine {

    private RecordController.StatusListener statusListener;
    private RecordController.RecordListener encodeStatsListener;
    private VideoParamsReader videoRecorder;
    private boolean recordAudio = false;
    private List<LayerItem> encodeListeners = new ArrayList<>();
    private boolean recording = false;
    private int quality;
    private int bitrate;
    private int width;
    private int height;
    private int frameRate;
    private boolean cursorVisible;
    private String outputPath;
    private int timeOffset = 0;
    // 使用 MediaRecorder 的录制器
    private StableRecorder stableRecorder;
    /**
     * Guards the recording flag. Start and both stop paths test and flip the flag under this lock,
     * so only one of them proceeds.
     */
    private final Object lock = new Object();
    private RecordController.ProgressListener progressListener;
    private RecordController.FormatListener formatListener;

    /**
     * Timing is normal only at 100; any other value forces the time offset to 0.
     */
    private int speedPercent = 100;

    private int encoderLevel = ENCODER_ADVANCE;
    private boolean dropFrames = false;

    /**
     * 高级编码 - 支持合成层
     */
    public static final int ENCODER_ADVANCE = 0;
    /**
     * 默认编码 - 仅录制屏幕
     */
    public static final int ENCODER_DEFAULT = 1;
    /**
     * 稳定性编码 - 使用 MediaRecorder 录制
     */
    public static final int ENCODER_STABLE = 2;
    private GlEncoder.EncoderCallback advancedEncodeListener = new GlEncoder.EncoderCallback() {

    };

    private Context context;

    public RecordEngine(Context context) {
        this.context = context;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * The value is pushed to a running stream recorder. A stable recording keeps whatever audio
     * setting it had at prepare.
     */
    public void setRecordAudio(boolean recordAudio) {
        synchronized (lock) {
            this.recordAudio = recordAudio;
        }
        if (videoRecorder != null) {
            videoRecorder.setRecordAudio(recordAudio);
        }
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Width and height are adjusted at once to the screen's aspect ratio and 16-pixel alignment,
     * so getSize() can differ from the values passed.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        adjustSizeToScreen();
    }

    public Size getSize() {
        return new Size(width, height);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setCursorVisible(boolean recordAudio) {
        this.cursorVisible = recordAudio;
    }

    public void startRecord(MediaProjection mediaProjection, AudioRecordWrapper encodeListener) {
        doStartRecord(mediaProjection, encodeListener);
    }

    public void stopRecord() {
        doStopRecord();
    }

    /**
     * Same teardown as doStopRecord, except the stream recorder is told to stop immediately.
     */
    public void forceStop() {
        synchronized (lock) {
            if (!recording) {
                return;
            }
            recording = false;
        }
        this.timeOffset = 0;
        if (null != videoRecorder) {
            videoRecorder.stopImmediately();
            videoRecorder = null;
        }
        if (null != stableRecorder) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recording;
        }
    }

    /**
     * True only while recording and the existing recorder reports paused.
     */
    public boolean isPaused() {
        synchronized (lock) {
            return recording && (
                    videoRecorder != null && videoRecorder.isPaused()
                            || stableRecorder != null && stableRecorder.isPaused());
        }
    }

    public void pauseRecording() {
        if (null != videoRecorder) {
            videoRecorder.pause();
        }
        if (null != stableRecorder) {
            stableRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (null != videoRecorder) {
            videoRecorder.resume();
        }
        if (null != stableRecorder) {
            stableRecorder.resume();
        }
    }

    /**
     * Synchronized on the engine instance, not on lock.
     */
    public synchronized void setSpeedPercent(int percent) {
        speedPercent = percent;

        // 非标准倍速时不使用时间偏移
        if (speedPercent != 100) {
            timeOffset = 0;
        }
    }

    /**
     * Applied at once to a running stream recorder; otherwise it is kept for the next start. Every
     * stop resets it to 0.
     */
    public synchronized void setTimeOffset(int offset) {
        // 只有在标准倍速录制时，延时偏移是可以使用的
        if (speedPercent != 100) {
            offset = 0;
        }

        timeOffset = offset;
        if (videoRecorder != null) {
            videoRecorder.setTimeOffset(timeOffset);
        }
    }

    /**
     * Stops both recorders without clearing the recording flag or notifying listeners.
     */
    public void release() {
        Logger.log("Recorder", "release");
        if (videoRecorder != null) {
            videoRecorder.stop();
            videoRecorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * Valid levels are exactly those in RecordController.supportedLevels. Anything else throws and
     * leaves the level unchanged.
     */
    public void setEncoderLevel(int encoderLevel) {
        for (int level : RecordController.supportedLevels) {
            if (encoderLevel == level) {
                this.encoderLevel = encoderLevel;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported encoder level " + encoderLevel);
    }

    public void setDropFrames(boolean dropFrames) {
        this.dropFrames = dropFrames;
    }

    private void adjustSizeToScreen() {
        // 根据屏幕尺寸调整大小
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The request's shorter side is kept and the other side is scaled by the screen's
        // long/short ratio; a square request keeps its height. Example: screen 2400x1080 (ratio
        // about 2.222) and setSize(1280, 600) give width 1333 before alignment.
        if (width >= height) {
            width = (int) (height * (maxSize * 1.0f / minSize));
        } else {
            height = (int) (width * (maxSize * 1.0f / minSize));
        }
        // 宽高向上调整为 16 的整数倍
        width = width + 15 & ~15;
        height = height + 15 & ~15;
        Logger.log("Recorder", "resize to [" + width + "x" + height + "] based on screen size [" + maxSize + "x" + minSize + "]");
    }

    private void doStartRecord(MediaProjection mediaProjection, AudioRecordWrapper encodeListener) {
        synchronized (lock) {
            // A start arriving while recording is ignored. The flag is set before any setup, so
            // every failure path has to clear it, which it does through handleFailure.
            if (recording) {
                return;
            }
            recording = true;
        }
        boolean success = false;
        Exception error = null;
        try {
            boolean isRecordingInternalAudio = false;
            int dpi = context.getResources().getDisplayMetrics().densityDpi;
            if (encoderLevel == ENCODER_STABLE) {
                Logger.log("Recorder", "start stable recording");
                // MediaRecorder 自己采集麦克风，外部声音源不再使用
                if (encodeListener != null) {
                    encodeListener.release();
                    isRecordingInternalAudio = true;
                }
                stableRecorder = new StableRecorder(mediaProjection, width, height, dpi, bitrate, frameRate);
                stableRecorder.setOutputPath(outputPath);
                stableRecorder.setAudioEnabled(recordAudio && isRecordingInternalAudio);
                stableRecorder.setStateListener(stableListener);
                // Failures inside StableRecorder.start arrive later through
                // stableListener.onError, not as an exception here.
                if (stableRecorder.prepare()) {
                    stableRecorder.start();
                    return;
                }
            } else {
                videoRecorder = new VideoParamsReader(recorderListener);
                videoRecorder.setOutputPath(outputPath);
                videoRecorder.setAudioOnly(false);
                videoRecorder.setVideoEnabled(true);
                videoRecorder.setDropFrames(dropFrames);
                VideoEncoder2 videoEncoder;

                // 高级录制 - 支持合成层
                if (encoderLevel == ENCODER_ADVANCE) {
                    Logger.log("Recorder", "start advanced recording");
                    GlEncoder glEncoder = new GlEncoder(mediaProjection, width, height, dpi, bitrate, frameRate);
                    glEncoder.setLayerManager(new LayerManager(encodeListeners));
                    glEncoder.setMirror(cursorVisible);
                    if (encodeStatsListener != null) {
                        glEncoder.setCallback(advancedEncodeListener);
                    }
                    videoEncoder = glEncoder;
                    videoRecorder.setVideoEncoder(videoEncoder);
                }
                // 默认录制
                else {
                    Logger.log("Recorder", "start default recording");
                    videoEncoder = new ScreenEncoder(mediaProjection, width, height, dpi, bitrate, frameRate);
                    videoRecorder.setVideoEncoder(videoEncoder);
                }

                // From here the audio source is owned by the engine: it is either handed to the
                // AudioEncoder or released.
                if (recordAudio && encodeListener != null) {
                    AudioEncoder audioEncoder = new AudioEncoder(encodeListener);
                    videoRecorder.setAudioEncoder(audioEncoder);
                } else {
                    if (encodeListener != null) {
                        encodeListener.release();
                    }
                }
                // 设置时间偏移
                if (timeOffset != 0) {
                    videoRecorder.setTimeOffset(timeOffset);
                }
                success = videoRecorder.prepare();
                if (success) {
                    videoRecorder.setRecordAudio(recordAudio);
                    videoRecorder.start();
                    if (formatListener != null) {
                        formatListener.onFormatChanged(videoEncoder.getMediaFormat(), false);
                    }
                    return;
                }

            }
            // Reached when prepare() returns false.
            error = new RuntimeException("startRecord fail");
        } catch (Exception e) {
            Logger.logException("Recorder", "startScreenRecord:", e);
            error = new RuntimeException("startRecord fail", e);
        }
        // Every failed start releases the audio source and then goes through handleFailure.
        if (encodeListener != null) {
            encodeListener.release();
        }
        handleFailure(error);
    }

    public void addEncodeListener(LayerItem l) {
        // Layers are read only when an advanced recording starts. The list is cleared whenever a
        // recording ends or fails, so layers must be added again for each recording.
        encodeListeners.add(l);
    }

    public void clearEncodeListeners() {
        encodeListeners.clear();
    }

    private void doStopRecord() {
        Logger.log("Recorder", "stopRecord");
        synchronized (lock) {
            if (!recording) {
                return;
            }
            recording = false;
        }
        // The time offset does not carry over to the next recording.
        this.timeOffset = 0;
        if (null != videoRecorder) {
            videoRecorder.stop();
            videoRecorder = null;
        }
        if (null != stableRecorder) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    private void clearPendingEncodes() {
        encodeListeners.clear();
    }

    private void notifyStart() {
        if (statusListener != null) {
            statusListener.onStart();
        }
    }

    private void finishWithError(String path, long duration, Exception e) {
        synchronized (lock) {
            recording = false;
        }
        if (null != statusListener) {
            statusListener.onError(path, duration, e);
        }
        clearPendingEncodes();
    }

    private void notifyStop() {
        synchronized (lock) {
            recording = false;
        }
        if (null != statusListener) {
            statusListener.onStop();
        }
        clearPendingEncodes();
    }

    private void notifyPause() {
        if (null != statusListener) {
            statusListener.onPause();
        }
    }

    private void notifyResume() {
        if (null != statusListener) {
            statusListener.onResume();
        }
    }

    private StableRecorder.StateListener stableListener = new StableRecorder.StateListener() {

        @Override
        public void onStart(StableRecorder stableRecorder) {
            notifyStart();
        }

        @Override
        public void onStop(StableRecorder stableRecorder) {
            // A completed MediaRecorder recording is reported through onError with the output
            // path, duration 0 and a null exception, not through onStop.
            finishWithError(outputPath, 0, null);
        }

        @Override
        public void onPause(StableRecorder stableRecorder) {
            notifyPause();
        }

        @Override
        public void onResume(StableRecorder stableRecorder) {
            notifyResume();
        }

        @Override
        public void onError(StableRecorder stableRecorder, Exception e) {
            handleFailure(e);
        }

        @Override
        public void onTick(long ms) {
            notifyProgress(ms);
        }
    };

    /**
     * If the recording flag is still set, both recorders are stopped and dropped before onError is
     * sent with a null path.
     */
    private void handleFailure(Exception e) {
        doStopRecord();
        finishWithError(null, 0, e);
    }

    private VideoParamsReader.Listener recorderListener = new VideoParamsReader.Listener() {
        @Override
        public void onStart() {
            RecordEngine.this.notifyStart();
        }

        @Override
        public void onError(String path, long duration, Exception e) {
            RecordEngine.this.finishWithError(path, duration, e);
        }

        @Override
        public void onStop() {
            RecordEngine.this.notifyStop();
        }

        @Override
        public void onPause() {
            RecordEngine.this.notifyPause();
        }

        @Override
        public void onResume() {
            RecordEngine.this.notifyResume();
        }

        @Override
        public void onProgress(long ms, boolean noMoreData) {
            // The final call flagged noMoreData is not forwarded.
            if (noMoreData) {
                return;
            }
            RecordEngine.this.notifyProgress(ms);
        }

        @Override
        public void onFinish() {
        }
    };

    private void notifyProgress(long ms) {
        if (progressListener != null) {
            progressListener.onProgress(ms);
        }
    }

    public void setStatusListener(RecordController.StatusListener l) {
        statusListener = l;
    }

    public void setProgressListener(RecordController.ProgressListener l) {
        progressListener = l;
    }

    public void setFormatListener(RecordController.FormatListener l) {
        formatListener = l;
    }
}
