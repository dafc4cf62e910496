/*
 * Base class for a pipeline stage that reports status events to a Listener and pushes formats and
 * buffers on to the next MediaSink. Subclasses implement signalEos and isReady, and call the
 * protected emit and notify helpers. By default finish just calls signalEos and seekTo does
 * nothing.
 */
package com.pelvalix.recorder.media.pipeline;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.util.MediaBuffer;

/**
 * 媒体缓冲区处理滤器
 */
public abstract class MediaProcessor {

    // 错误和就绪回调
    public interface Listener {
        /**
         * The notify helpers pass this processor's isReady() as the last argument.
         */
        void onEvent(MediaProcessor processor, int event, Object extra, boolean isVideo);
    }

    public interface FrameFilter {
        boolean filter(MediaProcessor processor, MediaBuffer frameBuffer, boolean isVideo);
    }

    private FrameFilter frameFilter; // 过滤器
    private Listener listener; // 消息监听器
    private MediaSink next; // 下一流程

    // 通知事件
    public static final int EVENT_READY = 0; // 初始化完成
    public static final int EVENT_FINISHED = 1; // 内容处理完成
    public static final int EVENT_ERROR = 2; // 出现异常

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFrameFilter(FrameFilter ft) {
        frameFilter = ft;
    }

    public void setNext(MediaSink sink) {
        next = sink;
    }

    // 结束输入
    public void finish() {
        signalEos();
    }

    // 定位，默认不处理
    public synchronized void seekTo(long timeUs) {
    }

    // 抽象的功能
    public abstract void signalEos();

    protected abstract boolean isReady();

    // 后续sink的缓冲区大小
    protected int getBufferSize() {
        // Returns 0 when no sink is attached.
        return (null != next) ? next.getBufferSize() : 0;
    }

    /**
     * Each notify helper returns false when no listener is set, and the event is then lost.
     */
    protected boolean notifyError(Exception e) {
        if (null != listener) {
            listener.onEvent(this, EVENT_ERROR, e, isReady());
            return true;
        }
        return false;
    }

    protected boolean notifyReady() {
        if (null != listener) {
            listener.onEvent(this, EVENT_READY, null, isReady());
            return true;
        }
        return false;
    }

    protected boolean notifyFinished() {
        if (null != listener) {
            listener.onEvent(this, EVENT_FINISHED, null, isReady());
            return true;
        }
        return false;
    }

    protected boolean emitFormat(MediaFormat fmt) {
        if (null != next) {
            next.dispatch(fmt, MediaSink.FORMAT);
            return true;
        }
        return false;
    }

    protected boolean emitBuffer(MediaBuffer buf, boolean input) {
        // A filter that returns true stops the buffer here: it is neither dispatched nor released.
        // With no sink, the buffer is released. The input flag chooses INPUT or OUTPUT dispatch,
        // so true sends the data in as raw input.
        if (frameFilter != null) {
            if (frameFilter.filter(this, buf, input)) {
                return true;
            }
        }
        if (null != next) {
            next.dispatch(buf, input ? MediaSink.INPUT : MediaSink.OUTPUT);
            return true;
        }
        buf.release();
        return false;
    }
}
