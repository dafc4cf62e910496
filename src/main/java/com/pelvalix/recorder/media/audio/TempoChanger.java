package com.pelvalix.recorder.media.audio;

import android.media.MediaCodec;

import com.pelvalix.recorder.media.util.MediaBuffer;

import java.nio.ByteBuffer;

/**
 * Silence source for tracks without usable audio: a thread hands out 16-bit PCM buffers of
 * silence, 1024 frames each, with running timestamps, until released. The listener consumes
 * each buffer before the next one is made.
 */
public class TempoChanger {

    public interface TempoListener {
        void onBuffer(MediaBuffer buffer);
    }

    private static final int FRAMES = 1024;

    private final int sampleRate;
    private final int channels;
    private volatile TempoListener listener;
    private volatile boolean running;
    private Thread thread;

    public TempoChanger(int sampleRate, int channels) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
        this.channels = channels > 0 ? channels : 1;
    }

    public void setListener(TempoListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(() -> {
            long frames = 0;
            int size = FRAMES * channels * 2;
            while (running) {
                TempoListener l = listener;
                if (l == null) {
                    break;
                }
                MediaBuffer buffer = new MediaBuffer(ByteBuffer.allocateDirect(size), frames * 1000000L / sampleRate);
                buffer.info.set(0, size, buffer.timeUs, 0);
                l.onBuffer(buffer);
                frames += FRAMES;
            }
        }, "SilenceSource");
        thread.start();
    }

    public void release() {
        running = false;
        listener = null;
    }
}
