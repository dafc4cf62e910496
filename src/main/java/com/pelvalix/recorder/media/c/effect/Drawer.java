package com.pelvalix.recorder.media.c.effect;

import java.nio.FloatBuffer;

/**
 * Draws a texture over a quad with a model-view-projection and a texture matrix.
 */
public interface Drawer {

    /** Builds the program on the current GL context. */
    void init();

    /**
     * @param textureId       texture to draw
     * @param vertices        vertex positions, coordsPerVertex floats each
     * @param vertexStride    bytes per vertex given by the caller (recomputed from coordsPerVertex)
     * @param coordsPerVertex floats per vertex position
     * @param vertexCount     vertices of the triangle strip
     * @param texCoords       texture coordinates, two floats per vertex
     * @param texStride       bytes per texture coordinate given by the caller
     * @param mvpMatrix       model-view-projection matrix
     * @param texMatrix       texture matrix
     * @param extra           drawer specific values, may be null
     * @param ptsUs           presentation time of the frame, for timed effects
     */
    void draw(int textureId, FloatBuffer vertices, int vertexStride, int coordsPerVertex, int vertexCount,
              FloatBuffer texCoords, int texStride, float[] mvpMatrix, float[] texMatrix, float[] extra, long ptsUs);

    void release();
}
