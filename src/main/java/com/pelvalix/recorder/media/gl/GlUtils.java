package com.pelvalix.recorder.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pelvalix.recorder.media.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GLES 2 helpers: buffers, textures, programs and error checks.
 */
public final class GlUtils {

    private static final String TAG = "GlUtils";

    private GlUtils() {
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    public static ShortBuffer createShortBuffer(short[] data) {
        ShortBuffer sb = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        sb.put(data);
        sb.position(0);
        return sb;
    }

    /**
     * Puts texture coordinates (s,t pairs, laid out unflipped with t = 0 first) into the flipped
     * (t mirrored to 1 - t) or unflipped state. The state is read from the first t, so calling
     * twice with the same value changes nothing.
     */
    public static void flipTexCoords(FloatBuffer texCoords, boolean flip) {
        boolean flipped = texCoords.get(1) == 1f;
        if (flipped != flip) {
            for (int i = 1; i < texCoords.limit(); i += 2) {
                texCoords.put(i, 1f - texCoords.get(i));
            }
        }
        texCoords.position(0);
    }

    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Logger.error(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /** A new texture of the target with linear filtering and edge clamping. */
    public static int createTexture(int target) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(target, tex[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return tex[0];
    }

    /** Uploads the bitmap into a new 2D texture; 0 for a missing bitmap. */
    public static int loadTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int tex = createTexture(GLES20.GL_TEXTURE_2D);
        loadTexture(tex, bitmap, false);
        return tex;
    }

    public static boolean loadTexture(int texture, Bitmap bitmap) {
        return loadTexture(texture, bitmap, false);
    }

    /**
     * Uploads the bitmap into an existing 2D texture. False for a missing or recycled bitmap.
     * With recycle set the bitmap is recycled after the upload.
     */
    public static boolean loadTexture(int texture, Bitmap bitmap, boolean recycle) {
        return loadBitmap(texture, GLES20.GL_TEXTURE_2D, bitmap, recycle);
    }

    public static boolean loadBitmap(int texture, int target, Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        GLES20.glBindTexture(target, texture);
        GLUtils.texImage2D(target, 0, bitmap, 0);
        GLES20.glBindTexture(target, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return true;
    }

    public static int getMaxTextureSize() {
        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        // Every GLES 2 device supports at least 2048.
        return max[0] > 0 ? max[0] : 2048;
    }

    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.error(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Links a program from the two sources, 0 on failure. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Logger.error(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        return program;
    }
}
