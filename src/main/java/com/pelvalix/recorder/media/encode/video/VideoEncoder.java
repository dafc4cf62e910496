/*
 * Encodes video as video/avc from frames drawn into an input Surface. prepare() has the base class
 * configure a codec and create its Surface with maxWidth and maxHeight, then starts the codec, and
 * callers render into getSurface(). End of input is signalled through signalEndOfInputStream,
 * because a surface-fed codec gets no queued input buffers, and then a drain is requested.
 * release() frees the surface before the base release.
 */
package com.pelvalix.recorder.media.encode.video;

import android.view.Surface;

import com.pelvalix.recorder.media.util.Size;

public class VideoEncoder extends VideoEncoder2 {

    protected Surface surface;
    private int maxWidth = -1;
    private int maxHeight = -1;

    /**
     * maxWidth and maxHeight become createSurface's width and height arguments; the base
     * constructor rounds width and height up to multiples of 16.
     */
    public VideoEncoder(int width, int height, int bitRate, int frameRate, int maxWidth, int maxHeight) {
        super(width, height, bitRate, frameRate);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Reports the size adopted from the codec's format, which can differ from the constructor
     * arguments.
     */
    public Size getSize() {
        return new Size(width, height);
    }

    @Override
    public boolean prepare() {
        log("prepare: ");
        try {
            surface = createSurface("video/avc", maxWidth, maxHeight);
            if (surface == null) {
                log("prepare error");
                return false;
            }
            // The codec starts only after the input surface exists; MediaCodec requires
            // createInputSurface between configure and start.
            codec.start();
            log("prepare finishing");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            log("prepare error");
            return false;
        }
    }

    @Override
    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.release();
    }

    /**
     * Intentionally empty, because frames arrive through the surface.
     */
    @Override
    protected void onStart() {

    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean signalEndOfInput() {
        // After the first call, later calls do nothing and still return true. A swallowed
        // IllegalStateException still marks end of stream and requests a drain.
        if (!endOfStream) {
            log("sending EOS to encoder");
            if (codec != null) {
                try {
                    codec.signalEndOfInputStream();
                } catch (IllegalStateException ex) {
                    // ignore
                }
            }
            endOfStream = true;
            requestDrain();
        }
        return true;
    }

    @Override
    public void requestDrain() {
        super.requestDrain();
    }
}
