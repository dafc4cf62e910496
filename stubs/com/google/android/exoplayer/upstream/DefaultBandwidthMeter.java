package com.google.android.exoplayer.upstream;

import android.os.Handler;

/**
 * Stand-in for ExoPlayer v1's DefaultBandwidthMeter (not served): counts bytes read and reports
 * the bitrate of the last transfer.
 */
public class DefaultBandwidthMeter {
    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    private long bitrateEstimate = -1;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public synchronized void onTransfer(final int elapsedMs, final long bytes) {
        if (elapsedMs <= 0) {
            return;
        }
        // Only the last transfer sets the estimate here; ExoPlayer's meter keeps a weighted median
        // of recent samples.
        bitrateEstimate = bytes * 8000 / elapsedMs;
        final long bitrate = bitrateEstimate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }
}
