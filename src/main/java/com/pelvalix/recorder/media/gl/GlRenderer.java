/*
 * Decoded frames reach transform's OES texture through surface and surfaceTexture; the
 * frame-available callback sets frameAvailable under frameLock and wakes waiters. updateTexImage
 * clears that flag and latches the frame. renderFrame clears to opaque black and calls
 * drawBackground, drawFrame and drawOverlay, of which only drawFrame draws here. captureBitmap
 * chains these steps with readPixels after a bounded wait, and stop and release wake any waiting
 * capture through the same lock. Each GL call needs a current context on the calling thread: the
 * caller's for the no-argument form, or the pbuffer context that the sized form makes.
 */
package com.pelvalix.recorder.media.gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.pelvalix.recorder.media.util.ScaleUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders frames that a decoder writes into its input Surface (a SurfaceTexture on an OES
 * texture): background, frame and overlay, into the current EGL surface. The (width, height)
 * form owns an offscreen EGL pbuffer of that size, for capturing frames as bitmaps.
 */
public class GlRenderer {

    /**
     * Longest wait in captureBitmap, in milliseconds; once it passes, the capture draws whatever
     * frame the texture last latched.
     */
    private static final long FRAME_WAIT_MS = 500;

    /**
     * Output size, used for the viewport, the pbuffer and readback; frameWidth and frameHeight are
     * the source size used to fit the frame.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected int frameWidth;
    protected int frameHeight;

    /**
     * Degrees; drawFrame swaps frame width and height when rotation/90 is odd.
     */
    private int rotation;
    private boolean mirror;
    private ScaleUtil.ScaleType scaleType = ScaleUtil.ScaleType.FIT_XY;
    private final StickerRenderer transform = new StickerRenderer();
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private long frameTimeUs = -1;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * frameLock guards frameAvailable, which the frame callback sets from another thread; stopped
     * is volatile because it is also read outside the lock.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private boolean captureEnabled;
    private volatile boolean stopped;

    /** Uses the EGL context current on the calling thread. */
    public GlRenderer() {
        // The SurfaceTexture is made on transform's texture and attaches to the GL context current
        // here, which later updateTexImage calls must use too.
        createInput();
    }

    /** Creates its own offscreen EGL context of the size and makes it current on this thread. */
    public GlRenderer(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // Runs before createInput, so the new pbuffer context is current when the input texture is
        // made.
        createEgl(width, height);
        createInput();
    }

    private void createEgl(int width, int height) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    private void createInput() {
        transform.init();
        surfaceTexture = new SurfaceTexture(transform.getTextureId());
        // May run on a thread other than the renderer's, hence the lock and notifyAll that wake
        // captureBitmap.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                synchronized (frameLock) {
                    frameAvailable = true;
                    frameLock.notifyAll();
                }
            }
        });
        surface = new Surface(surfaceTexture);
    }

    public void prepare() {
        stopped = false;
    }

    /** The Surface a decoder renders into. */
    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // Sizes of zero or less are stored but not passed to the SurfaceTexture.
        if (surfaceTexture != null && width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        // transform.mirror is called only when the value changes, so setting the same value twice
        // calls it once.
        if (this.mirror != mirror) {
            transform.mirror();
        }
        this.mirror = mirror;
    }

    /** The frame transform shared by the drawers. */
    public StickerRenderer getTransform() {
        return transform;
    }

    public void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
    }

    /**
     * The displayed size of the source and how it fits the output; the frame is drawn into the
     * rect ScaleUtil gives for it.
     */
    public void setSourceSize(int width, int height, ScaleUtil.ScaleType scaleType) {
        setFrameSize(width, height);
        if (scaleType != null) {
            this.scaleType = scaleType;
        }
    }

    public void setFrameTime(long timeUs) {
        frameTimeUs = timeUs;
    }

    public long getFrameTime() {
        return frameTimeUs;
    }

    /** Latches the newest decoded frame into the texture. */
    public void updateTexImage() {
        synchronized (frameLock) {
            // Cleared before latching, so a frame arriving during updateTexImage sets it again and
            // the next capture need not wait.
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
    }

    /** Draws background, frame and overlay for the time into the current EGL surface. */
    public void renderFrame(long timeUs) {
        frameTimeUs = timeUs;
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Opaque black fills whatever the fitted frame rect leaves uncovered.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawBackground(timeUs, surfaceTexture);
        drawFrame(timeUs, surfaceTexture);
        drawOverlay(timeUs);
    }

    public void drawBackground(long presentationTimeUs, SurfaceTexture surfaceTexture) {
    }

    protected void drawFrame(long presentationTimeUs, SurfaceTexture surfaceTexture) {
        if (frameWidth > 0 && frameHeight > 0) {
            // For example, rotation 90 with a 1920x1080 frame fits a 1080x1920 shape; 180 gives 2,
            // which is even, so there is no swap.
            boolean swap = (rotation / 90) % 2 != 0;
            android.graphics.Rect rect = ScaleUtil.getScaledRect(surfaceWidth, surfaceHeight,
                    swap ? frameHeight : frameWidth, swap ? frameWidth : frameHeight, scaleType);
            // The rect counts y from the top and the viewport from the bottom: with surfaceHeight
            // 1080 and rect.bottom 900, the viewport starts at y 180.
            GLES20.glViewport(rect.left, surfaceHeight - rect.bottom, rect.width(), rect.height());
        }
        // transform is turned by rotation for this draw only, and the matching negative turn
        // follows it.
        transform.rotate(rotation);
        transform.draw(surfaceTexture);
        transform.rotate(-rotation);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    public void drawOverlay(long timeUs) {
    }

    public ByteBuffer readPixels() {
        return readPixels(false);
    }

    /**
     * The RGBA pixels of the current surface, rows top to bottom when flip is set (GL reads them
     * bottom up).
     */
    public ByteBuffer readPixels(boolean flip) {
        int w = surfaceWidth, h = surfaceHeight;
        // Four bytes per pixel, so 1280x720 needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        // Swaps row y with row h-1-y for each y below h/2; with h 5, rows 0 and 4 swap, then 1 and
        // 3, and row 2 stays.
        if (flip && h > 1) {
            byte[] row = new byte[w * 4];
            byte[] other = new byte[w * 4];
            for (int y = 0; y < h / 2; y++) {
                int a = y * w * 4, b = (h - 1 - y) * w * 4;
                pixels.position(a);
                pixels.get(row);
                pixels.position(b);
                pixels.get(other);
                pixels.position(a);
                pixels.put(other);
                pixels.position(b);
                pixels.put(row);
            }
            pixels.rewind();
        }
        return pixels;
    }

    /**
     * Waits briefly for a new decoded frame, draws it and returns the result as a bitmap of the
     * surface size; null when capturing is off or the renderer was stopped.
     */
    public Bitmap captureBitmap() {
        if (!captureEnabled || stopped) {
            return null;
        }
        synchronized (frameLock) {
            // The deadline is fixed up front, so wakeups without a frame only shorten the
            // remaining wait.
            long end = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable && !stopped) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        // A stop during the wait gives null instead of a frame.
        if (stopped) {
            return null;
        }
        updateTexImage();
        renderFrame(frameTimeUs);
        // Flipped so row 0 is the top row, the order in which Bitmap stores rows; the buffer
        // matches the bitmap's size because both use the surface size.
        ByteBuffer pixels = readPixels(true);
        Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** Makes waiting captures return. */
    public void stop() {
        // Set before notifyAll so every woken waiter sees it.
        stopped = true;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    public void release() {
        stop();
        transform.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // Only the sized form owns EGL objects; with the caller's context nothing here is torn
        // down.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
        }
    }
}
