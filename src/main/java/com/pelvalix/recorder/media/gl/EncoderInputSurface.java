/*
 * Wraps an encoder's input Surface in its own EGL display, GLES 2 context and window surface. The
 * EGL handles hold EGL's empty values until start and again after release. Calls go in this order:
 * the constructor, start on the thread that will draw, then for each frame the drawing,
 * setPresentationTime and writeFrame, and release last, which also releases the Surface it was
 * given.
 */
package com.pelvalix.recorder.media.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL context drawing into an encoder's input Surface: start makes it current on the calling
 * thread, writeFrame posts what was drawn as one frame at the set presentation time.
 */
public class EncoderInputSurface {

    /**
     * Config attribute asking for surfaces whose frames a video encoder can take; start gives it
     * the value 1.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final Surface surface;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public EncoderInputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("surface is null");
        }
        this.surface = surface;
    }

    /**
     * The final eglMakeCurrent binds the context to the calling thread, so drawing and writeFrame
     * must run on that thread.
     */
    public void start() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        // Asks for at most one matching config; configs[0] backs both the context and the window
        // surface.
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0);
        int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    public Surface getSurface() {
        return surface;
    }

    /** Time stamp of the next frame in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        // Applies to the buffer posted by the next writeFrame, so call it after drawing and before
        // that swap.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    public boolean writeFrame() {
        // Hands the drawn buffer to the encoder; false when EGL reports a failure.
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first so the surface and context are no longer current when they are
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // Runs even when start never did.
        surface.release();
    }
}
