package com.pelvalix.recorder.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.pelvalix.recorder.media.util.FileUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Poller;

import java.io.File;
import java.io.IOException;

/**
 * 使用 {@link MediaRecorder} 进行录屏。<br/>
 * 先录制到临时文件，结束时再重命名为输出文件。
 */
public class StableRecorder {

    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private MediaProjection projection;
    private String outputPath, tempPath;
    private StateListener stateListener;
    private int width, height, densityDpi, bitrate, frameRate;
    private boolean audioEnabled = false;
    private long elapsedMs = 0;
    private Surface surface;
    private MediaProjection.Callback projectionCallback;

    public StableRecorder(MediaProjection projection, int width, int height, int densityDpi, int bitrate, int frameRate) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * 准备 录屏/录音
     */
    public boolean prepare() throws Exception {
        // The output path is required because the temp file name and location are derived from it.
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalStateException("You must set path first!");
        }
        configureRecorder();
        try {
            surface = mediaRecorder.getSurface();
        } catch (Exception ignored) {
        }
        // Retries once: wait 300 ms and reconfigure with the frame rate lowered by 1. If this
        // second attempt fails, the exception leaves prepare().
        if (surface == null) {
            Thread.sleep(300);
            frameRate -= 1;// 降低帧率后重新配置
            configureRecorder();
            surface = mediaRecorder.getSurface();
        }
        // Recorder errors and the max duration and max file size limits all end in handleError,
        // which reports only the first one.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                handleError(new RuntimeException("MediaRecorder error " + what + " " + extra));
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    handleError(new RuntimeException("MediaRecorder reach max duration."));
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    handleError(new RuntimeException("MediaRecorder reach max file size."));
                }
            }
        });
        return true;
    }

    private void configureRecorder() throws Exception {
        // Reconfiguring releases the previous instance, so only one MediaRecorder holds the
        // encoder and the temp file.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        // MediaRecorder needs its sources set before setOutputFormat and the encoder settings
        // after it. The microphone source is added only when audio is enabled.
        if (audioEnabled) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (audioEnabled) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // These audio values are repeated in buildTempPath's name suffix, so change both
            // together.
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioChannels(1);
        }
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncodingBitRate(bitrate);
        // The temp name is rebuilt on every configure, so after the retry it carries the lowered
        // frame rate. Any old file at that path is deleted first.
        tempPath = buildTempPath(outputPath);
        File file = new File(tempPath);
        FileUtil.makeDirs(file.getParent());
        FileUtil.delete(file);
        mediaRecorder.setOutputFile(tempPath);
        mediaRecorder.prepare();
    }

    /**
     * Example: "dir/clip.mp4" at 720x1600, 30 fps with audio gives
     * "dir/.recording/clip_basic_vi_720_1600_30_au_44100_1.rec".
     */
    private String buildTempPath(String path) {
        StringBuilder suffix = new StringBuilder("");
        suffix.append("_basic");
        suffix.append("_vi_").append(width).append("_").append(height).append("_").append(frameRate);
        if (audioEnabled) {
            int sampleRate = 44100;
            int channelCount = 1;
            suffix.append("_au_").append(sampleRate).append("_").append(channelCount);
        }
        File file = new File(path);
        String filename = file.getName();
        String tempDir = file.getParent() + File.separator + ".recording";
        FileUtil.makeDirs(tempDir);
        // Exactly four trailing characters are cut, as for ".mp4". A name shorter than four
        // characters makes substring throw.
        String tmpName = filename.substring(0, filename.length() - 4) + suffix + ".rec";
        return tempDir + File.separator + tmpName;
    }

    /**
     * 开始录制
     */
    public void start() {
        if (mediaRecorder == null) {
            throw new IllegalStateException("You must prepare first!");
        }
        // Calls after a successful start do nothing.
        if (!started) {
            elapsedMs = 0;
            synchronized (lock) {
                paused = false;
            }
            // Android 14 refuses a virtual display unless a projection callback is registered.
            projectionCallback = new MediaProjection.Callback() {
            };
            projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
            // The virtual display draws into the recorder's input surface at the recording size.
            virtualDisplay = projection.createVirtualDisplay("ScreenSharingDemo", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            try {
                mediaRecorder.start();

                // 检查临时文件是否已创建
                if (!FileUtil.exists(tempPath)) {
                    Logger.log("ScreenRec", "record start, file not exist");
                    throw new Exception("error_file_not_exist");
                }
            } catch (final Exception e) {
                handleError(new Exception("MediaRecorder start failed", e));
                return;
            }
            // onStart is sent before started becomes true.
            if (stateListener != null) {
                stateListener.onStart(StableRecorder.this);
            }
            started = true;
            // An interval of 0 makes the first tick report 0 ms at once; from then on each tick
            // sets 1000 ms.
            tickTask.setInterval(0);
            ticker.schedule(tickTask);
        }
    }

    private Poller ticker = new Poller();
    private Poller.PollTask tickTask = new Poller.PollTask(1000, 200) {
        @Override
        public boolean onReceive(Object obj) {
            setInterval(1000);
            if (!started) {
                return true;
            }
            if (stateListener != null) {
                stateListener.onTick(elapsedMs);
            }
            // Elapsed time counts ticks instead of reading the recorder, so it has one-second
            // steps. It stops advancing while paused because pause cancels the task.
            elapsedMs += 1000;
            return false;
        }
    };

    /**
     * 结束录制
     */
    public void stop() {
        // Ticks are cancelled first so no progress is reported after stopping.
        ticker.cancel(tickTask);
        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws when no valid data was recorded. The exception is
                // reported as an error, and release and file handling still run.
                mediaRecorder.stop();
            } catch (Exception ignore) {
                if (started) {
                    handleError(new Exception("MediaRecorder stop failed", ignore));
                }
            }
            mediaRecorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (projectionCallback != null) {
            projection.unregisterCallback(projectionCallback);
            projectionCallback = null;
        }
        if (surface != null) {
            surface.release();
        }
        if (started) {
            started = false;
            if (TextUtils.isEmpty(outputPath) || TextUtils.isEmpty(tempPath)) {
                return;
            }
            // An existing output file is deleted so the rename can take its place. After an
            // earlier failure, the temp file is left where it is unless handleError removed it.
            FileUtil.delete(new File(outputPath));
            if (!failed) {
                if (FileUtil.rename(tempPath, outputPath)) {
                    if (stateListener != null) {
                        stateListener.onStop(StableRecorder.this);
                    }
                    FileUtil.delete(new File(tempPath));
                } else {
                    handleError(new IOException("MediaRecorder error renameFile failed. <tmp file("
                                                + tempPath + ")" + (new File(tempPath).exists() ? "" : " not") + " exists>"));
                }
            }
        }
    }

    public void pause() {
        // MediaRecorder pause and resume exist only from API 24. Below that both calls do nothing
        // and isPaused stays false.
        if (Build.VERSION.SDK_INT >= 24) {
            synchronized (lock) {
                paused = true;
            }
            if (mediaRecorder != null) {
                mediaRecorder.pause();
                if (stateListener != null) {
                    stateListener.onPause(this);
                }
            }
            ticker.cancel(tickTask);
        }
    }

    public void resume() {
        if (Build.VERSION.SDK_INT >= 24) {
            if (mediaRecorder != null) {
                mediaRecorder.resume();
                if (null != stateListener) {
                    stateListener.onResume(StableRecorder.this);
                }
            }
            ticker.schedule(tickTask);
            synchronized (lock) {
                paused = false;
            }
        }
    }

    private volatile boolean paused;
    private boolean started = false;
    private boolean failed = false;
    private final Object lock = new Object();

    public boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    private void handleError(Exception e) {
        // Only the first error is reported; later ones, including a rename failure after an
        // earlier error, are dropped.
        if (!failed) {
            failed = true;
            if (stateListener != null) {
                stateListener.onError(this, e);
            }
            // 临时文件小于 5KB 时视为无效并删除
            if (!TextUtils.isEmpty(tempPath) && new File(tempPath).length() < 5120L) {
                FileUtil.delete(new File(tempPath));
            }
        }
    }

    public void setStateListener(StateListener l) {
        this.stateListener = l;
    }

    public interface StateListener {
        /**
         * 开始录制时回调
         */
        void onStart(StableRecorder stableRecorder);

        /**
         * 异常回调
         *
         * @param e 异常信息
         */
        void onError(StableRecorder stableRecorder, Exception e);

        /**
         * 结束录制回调
         */
        void onStop(StableRecorder stableRecorder);

        /**
         * 录制暂停回调
         */
        void onPause(StableRecorder stableRecorder);

        /**
         * 录制恢复回调
         */
        void onResume(StableRecorder stableRecorder);

        /**
         * 时间监听，周期性回调
         *
         * @param duration 时长
         */
        void onTick(long duration);

    }
}
