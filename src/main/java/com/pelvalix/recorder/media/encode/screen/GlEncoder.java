package com.pelvalix.recorder.media.encode.screen;

import android.media.projection.MediaProjection;

import com.pelvalix.recorder.media.encode.layer.LayerManager;

/**
 * Advanced screen encoder: the screen is recorded with the timed layers (watermark, images,
 * texts) of a LayerManager composited over it, optionally mirrored.
 */
public class GlEncoder extends ScreenEncoder {

    /** Statistics of the advanced encoding. */
    public interface EncoderCallback {
    }

    private LayerManager layerManager;
    private boolean mirror;
    private EncoderCallback callback;

    public GlEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitrate, int frameRate) {
        super(projection, width, height, densityDpi, bitrate, frameRate);
    }

    public void setLayerManager(LayerManager layerManager) {
        this.layerManager = layerManager;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setCallback(EncoderCallback callback) {
        this.callback = callback;
    }
}
