/*
 * Static GLES 2 helpers for render-to-texture targets and for textures from resources.
 * createFrameBuffer deletes any ids already in its one-element arrays, makes a blank RGBA texture
 * through createTextures, attaches it to a new framebuffer and then binds the default framebuffer
 * again, so drawing into it needs bindFrameBuffer first. loadTexture decodes a drawable and
 * uploads it through GlUtils.
 */
package com.pelvalix.recorder.media.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.AppContext;

/**
 * Offscreen framebuffers with texture attachments, and textures loaded from resources.
 */
public final class FrameBufferHelper {

    private FrameBufferHelper() {
    }

    /** Allocates count empty 2D textures of the given format and size into textures[offset..]. */
    public static void createTextures(int count, int[] textures, int offset, int format, int width, int height) {
        // Names land in textures[offset] to textures[offset + count - 1], so the array needs that
        // much room.
        GLES20.glGenTextures(count, textures, offset);
        for (int i = offset; i < offset + count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Null data allocates storage with undefined contents; format serves as both the
            // internal and the pixel format.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Replaces any earlier framebuffer in frameBuffer[0]/texture[0] with a new one of the size.
     */
    public static void createFrameBuffer(int[] frameBuffer, int[] texture, int width, int height) {
        // A nonzero id in either slot deletes both; GL ignores a zero name.
        if (frameBuffer[0] != 0 || texture[0] != 0) {
            deleteFrameBuffer(frameBuffer[0], texture[0]);
        }
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        createTextures(1, texture, 0, GLES20.GL_RGBA, width, height);
        bindFrameBuffer(frameBuffer[0], texture[0]);
        unbindFrameBuffer();
        // Throws on any pending GL error, including one left by earlier calls.
        GlUtils.checkGlError("createFrameBuffer");
    }

    public static void bindFrameBuffer(int frameBuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
    }

    public static void unbindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public static void deleteFrameBuffer(int frameBuffer, int texture) {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /** A 2D texture holding the drawable resource, e.g. a lookup table of an effect. */
    public static int loadTexture(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the bitmap at the image's own pixel size instead of scaling it for screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), resId, options);
        // A decode failure gives 0, the name GL reserves for no texture.
        if (bitmap == null) {
            return 0;
        }
        return GlUtils.loadTexture(bitmap);
    }
}
