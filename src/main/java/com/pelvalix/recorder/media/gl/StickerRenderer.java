/*
 * Draws the current image of an external OES texture, fed by a SurfaceTexture, as a quad covering
 * the viewport. init must run on a thread with a current GL context before draw, because it
 * creates the texture and program and looks up the shader locations that draw uses. rotate and
 * mirror multiply into one shared model matrix, and reset sets it back to identity. draw uploads
 * that matrix as uMVPMatrix together with the SurfaceTexture's own texture transform. release
 * frees the program and texture on the same context.
 */
package com.pelvalix.recorder.media.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelvalix.recorder.media.c.effect.GlFilter;

import java.nio.FloatBuffer;

/**
 * Draws the latest frame of a SurfaceTexture (an external OES texture) over the viewport through a
 * model matrix that can be rotated and mirrored.
 */
public class StickerRenderer {

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    /**
     * Four interleaved vertices of four floats each: clip-space x and y, then texture s and t. The
     * 16-byte stride and the two-float offset used in draw depend on this layout, and the vertex
     * order suits GL_TRIANGLE_STRIP.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final float[] matrix = new float[16];
    /**
     * Texture transform taken from the SurfaceTexture; it stays identity until draw receives a
     * non-null input.
     */
    private final float[] stMatrix = new float[16];
    private final FloatBuffer quad = GlUtils.createFloatBuffer(QUAD);
    private int textureId;
    private int program;
    private int mvpLocation, stLocation, positionLocation, texCoordLocation;

    public StickerRenderer() {
        Matrix.setIdentityM(matrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /** Creates the OES texture and the program on the current GL context. */
    public void init() {
        textureId = GlUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        program = GlUtils.createProgram(GlFilter.DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    public int getTextureId() {
        return textureId;
    }

    public float[] getMatrix() {
        return matrix;
    }

    /** Turns the picture by degrees around the view's centre. */
    public void rotate(int degrees) {
        // rotateM post-multiplies about the z axis, so successive calls add up until reset.
        Matrix.rotateM(matrix, 0, degrees, 0f, 0f, 1f);
    }

    /** Mirrors the picture left to right. */
    public void mirror() {
        // Scaling x by -1 flips the quad horizontally, and it composes with any rotation already
        // in the matrix.
        Matrix.scaleM(matrix, 0, -1f, 1f, 1f);
    }

    public void reset() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void draw(SurfaceTexture input) {
        if (input != null) {
            // getTransformMatrix gives the transform of the frame latched by the most recent
            // updateTexImage. That call is not made here, so the caller latches the frame first.
            input.getTransformMatrix(stMatrix);
        }
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, matrix, 0);
        GLES20.glUniformMatrix4fv(stLocation, 1, false, stMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        quad.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Texture coordinates start two floats into each vertex, with the same 16-byte stride as
        // the positions.
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinds the texture and program so later GL work does not draw with this state.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
