package com.pelvalix.recorder.media;

import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.util.AudioRecordWrapper;
import com.pelvalix.recorder.media.util.Size;

/**
 * 录屏控制器。<br/>
 * 作为一个代理，把指令转发给录屏引擎执行，录制相关的指令在录制线程中执行。
 */
public class RecordController implements Handler.Callback {
    private HandlerThread thread;
    private Handler handler;
    private RecordEngine engine;
    /**
     * 编码级别，共有3档
     */
    public static final int[] supportedLevels = {
            RecordEngine.ENCODER_ADVANCE,// 高级录制，支持合成层
            RecordEngine.ENCODER_DEFAULT,// 默认录制，仅录制屏幕
            RecordEngine.ENCODER_STABLE// 稳定录制，使用 MediaRecorder
    };

    /**
     * Each controller starts its own thread, and it runs until release() queues CMD_DESTROY. A
     * controller that is never released keeps its thread alive.
     */
    public RecordController(Context context) {
        engine = new RecordEngine(context);
        thread = new HandlerThread("Record Thread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    /**
     * 在录制线程中依次执行指令
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Commands run one at a time on the record thread, in the order they were posted. For
        // example, a pause posted before a start runs first and finds no recorder to pause.
        switch (msg.what) {
            case CMD_SET_MUTED:
                applyMuted(msg.arg1 == 1);
                return true;
            case CMD_SET_TIME_OFFSET:
                applyTimeOffset(msg.arg1);
                return true;

            case CMD_START_RECORD:
                StartRequest request = (StartRequest) msg.obj;
                doStartRecord(request.projection, request.listener);
                return true;
            case CMD_STOP_RECORD:
                doStopRecord();
                return true;
            case CMD_STOP_IMMEDIATELY:
                doStopImmediately();
                return true;
            case CMD_PAUSE_RECORDING:
                doPause();
                return true;
            case CMD_RESUME_RECORDING:
                doResume();
                return true;
            case CMD_DESTROY:
                doRelease();
                return true;
        }
        return false;
    }

    /**
     * Setters that call the engine directly run on the caller's thread instead of being queued.
     * The engine reads output path, size, bitrate, frame rate, level and frame dropping only when
     * a recording starts, so a change made during a recording applies to the next one.
     */
    public void setOutputPath(String path) {
        engine.setOutputPath(path);
    }

    /**
     * 设置录制画质
     *
     * @param captureMode 画质
     */
    public void setCaptureMode(int captureMode) {
        engine.setQuality(captureMode);
    }

    /**
     * 设置视频码率(bit)，画质清晰度的决定性因素之一。
     *
     * @param bitRate 码率
     */
    public void setBitrate(int bitRate) {
        engine.setBitrate(bitRate);
    }

    /**
     * 设置视频宽高像素，会按屏幕比例调整
     *
     * @param w 宽
     * @param h 高
     */
    public void setSize(int w, int h) {
        engine.setSize(w, h);
    }

    /**
     * 获得视频宽高像素
     */
    public Size getSize() {
        return engine.getSize();
    }

    /**
     * 设置帧率，与视频流畅度有关。
     *
     * @param frameRate 帧率
     */
    public void setFrameRate(int frameRate) {
        engine.setFrameRate(frameRate);
    }

    /**
     * 设置高级录制时编码器的镜像开关
     *
     * @param recordAudio 开关
     */
    public void setRecordAudio(boolean recordAudio) {
        // The flag is stored as the engine's cursorVisible value, which advanced recording passes
        // to the layer encoder's setMirror. Audio capture is switched by setMuted instead.
        engine.setCursorVisible(recordAudio);
    }

    /**
     * 设置录制倍速，默认百分百。<br/>
     * 倍速不为百分百时，时间偏移会被置为 0
     *
     * @param speedPercent 倍速百分比
     */
    public void setSpeedPercent(int speedPercent) {
        engine.setSpeedPercent(speedPercent);
    }

    /**
     * 设置时间偏移，要求倍速 == 100%，否则偏移置为 0
     *
     * @param offset 偏移量，单位 ms
     */
    public void setTimeOffset(int offset) {
        // Queued so the offset is applied in order with start and stop commands. The engine resets
        // it to 0 on every stop, so it has to be set again for each recording.
        handler.obtainMessage(CMD_SET_TIME_OFFSET, offset, 0).sendToTarget();
    }

    private void applyTimeOffset(int offset) {
        engine.setTimeOffset(offset);
    }

    /**
     * 设置编码级别，默认为 {@link RecordEngine#ENCODER_ADVANCE}
     *
     * @param level 编码级别
     */
    public void setEncoderLevel(int level) {
        // An unknown level throws IllegalArgumentException here, on the caller's thread, not on
        // the record thread.
        engine.setEncoderLevel(level);
    }

    /**
     * 设置录制时是否丢帧
     *
     * @param dropFrames 设置是否丢帧
     */
    public void setDropFrames(boolean dropFrames) {
        engine.setDropFrames(dropFrames);
    }

    /**
     * 返回录制状态
     */
    public boolean isRecording() {
        return engine.isRecording();
    }

    /**
     * 设置是否录制声音
     *
     * @param muted true表示录制声音
     */
    public void setMuted(boolean muted) {
        // Queued for the same ordering reason as the time offset. The engine also reads this value
        // at start to decide whether the audio source is used or released.
        handler.obtainMessage(CMD_SET_MUTED, muted ? 1 : 0, 0).sendToTarget();
    }

    private void applyMuted(boolean muted) {
        engine.setRecordAudio(muted);
    }

    /**
     * 开始录制
     *
     * @param mediaProjection 录屏授权
     * @param audioRecord     声音来源，可为 null
     */
    public void startRecord(MediaProjection mediaProjection, AudioRecordWrapper audioRecord) {
        // The projection and audio source travel together in one object because a Message carries
        // a single obj.
        handler.obtainMessage(CMD_START_RECORD, new StartRequest(mediaProjection, audioRecord)).sendToTarget();
    }


    private void doStartRecord(MediaProjection mediaProjection, AudioRecordWrapper audioRecord) {
        engine.startRecord(mediaProjection, audioRecord);
    }

    /**
     * 结束录制
     */
    public void stopRecord() {
        handler.obtainMessage(CMD_STOP_RECORD).sendToTarget();
    }

    private void doStopRecord() {
        engine.stopRecord();
    }

    private void doStopImmediately() {
        engine.forceStop();
    }

    public void stopImmediately() {
        handler.obtainMessage(CMD_STOP_IMMEDIATELY).sendToTarget();
    }

    public boolean isPaused() {
        return engine.isPaused();
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        handler.obtainMessage(CMD_PAUSE_RECORDING).sendToTarget();
    }

    private void doPause() {
        engine.pauseRecording();
    }

    public void resumeRecording() {
        handler.obtainMessage(CMD_RESUME_RECORDING).sendToTarget();
    }

    private void doResume() {
        engine.resumeRecording();
    }

    /**
     * 释放
     */
    public void release() {
        // Pending commands are dropped first so destroy runs next, instead of after any queued
        // start or stop.
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(CMD_DESTROY).sendToTarget();
    }

    private void doRelease() {
        engine.release();
        // Clears anything posted between release() and now, then ends the looper. This controller
        // cannot record again afterwards.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    /**
     * 往编码中添加合成层
     *
     * @param l 合成层
     */
    public void addEncodeListener(LayerItem l) {
        engine.addEncodeListener(l);
    }

    /**
     * 清除已添加的合成层
     */
    public void clearEncodeListeners() {
        engine.clearEncodeListeners();
    }

    /**
     * 设置录屏状态监听器
     *
     * @param l 监听器
     */
    public void setStatusListener(StatusListener l) {
        engine.setStatusListener(l);
    }

    /**
     * 设置录屏时间监听回调，回调会定期返回当前视频长度
     *
     * @param l 监听器
     */
    public void setProgressListener(ProgressListener l) {
        engine.setProgressListener(l);
    }

    /**
     * 设置输出文件信息监听器
     *
     * @param l 监听器
     */
    public void setFormatListener(FormatListener l) {
        engine.setFormatListener(l);
    }

    public interface RecordListener {
    }

    /**
     * 动作：开始录制
     */
    private static final int CMD_START_RECORD = 2;
    /**
     * 动作：停止录制
     */
    private static final int CMD_STOP_RECORD = 3;
    /**
     * 动作：暂停录制
     */
    private static final int CMD_PAUSE_RECORDING = 4;
    /**
     * 动作：恢复录制
     */
    private static final int CMD_RESUME_RECORDING = 5;
    /**
     * 动作：立即停止录制
     */
    private static final int CMD_STOP_IMMEDIATELY = 6;
    /**
     * 动作：销毁包括线程在内的所有组件
     */
    private static final int CMD_DESTROY = 7;

    /**
     * arg1 carries the offset in ms. For CMD_SET_MUTED, arg1 is 1 for true and 0 for false.
     */
    private static final int CMD_SET_TIME_OFFSET = 8;
    /**
     * 参数：是否录制声音
     */
    private static final int CMD_SET_MUTED = 1;


    /**
     * 录屏状态监听器
     */
    public interface StatusListener {
        /**
         * 开始回调
         */
        void onStart();

        /**
         * 录制结束或出错回调
         *
         * @param path     文件路径
         * @param duration 文件时长
         * @param e        异常信息
         */
        void onError(String path, long duration, Exception e);

        /**
         * 结束录制回调
         */
        void onStop();

        /**
         * 暂停录制回调
         */
        void onPause();

        /**
         * 恢复录制回调
         */
        void onResume();
    }

    /**
     * 录屏时间监听
     */
    public interface ProgressListener {
        void onProgress(long ms);
    }

    /**
     * 视频格式监听回调
     */
    public interface FormatListener {
        /**
         * The engine calls this with encodeDone false right after a successful start.
         */
        void onFormatChanged(MediaFormat mediaFormat, boolean encodeDone);
    }

    /**
     * 开始录制的参数包装
     */
    private static class StartRequest {
        public MediaProjection projection;
        /**
         * The audio source passed to startRecord; may be null.
         */
        public AudioRecordWrapper listener;

        public StartRequest(MediaProjection mediaProjection, AudioRecordWrapper encodeListener) {
            this.projection = mediaProjection;
            this.listener = encodeListener;
        }
    }
}
