package com.pelvalix.recorder.media.encode.screen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.pelvalix.recorder.media.encode.video.VideoEncoder;

/**
 * Screen encoder: a virtual display of the media projection draws straight into the encoder's
 * input surface. Pausing detaches the surface, so no frames are encoded meanwhile.
 */
public class ScreenEncoder extends VideoEncoder {

    protected final MediaProjection projection;
    protected final int densityDpi;
    protected VirtualDisplay virtualDisplay;
    private MediaProjection.Callback projectionCallback;

    public ScreenEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitrate, int frameRate) {
        super(width, height, bitrate, frameRate, -1, -1);
        this.projection = projection;
        this.densityDpi = densityDpi;
    }

    @Override
    protected void onStart() {
        // Android 14 refuses a virtual display unless a projection callback is registered.
        projectionCallback = new MediaProjection.Callback() {
        };
        projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
        virtualDisplay = projection.createVirtualDisplay("ScreenSharingDemo", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, getDisplaySurface(), null, null);
    }

    /** The Surface the virtual display draws into: here the encoder's input surface itself. */
    protected Surface getDisplaySurface() {
        return getSurface();
    }

    @Override
    protected void onPause() {
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
        }
    }

    @Override
    protected void onResume() {
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(getDisplaySurface());
        }
    }

    @Override
    protected void onStop() {
        releaseDisplay();
    }

    protected void releaseDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projectionCallback != null) {
            projection.unregisterCallback(projectionCallback);
            projectionCallback = null;
        }
    }

    @Override
    public void release() {
        releaseDisplay();
        super.release();
    }
}
