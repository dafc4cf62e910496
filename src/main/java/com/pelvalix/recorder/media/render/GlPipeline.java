package com.pelvalix.recorder.media.render;

import android.graphics.SurfaceTexture;

import com.pelvalix.recorder.media.gl.StickerRenderer;

/**
 * Preview drawing of a SurfaceTexture frame: the StickerRenderer set up on the current context.
 */
public class GlPipeline extends StickerRenderer {

    public void initialize() {
        init();
    }

    public void drawFrame(SurfaceTexture surfaceTexture) {
        draw(surfaceTexture);
    }
}
