package com.pelvalix.recorder.media.encode.screen;

import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.gl.EncoderInputSurface;
import com.pelvalix.recorder.media.overlay.EditSurface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Advanced screen encoder: the screen is recorded with the timed layers (watermark, images,
 * texts) of a LayerManager composited over it, optionally mirrored. The virtual display draws
 * into the input texture of an EditSurface; on a GL thread each screen frame is drawn with the
 * layers active at its time (counted from the first frame) into the encoder's input surface.
 */
public class GlEncoder extends ScreenEncoder {

    private static final long GL_WAIT_MS = 2000;

    /** Statistics of the advanced encoding. */
    public interface EncoderCallback {
    }

    private LayerManager layerManager;
    private boolean mirror;
    private EncoderCallback callback;

    private HandlerThread glThread;
    private Handler glHandler;
    private EncoderInputSurface inputSurface;
    private EditSurface editSurface;
    private long firstFrameNs = -1;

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

    /** The GL context and the compositor are built on the GL thread before the display starts. */
    @Override
    protected void onStart() {
        glThread = new HandlerThread("GlEncoder");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        Exception error = runOnGlThread(new Runnable() {
            @Override
            public void run() {
                setUpGl();
            }
        });
        if (error != null) {
            onError(error);
            return;
        }
        super.onStart();
    }

    private void setUpGl() {
        inputSurface = new EncoderInputSurface(getSurface());
        inputSurface.start();
        editSurface = new EditSurface(width, height, width, height);
        editSurface.setOverlay(layerManager);
        editSurface.setMirror(mirror);
        editSurface.getSurfaceTexture().setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                drawFrame();
            }
        }, glHandler);
    }

    @Override
    protected Surface getDisplaySurface() {
        return editSurface != null ? editSurface.getSurface() : null;
    }

    /** Runs on the GL thread for each screen frame. */
    private void drawFrame() {
        if (editSurface == null || inputSurface == null) {
            return;
        }
        try {
            editSurface.updateTexImage();
            long timeNs = editSurface.getSurfaceTexture().getTimestamp();
            if (firstFrameNs < 0) {
                firstFrameNs = timeNs;
            }
            editSurface.renderFrame((timeNs - firstFrameNs) / 1000);
            inputSurface.setPresentationTime(timeNs);
            inputSurface.writeFrame();
        } catch (Exception e) {
            onError(e);
            return;
        }
        requestDrain();
    }

    private void releaseGl() {
        if (editSurface != null) {
            editSurface.getSurfaceTexture().setOnFrameAvailableListener(null);
            editSurface.release();
            editSurface.getSurface().release();
            editSurface.getSurfaceTexture().release();
            editSurface = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /** Runs the task on the GL thread and waits for it (bounded); its exception, if any. */
    private Exception runOnGlThread(final Runnable task) {
        final Exception[] error = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    error[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(GL_WAIT_MS, TimeUnit.MILLISECONDS)) {
                return new IllegalStateException("GL thread did not answer");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return e;
        }
        return error[0];
    }

    /** The display stops first, then the GL objects go on their thread, then the codec. */
    @Override
    public void release() {
        releaseDisplay();
        HandlerThread thread = glThread;
        if (thread != null) {
            glThread = null;
            runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    releaseGl();
                }
            });
            thread.quitSafely();
        }
        super.release();
    }
}
