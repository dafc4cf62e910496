/*
 * Wires one source file through a video or image processor and an audio processor into two sinks,
 * and reports progress to a single PipelineListener. The call order is constructor, then start to
 * build the processors, then prepare to run them; seekTo, getFrame and pauseSinks act on whichever
 * processors exist. Sink callbacks hold formats back until prepare has finished, and hold buffers
 * back until a format has arrived for every present track, so no buffer reaches the listener
 * before onFormatsReady. releaseProcessors tears down the processors but keeps the sinks; release
 * also frees the sinks.
 */
package com.pelvalix.recorder.media.pipeline;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.audio.AudioProcessor;
import com.pelvalix.recorder.media.audio.BackgroundAudioMixer;
import com.pelvalix.recorder.media.overlay.BaseVideoProcessor;
import com.pelvalix.recorder.media.overlay.ImageOverlayProcessor;
import com.pelvalix.recorder.media.overlay.VideoEditProcessor;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;

/**
 * 音视频处理流程
 */
public class MediaPipeline {

    /**
     * onStopped comes from a sink ending with no error, while onFinished comes from a processor
     * finishing after all formats are ready.
     */
    public interface PipelineListener {
        void onStarted(MediaPipeline pipeline, boolean audio);

        /**
         * 所有存在的轨道格式都已就绪
         * 分辨率，采样率等信息已确定
         */
        void onFormatsReady(MediaPipeline pipeline, MediaFormat audioFormat, MediaFormat videoFormat);

        /**
         * 异常终止
         *
         * @param e 错误原因
         */
        void onError(MediaPipeline pipeline, Exception e, boolean audio);

        /**
         * 输出缓冲区
         */
        void onBuffer(MediaPipeline pipeline, MediaBuffer buffer, boolean audio);

        /**
         * 完成
         */
        void onFinished(MediaPipeline pipeline, boolean audio);

        /**
         * 输出端结束
         */
        void onStopped(MediaPipeline pipeline, boolean audio);
    }

    private PipelineListener listener;
    private VideoEditProcessor videoProcessor; // 视频处理接口
    private AudioProcessor audioProcessor; // 音频处理接口
    private ImageOverlayProcessor imageProcessor; // 图片处理接口

    private MediaSink videoSink; // 视频处理流程结束
    private MediaSink audioSink; // 音频处理流程结束

    /**
     * Set by prepare from the processors' start results; onFormat uses them to decide which
     * formats must arrive before onFormatsReady.
     */
    private boolean hasVideo; // 包含有轨道
    private boolean hasAudio;
    /**
     * started covers the span from the beginning of prepare until releaseProcessors or a failed
     * video start; ready is set only at the end of a successful prepare.
     */
    private boolean started = false; // 是否开始操作
    private boolean ready = false; // processors初始完成
    private boolean formatsReady = false; // 输出格式就绪

    private MediaFormat audioFormat; // 音频数据
    private MediaFormat videoFormat; // 视频数据

    private LayerManager mosaicProvider; // 马赛克接口
    private BackgroundAudioMixer audioConfig; // 音频的配置：用于校验输出采样率和声道数

    private boolean mosaicEnabled; // 是否使用马赛克过滤器

    public MediaPipeline(BaseVideoProcessor.ProcessFormat videoFmt,
                         AudioProcessor.AudioProcessFormat audioFmt,
                         LayerManager mosaicProvider,
                         BackgroundAudioMixer audioCfg, boolean mosaicFilter) {

        this.mosaicProvider = mosaicProvider;
        this.audioConfig = audioCfg;
        this.mosaicEnabled = mosaicFilter;

        this.audioSink = new AudioMediaSink(audioFmt.sampleRate, audioFmt.channels, (audioCfg != null), sinkCallback);
        this.videoSink = new MediaSink(false, sinkCallback);
    }

    // 开始准备所有处理流水线
    public void start(String path, BaseVideoProcessor.ProcessFormat videoFmt, AudioProcessor.AudioProcessFormat audioFmt) {
        // With a mixer config, the output audio must match its rate and channel count; for
        // example, a mixer at 44100 Hz with 2 channels against an audioFmt of 48000 Hz with 2
        // channels throws.
        if (audioFmt != null && audioConfig != null) {
            if (audioConfig.getSampleRate() != audioFmt.sampleRate || audioConfig.getChannelCount() != audioFmt.channels) {
                throw new IllegalArgumentException("Audio format error!");
            }
        }
        // Processors are only created here; prepare runs them. Calling start again, prepared or not,
        // tears down the earlier processors first.
        if (started || videoProcessor != null || imageProcessor != null || audioProcessor != null) {
            releaseProcessors(); // 重同步
        }
        // 用哪种类型的处理器：16为图片，1为视频
        if (videoFmt.mode == 16) {
            imageProcessor = new ImageOverlayProcessor(path, videoFmt, mosaicProvider);
            imageProcessor.setListener(processorListener);
            imageProcessor.setNext(videoSink);
        } else if (videoFmt.mode == 1) {
            videoProcessor = new VideoEditProcessor(path, videoFmt, mosaicProvider);
            videoProcessor.setListener(processorListener);
            videoProcessor.setNext(videoSink);
        } else {
            throw new IllegalArgumentException("VideoProcessor and ImageProcessor are both null!");
        }
        // The audio processor is built in both modes and always feeds the audio sink. PCM output
        // is requested only when a mixer config exists, which is also the only case where that
        // sink encodes.
        audioProcessor = new AudioProcessor(path, audioFmt, audioConfig, mosaicEnabled);
        audioProcessor.setListener(processorListener);
        audioProcessor.setNext(audioSink);
        audioProcessor.setNeedPcmOutput(audioConfig != null);
    }

    // 开始执行各个流程
    public synchronized boolean prepare() {
        // Throws if start was never called or if releaseProcessors has run since.
        if ((videoProcessor == null && imageProcessor == null) || audioProcessor == null) {
            throw new IllegalStateException("VideoProcessor has been released!");
        }
        if (started) {
            return true; // 已经开始过
        }
        started = true; // 防止重复开始
        // Only the processor matching the mode is started. A false start resets started and
        // returns false without touching audio. The audio result only sets hasAudio, so prepare
        // still returns true when no audio track starts.
        if (imageProcessor != null) {
            hasVideo = imageProcessor.start();
            if (!hasVideo) {
                started = false;
                return false;
            }
        } else {
            hasVideo = videoProcessor.start(); // 尝试启动视频流水线
            if (!hasVideo) {
                started = false;
                return false;
            }
            // Both tracks share one time origin: seekTo moves the video and the audio processor
            // to the same time.
        }

        // ready is set after both track flags, because onFormat waits for it before checking which
        // formats are still missing.
        hasAudio = audioProcessor.prepare();
        ready = true;
        return true;
    }

    /**
     * Each processor gets signalEos and then finish, and is dropped so a later start builds fresh
     * ones. Clearing started ends the waits in the sink callbacks, which then release late
     * buffers.
     */
    public synchronized void releaseProcessors() {
        started = false;
        if (videoProcessor != null) {
            videoProcessor.signalEos();
            videoProcessor.finish();
            videoProcessor = null;
        }
        if (audioProcessor != null) {
            audioProcessor.signalEos();
            audioProcessor.finish();
            audioProcessor = null;
        }
        if (imageProcessor != null) {
            imageProcessor.signalEos();
            imageProcessor.finish();
            imageProcessor = null;
        }
        // sinks不清理
    }

    public synchronized void release() {
        releaseProcessors();
        videoSink.release();
        audioSink.release();
    }

    /**
     * The plain video sink reports this as onStopped. The audio sink instead queues end of stream
     * into its encoder, or without one passes an end-of-stream buffer on to the listener.
     */
    public synchronized void pauseSinks() {
        audioSink.finish();
        videoSink.finish();
    }

    public synchronized boolean hasAudio() {
        return hasAudio;
    }

    public synchronized boolean hasVideo() {
        return hasVideo;
    }

    /**
     * Passes the same time to every existing processor; before start it does nothing.
     */
    public synchronized void seekTo(long useconds) {
        if (videoProcessor != null) {
            videoProcessor.seekTo(useconds);
        }
        if (audioProcessor != null) {
            audioProcessor.seekTo(useconds);
        }
        if (imageProcessor != null) {
            imageProcessor.seekTo(useconds);
        }
    }

    /**
     * Video mode returns the last decoded frame and image mode returns the initSync result; the
     * result is null when no processor exists.
     */
    public Bitmap getFrame() {
        if (videoProcessor != null) {
            return videoProcessor.getLastFrame();
        } else if (imageProcessor != null) {
            return imageProcessor.initSync();
        }
        return null;
    }

    public void setListener(PipelineListener listener) {
        this.listener = listener;
    }

    // 消息通知处理
    private MediaProcessor.Listener processorListener = new MediaProcessor.Listener() {
        @Override
        public void onEvent(MediaProcessor processor, int event, Object extra, boolean video) {
            // Events are dropped when no listener is set, and codes other than the three below are
            // ignored.
            if (listener != null) {
                switch (event) {
                    case MediaProcessor.EVENT_ERROR:
                        listener.onError(MediaPipeline.this, (Exception) extra, video);
                        break;
                    case MediaProcessor.EVENT_READY:
                        listener.onStarted(MediaPipeline.this, video);
                        break;
                    case MediaProcessor.EVENT_FINISHED:
                        // 格式未就绪，内部错误
                        if (!formatsReady) {
                            listener.onError(MediaPipeline.this, new IllegalStateException(
                                    "Cannot find all output format"), video);
                        } else {
                            listener.onFinished(MediaPipeline.this, video);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Locks and waits on the callback object itself, not the pipeline, so these waits do not hold
     * the monitor that prepare and releaseProcessors need.
     */
    private MediaSink.Callback sinkCallback = new MediaSink.Callback() {
        @Override
        public void onFormat(MediaSink sink, MediaFormat format, boolean audio) {
            synchronized (this) {
                // Once every format has been reported, later format changes are ignored.
                if (formatsReady) {
                    return;
                }
                // 只能在ready状态使用
                try {
                    // Polls every 10 ms while prepare is still running; an interrupt ends the wait
                    // early.
                    while (started && !ready) {
                        wait(10);
                    }
                } catch (InterruptedException ignore) {
                }

                // Formats that arrive before prepare or after a release are dropped.
                if (started && ready) {
                    if (audio) {
                        audioFormat = format;
                    } else {
                        videoFormat = format;
                    }
                    // For example, with hasAudio true and hasVideo false, the first audio format
                    // completes the set and videoFormat is reported as null.
                    if (((!hasAudio) || audioFormat != null) &&
                            ((!hasVideo) || videoFormat != null)) {
                        Logger.d("dpor", "all onOutputFormatReceived " + format + " " + audio);
                        if (listener != null) {
                            listener.onFormatsReady(MediaPipeline.this, audioFormat, videoFormat);
                        }
                        formatsReady = true;
                    }
                }
            }
        }

        @Override
        public void onBuffer(MediaSink sink, MediaBuffer buf, boolean audio) {
            synchronized (this) {
                // 格式未就绪时等待
                try {
                    // Buffers wait in 10 ms steps until the formats are ready; if the pipeline
                    // stops or the wait is interrupted first, the buffer is released.
                    while (started && !formatsReady) {
                        wait(10);
                    }
                } catch (InterruptedException ignore) {
                }

                if (!started || !formatsReady) {
                    buf.release();
                    return;
                }
            }
            // The listener is called outside the lock, so a slow consumer does not block other
            // sink callbacks.
            if (null != listener) {
                listener.onBuffer(MediaPipeline.this, buf, audio);
            } else {
                buf.release();
            }
        }

        @Override
        public void onError(MediaSink sink, boolean audio, Exception e) {
            if (listener == null) {
                return;
            }
            // A null exception is a sink's end signal and becomes onStopped.
            if (e != null) {
                listener.onError(MediaPipeline.this, e, (audio));
            } else {
                listener.onStopped(MediaPipeline.this, audio);
            }
        }
    };
}
