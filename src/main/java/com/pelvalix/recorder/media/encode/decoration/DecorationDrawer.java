/*
 * Draws the overlay decorations that are active at a given time onto the current GL target, as
 * textured quads blended over the frame. setSize must run first: it compiles the shader program
 * and builds the projection from the output size. drawDecorations then asks the LayerManager for
 * the layers active at a timestamp. For each one it takes a DecorationTarget from a cache, or
 * creates one through DecorationTargetSelector, prepares it and draws it with projection times the
 * target's own transform. Afterwards the target goes back into the cache while its time range
 * still covers the timestamp, and is invalidated otherwise.
 */
package com.pelvalix.recorder.media.encode.decoration;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.decoration.target.DecorationTarget;
import com.pelvalix.recorder.media.encode.decoration.target.DecorationTargetSelector;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.video.DecorationLayout.ClipRect;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecorationDrawer {
    private LayerManager decorationProvider;

    /**
     * -1 means no program; drawDecoration refuses to draw in that state, and release resets the
     * field to it.
     */
    private int programId = -1;
    private int positionLocation;
    private int texCoordLocation;
    private int samplerLocation;
    private int mvpMatrixLocation;

    /**
     * Holds the program that was current before useOwnProgram, so restoreProgram can put it back
     * after each quad.
     */
    private IntBuffer previousProgram = IntBuffer.allocate(1);
    private Size screenSize = new Size(0, 0);
    /**
     * Starts as -1..1 on both axes; updateProjection replaces left and right with ±aspect ratio,
     * and each target lays out its quad in these units.
     */
    private ClipRect clipRect = new ClipRect(-1, 1, -1, 1);

    /**
     * Texture coordinates in the same vertex order that DecorationTarget builds its quad in, so
     * (0,0) lands on the left-top vertex and (1,1) on the right-bottom one.
     */
    private float[] texCoordData = new float[]{
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };
    private final FloatBuffer texCoordBuffer = GlUtils.createFloatBuffer(texCoordData);

    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the four-vertex quad; indexData.length (6) is the
     * index count passed to glDrawElements.
     */
    private short[] indexData = new short[]{
            0, 1, 2,
            2, 3, 0
    };
    private final ShortBuffer indexBuffer = GlUtils.createShortBuffer(indexData);

    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private final TargetCache targetCache = new TargetCache();

    /**
     * Keeps prepared targets between frames, keyed by their LayerItem; acquire removes the entry,
     * so a target being drawn is not in the map until it is stored again; all methods synchronize
     * on the cache.
     */
    private class TargetCache {
        private final Map<LayerItem, DecorationTarget> targets = new HashMap<>();

        /**
         * Returns the cached target when there is one, otherwise a new one from the selector,
         * which is null for a source type it does not handle.
         */
        synchronized DecorationTarget acquire(LayerItem key) {
            DecorationTarget target = targets.remove(key);
            if (target == null) {
                target = DecorationTargetSelector.create(key);
            }
            return target;
        }

        synchronized void store(LayerItem key, DecorationTarget target) {
            targets.put(key, target);
        }

        /**
         * Invalidates each stored target, which deletes its texture, then empties the map; targets
         * that are acquired at that moment are not touched.
         */
        synchronized void releaseAll() {
            for (Map.Entry<LayerItem, DecorationTarget> entry : targets.entrySet()) {
                DecorationTarget target = entry.getValue();
                if (target != null) {
                    target.invalidate();
                }
            }
            targets.clear();
        }
    }

    public DecorationDrawer(LayerManager provider) {
        decorationProvider = provider;
    }

    /**
     * Rejects non-positive sizes, then drops the old program and cached targets before compiling a
     * new program and recomputing the projection, so targets prepared for the old size are not
     * reused.
     */
    public void setSize(int width, int height) throws IllegalArgumentException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }

        release();

        screenSize.setWidth(width);
        screenSize.setHeight(height);

        initProgram();
        updateProjection(width, height);
    }

    /**
     * Changes the shared texture-coordinate buffer in place, so it affects every decoration drawn
     * afterwards.
     */
    public void setFlipY(boolean flip) {
        GlUtils.flipTexCoords(texCoordBuffer, flip);
    }

    /**
     * Only a positive id is passed to glDeleteProgram; the cached targets are invalidated either
     * way.
     */
    public void release() {
        if (programId > 0) {
            GLES20.glDeleteProgram(programId);
        }
        programId = -1;

        targetCache.releaseAll();
    }

    /**
     * Returns early without touching GL state when no layer is active; otherwise blending is on
     * only while the layers are drawn.
     */
    public void drawDecorations(long timeUs) {
        List<LayerItem> decorations = decorationProvider.getLayersAt(timeUs);
        if (decorations == null || decorations.isEmpty()) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE adds the source colour unscaled and GL_ONE_MINUS_SRC_ALPHA fades the frame
        // underneath, the blend mode suited to premultiplied-alpha textures.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (LayerItem elg : decorations) {
            drawDecoration(timeUs, elg);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The vertex shader multiplies each position by u_MVPMatrix; the fragment shader outputs the
     * sampled texel unchanged. Attribute and uniform locations are read after linking and cached
     * in fields for drawDecoration.
     */
    private void initProgram() {
        String vertexShaderCode =
                "uniform mat4 u_MVPMatrix; \n" +
                        " \n" +
                        "attribute vec4 a_position; \n" +
                        "attribute vec2 a_texCoord; \n" +
                        "varying vec2 v_texCoord; \n" +
                        "void main() \n" +
                        "{ \n" +
                        "gl_Position = u_MVPMatrix * a_position; \n" +
                        "v_texCoord = a_texCoord; \n" +
                        "} ";
        String fragmentShaderCode =
                "precision lowp float; \n" +
                        " \n" +
                        "varying vec2 v_texCoord; \n" +
                        "uniform sampler2D u_samplerTexture; \n" +
                        "void main() \n" +
                        "{ \n" +
                        "gl_FragColor = texture2D(u_samplerTexture, v_texCoord); \n" +
                        "} ";

        programId = createProgram(vertexShaderCode, fragmentShaderCode);

        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_texCoord");
        samplerLocation = GLES20.glGetUniformLocation(programId, "u_samplerTexture");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
    }

    /**
     * Compiles both stages, links them, and checks the link status; on failure it deletes the
     * program and both shaders, then throws with the link log.
     */
    private int createProgram(String vertexSource, String fragmentSource) throws RuntimeException {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("Error create mProgram.");
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);

        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw new RuntimeException("Error linking mProgram: " + log);
        }

        // After a successful link the shaders stay attached, so GL frees them only when the
        // program itself is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);

        return program;
    }

    /**
     * Throws with the compiler log, after deleting the shader, when compilation fails; on success
     * the caller owns the returned id.
     */
    private static int compileShader(int type, String shaderCode) throws RuntimeException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("Error create shader.");
        }

        int[] compiled = new int[1];
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compile shader: " + log);
        }

        return shader;
    }

    /**
     * Every exit after acquire goes through returnTarget, so a target is never lost from the cache
     * while it is still active.
     */
    private void drawDecoration(long timeUs, LayerItem elgConfig) throws IllegalStateException {
        if (programId == -1) {
            throw new IllegalStateException("You should init DecorationDrawer first");
        }

        DecorationTarget target = targetCache.acquire(elgConfig);
        if (target == null) {
            Logger.warn("dder", "No DecorationTarget found");
            return;
        }
        // The time is set before isSkipped because some targets decide skipping from the current
        // video time.
        target.setTime(timeUs);
        if (target.isSkipped()) {
            returnTarget(timeUs, elgConfig, target);
            return;
        }

        // Creates the texture, content, vertices and matrix as needed, and reports false when any
        // of them is not ready.
        boolean setupSuc = target.prepare(screenSize, clipRect);
        if (!setupSuc) {
            Logger.warn("dder", "Decoration elgSetup failed");
            returnTarget(timeUs, elgConfig, target);
            return;
        }

        if (target.getTextureId() <= 0) {
            Logger.warn("dder", "Texture id <= 0");
            returnTarget(timeUs, elgConfig, target);
            return;
        }

        FloatBuffer vertexBuffer = target.getVertexBuffer();
        int textureId = target.getTextureId();
        float[] transform = target.getTransform();
        // mvpMatrix = projectionMatrix * transform
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, transform, 0);

        // Saves the current program and binds this one; restoreProgram below must follow each
        // call.
        useOwnProgram();

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // The sampler reads texture unit 0.
        GLES20.glUniform1i(samplerLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

        // positions: 3 floats (x, y, z) per vertex
        vertexBuffer.position(0);
        // Stride 12 bytes is three 4-byte floats, one x, y, z position per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 3,
                GLES20.GL_FLOAT, false, 12, vertexBuffer);
        vertexBuffer.position(3);
        texCoordBuffer.position(0);
        // Stride 8 bytes is two floats per vertex, one u, v pair.
        GLES20.glVertexAttribPointer(texCoordLocation, 2,
                GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        // Indices are read from client memory starting at element 0; six unsigned shorts draw the
        // two triangles.
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexData.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        restoreProgram();

        returnTarget(timeUs, elgConfig, target);
    }

    /**
     * A target whose range no longer covers timeUs is invalidated and left out of the cache, so
     * the next acquire for that item creates a new one; an active target is stored with its
     * texture and vertices for reuse.
     */
    private void returnTarget(long timeUs, LayerItem elgConfig, DecorationTarget target) {
        if (!target.isActiveAt(timeUs)) {
            target.invalidate();
        } else {
            targetCache.store(elgConfig, target);
        }
    }

    private void useOwnProgram() {
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram);
        GLES20.glUseProgram(programId);
    }

    /**
     * With 1920x1080, ratio is about 1.778, so clipRect spans -1.778..1.778 by -1..1. The near
     * plane at 3 covers exactly that rectangle, and the camera sits at z 3.001 looking at the
     * origin. A quad at z 0 therefore fills almost the whole viewport: x = 1.778 projects to
     * 3/3.001, about 0.9997 in normalized device coordinates.
     */
    private void updateProjection(int width, int height) {
        float ratio = (float) width / height;
        clipRect.left = -ratio;
        clipRect.right = ratio;

        final float[] projection = new float[16];
        final float[] camera = new float[16];
        Matrix.frustumM(projection, 0, clipRect.left, clipRect.right, -1, 1, 3, 7);
        Matrix.setLookAtM(camera, 0,
                0, 0, 3.001f,
                0, 0, 0f,
                0f, 1.0f, 0.0f);
        Matrix.multiplyMM(projectionMatrix, 0, projection, 0, camera, 0);

        Logger.info("dder", "new " + clipRect.toString());
    }

    private void restoreProgram() {
        GLES20.glUseProgram(previousProgram.get(0));
    }
}
