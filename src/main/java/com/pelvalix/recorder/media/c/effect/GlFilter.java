/*
 * Turns a vertex and fragment shader pair into a Drawer. init compiles and links the pair through
 * GlUtils, caches the locations of the five shared names, then calls onInit so subclasses can look
 * up their own uniforms. draw binds the texture to unit 0, uploads the matrices, lets
 * updateProgress set per-frame uniforms, points the attributes at the two buffers, draws a
 * triangle strip and then unbinds everything. init has to run on the current GL context before
 * draw. release deletes the program so that a later init can build it again.
 */
package com.pelvalix.recorder.media.c.effect;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.gl.GlUtils;

import java.nio.FloatBuffer;

/**
 * Drawer built from a vertex and a fragment shader that use uMVPMatrix, uSTMatrix, aPosition,
 * aTextureCoord and sTexture. Subclasses look up their own uniforms in onInit and set them per
 * frame in updateProgress.
 */
public abstract class GlFilter implements Drawer {

    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    /**
     * glGetUniformLocation and glGetAttribLocation return -1 for a name the linked program lacks,
     * and GL ignores a uniform call made with location -1.
     */
    private int mvpLocation, stLocation, positionLocation, texCoordLocation, textureLocation;

    protected GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    @Override
    public void init() {
        program = GlUtils.createProgram(vertexShader, fragmentShader);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
        // Runs after program is assigned, so subclass lookups query the linked program.
        onInit();
    }

    protected void onInit() {
    }

    /** Sets the per-frame uniforms for the presentation time. */
    protected void updateProgress(long ptsUs) {
    }

    /**
     * draw binds and unbinds the texture on whatever target this returns, so an override changes
     * both.
     */
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    public void draw(int textureId, FloatBuffer vertices, int vertexStride, int coordsPerVertex, int vertexCount,
                     FloatBuffer texCoords, int texStride, float[] mvpMatrix, float[] texMatrix, float[] extra, long ptsUs) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        if (textureLocation >= 0) {
            // The sampler reads texture unit 0, which is the unit activated above.
            GLES20.glUniform1i(textureLocation, 0);
        }
        // A null matrix leaves the uniform at the value last set on this program.
        if (mvpMatrix != null) {
            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        }
        if (texMatrix != null) {
            GLES20.glUniformMatrix4fv(stLocation, 1, false, texMatrix, 0);
        }
        // Runs while the program is in use, so glUniform calls made by subclasses land on it.
        updateProgress(ptsUs);
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // first.
        vertices.position(0);
        // The stride is coordsPerVertex * 4 bytes, for example 8 for 2D positions, so the
        // positions must be tightly packed floats.
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false,
                coordsPerVertex * 4, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoords.position(0);
        // Texture coordinates are read as packed pairs of 8 bytes, whatever texStride says.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // In a strip, 4 vertices give the two triangles of a quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Leaves no texture or program bound for the next user of the context.
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glUseProgram(0);
    }

    @Override
    public void release() {
        // 0 marks that no program exists, so a second release does nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /** Vertex shader with uMVPMatrix, uSTMatrix, aPosition and aTextureCoord. */
    public static final String DEFAULT_VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
}
