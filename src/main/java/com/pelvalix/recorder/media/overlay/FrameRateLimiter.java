/*
 * Limits the frame rate by keeping the average rate since the first recorded frame; callers ask
 * isOverTargetRate for a frame before calling recordFrame for it.
 */
package com.pelvalix.recorder.media.overlay;

/**
 * A frame-rate limiter.
 */
public class FrameRateLimiter {
    private int targetFps;

    private long frameCount = 0;
    private long firstTimeUs = -1;

    public FrameRateLimiter(int fps) {
        targetFps = fps;
    }

    public boolean isOverTargetRate(long presentationTimeUs) {
        // Counts the candidate frame as well: with 30 frames recorded from time 0, a frame at
        // 1,000,000 µs gives 31 fps, which is over a target of 30.
        int currentFps = currentFps(frameCount + 1, presentationTimeUs);
        return currentFps > targetFps;
    }

    public void recordFrame(long presentationTimeUs) {
        if (firstTimeUs == -1) {
            firstTimeUs = presentationTimeUs;
        }
        ++frameCount;
    }

    private int currentFps(long frameCount, long timeUs) {
        // Gives 0 before any frame is recorded or when no time has passed, so such frames are
        // never over the rate.
        if (firstTimeUs == -1 || timeUs <= firstTimeUs)
            return 0;
        else {
            return (int) (frameCount * 1000000L / (timeUs - firstTimeUs));
        }
    }
}
