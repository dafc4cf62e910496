/*
 * Reads compressed samples of the first audio or first video track in a file with MediaExtractor
 * and hands them, without decoding, to an ExtractListener on a thread of its own. The call order
 * is prepare, optionally seekTo, then start. run fills one of three pooled direct buffers per
 * sample and waits when all of them are out, so consumers must give each buffer back through
 * recycle. Reading stops at the end of the data, at endTimeUs, or when running is cleared; the
 * thread then releases the extractor and reports onEnded.
 */
package com.pelvalix.recorder.media.pipeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.util.BufferRecycler;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 提取音视频轨道数据：不用做编码，减少耗时
 * 使用异步接口获取
 */
public class TrackExtractor implements BufferRecycler, Runnable {
    /**
     * Pool of three buffers created in prepare; run takes from the front and recycle adds to the
     * back, both under this object's lock.
     */
    private final List<MediaBuffer> freeBuffers = new ArrayList<>(3); // 用已有缓存
    private String path; // 文件地址
    private boolean audio; // 输出video还是audio数据
    private boolean running = false;
    private MediaExtractor extractor; // @android.media.MediaExtractor
    private boolean prepared = false; // 是否已准备
    /**
     * Holds -1 and mode 0 until seekTo sets them; prepare seeks with the stored pair.
     */
    private long seekTimeUs = -1; // 定位时间
    private int seekMode; // 定位点附近
    /**
     * Values of 0 or less mean no end limit.
     */
    private long endTimeUs = -1; // 结束时间
    /**
     * Set true by start and never cleared; stop uses it to decide whether to release the extractor
     * itself or leave that to the thread.
     */
    private boolean stopRequested = false; // 是否已启动过提取线程
    private ExtractListener listener;

    public TrackExtractor(String path, boolean audio) {
        this.path = path;
        this.audio = audio;
        // 新建代理对象
        extractor = new MediaExtractor(); // new
    }

    /**
     * clear resets position and limit, so the next readSampleData writes from offset 0; notifyAll
     * wakes run if it is waiting for a free buffer.
     */
    @Override
    public synchronized void recycle(MediaBuffer mediaBuffer, boolean orClear) {
        // 重新设定指针到0
        ((Buffer) mediaBuffer.data).clear(); // 准备用于读取

        // 释放回可用区
        freeBuffers.add(mediaBuffer);
        // 同时获取更多数据
        notifyAll();
    }

    /**
     * 初始化内部资源
     *
     * @return 返回视频或音频媒体格式
     */
    public synchronized MediaFormat prepare() {
        // An IOException from setDataSource and a file with no matching track both yield null.
        if (running) {
            throw new IllegalStateException("MediaExtractorWrapper is working");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }

        try {
            String media = audio ? "audio/" : "video/";
            extractor.setDataSource(path);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith(media)) {
                    // 设定最大的缓存区
                    Logger.d("mewer", "prepare format:" + fmt);
                    freeBuffers.clear();
                    // Each buffer is sized from the track's KEY_MAX_INPUT_SIZE, with 1024 passed
                    // as the fallback value.
                    for (int j = 0; j < 3; j++) {
                        freeBuffers.add(new MediaBuffer(this,
                                ByteBuffer.allocateDirect(
                                        MediaFormatUtil.getInteger(
                                                fmt,
                                                MediaFormat.KEY_MAX_INPUT_SIZE,
                                                1024)),
                                new MediaCodec.BufferInfo()));
                    }
                    extractor.selectTrack(i);
                    extractor.seekTo(seekTimeUs, seekMode);
                    prepared = true;
                    return fmt;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 在指定时间点定位
     *
     * @param seekTimeUs 起点
     * @param endTimeUs  结束点
     * @param mode       定位模式：
     *                   {@link MediaExtractor#SEEK_TO_PREVIOUS_SYNC}
     *                   {@link MediaExtractor#SEEK_TO_NEXT_SYNC}
     *                   {@link MediaExtractor#SEEK_TO_CLOSEST_SYNC} 无效模式时使用此项
     * @return 返回实际定位到的采样时间
     */
    public synchronized long seekTo(long seekTimeUs, long endTimeUs, int mode) {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }
        // 设定定位点
        switch (mode) {
            case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
            case MediaExtractor.SEEK_TO_NEXT_SYNC:
            case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
                break; // 均有效
            default:
                mode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
                break;
        }
        this.seekTimeUs = Math.max(seekTimeUs, 0); // 负数->0
        this.endTimeUs = endTimeUs;
        this.seekMode = mode;
        extractor.seekTo(seekTimeUs, mode);
        // For video only: if the sample landed after the target, next-sync and then closest-sync
        // are tried, and a final previous-sync seek follows if both also land after it. For
        // example, a target of 2,000,000 landing at 2,500,000 triggers these retries.
        if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && !audio) {
            // 视频未定位到目标时间之前时，依次尝试其它模式
            if (extractor.getSampleTime() > seekTimeUs) {
                extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
            if (extractor.getSampleTime() > seekTimeUs) {
                extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            if (extractor.getSampleTime() > seekTimeUs) {
                extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }
        // MediaExtractor returns -1 here when no sample is left.
        return extractor.getSampleTime();
    }

    /**
     * 开始异步接口
     */
    public synchronized void start() {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }

        // 已工作过，就跳过
        if (running) {
            Logger.w("mewer", "MediaExtractorWrapper is working");
            return;
        }
        // running must be true before the thread starts, because run's loop exits at once when it
        // is false.
        stopRequested = true;
        running = true;
        new Thread(this, "ExtractTask").start();
    }

    /**
     * 释放提取资源
     */
    public synchronized void stop() {
        // Before start, the extractor is released here; after start, only running is cleared, and
        // the thread releases the extractor when its loop ends.
        if (!prepared || !stopRequested) {
            releaseExtractor();
        }
        running = false;
    }

    public void setListener(ExtractListener l) {
        this.listener = l;
    }

    // 提取线程
    @Override
    public void run() {
        MediaBuffer mediaBuffer;
        long sampleTime;
        if (null != listener) {
            listener.onStarted(this, audio);
        }
        try {
            while (running) {
                synchronized (this) {
                    // Waits in 10 ms steps for a recycled buffer; recycle's notifyAll wakes it
                    // early, and clearing running ends the wait.
                    while (running && freeBuffers.isEmpty()) {
                        wait(10);
                    }
                    if (freeBuffers.isEmpty()) {
                        mediaBuffer = null;
                    } else {
                        mediaBuffer = freeBuffers.remove(0);
                    }

                    if (mediaBuffer == null || !running) {
                        break;
                    }
                    // 读取一帧数据
                    int sz = extractor.readSampleData(mediaBuffer.data, 0);
                    sampleTime = extractor.getSampleTime();
                    // For example, endTimeUs 5,000,000 with a sample at 5,000,000 ends the read,
                    // while endTimeUs -1 never does.
                    if (endTimeUs > 0 && sampleTime >= endTimeUs) {
                        sz = 0; // 到达结束时间则视为结束
                    }
                    // readSampleData returns -1 once no sample is left; the buffer taken for this
                    // read is not sent to the listener.
                    if (sz <= 0) {
                        Logger.d("mewer", (audio ? "audio" : "video") + " saw eos.");
                        break;
                    }

                    // 填充媒体数据
                    mediaBuffer.timeUs = sampleTime;
                    // Only the sync flag is carried over, mapped to BUFFER_FLAG_KEY_FRAME; the
                    // data starts at offset 0 of the buffer.
                    mediaBuffer.info.set(0, sz, sampleTime, (extractor.getSampleFlags() &
                            MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ?
                            MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    // 准备下一次读取
                    extractor.advance();
                }

                // The listener is called outside the lock, so recycle can run meanwhile and the
                // consumer can hold the buffer while it works.
                if (null != listener) {
                    listener.onBuffer(this, audio, mediaBuffer);
                }
            }
        } catch (InterruptedException e) {
        }

        // 释放自己的资源
        releaseExtractor();
        if (null != listener) {
            listener.onEnded(this, audio);
        }
    }

    /**
     * After this, prepare, seekTo and start all throw, since the extractor is gone.
     */
    private synchronized void releaseExtractor() {
        running = false;
        // 释放
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public interface ExtractListener {
        void onStarted(TrackExtractor track, boolean audio);

        void onBuffer(TrackExtractor track, boolean audio, MediaBuffer buffer);

        void onEnded(TrackExtractor track, boolean audio);
    }
}
