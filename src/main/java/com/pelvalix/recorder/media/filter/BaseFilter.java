package com.pelvalix.recorder.media.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelvalix.recorder.media.AppContext;
import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.render.filter.type.DrawType;
import com.pelvalix.recorder.media.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

/**
 * One GLES 2 drawing step: a program made from two raw shader resources draws the input texture
 * over a full-screen quad. Subclasses set the program in onInitialized and add uniforms and
 * textures through the hooks around the draw call.
 */
public abstract class BaseFilter {

    protected static final float[] VERTEX_COORDS = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };
    protected static final float[] TEXTURE_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };
    private static final float[] TEXTURE_COORDS_FLIPPED = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    protected int mProgram;
    protected int surfaceWidth;
    protected int surfaceHeight;

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    protected int positionLocation = -1;
    protected int texCoordLocation = -1;
    protected int textureLocation = -1;
    protected int texMatrixLocation = -1;

    private final float[] textureMatrix = new float[16];
    private int inputTexture;
    private int inputTextureTarget = GLES20.GL_TEXTURE_2D;
    private boolean flip;
    private int rotationDegrees;
    private boolean initialized;
    private boolean error;

    private RenderHost renderHost;
    private ErrorListener errorListener;

    public BaseFilter() {
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * Builds the quad buffers and calls onInitialized. Must run on the GL thread.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initCoordBuffer();
        try {
            onInitialized();
            initialized = true;
        } catch (Exception e) {
            onError("init", e);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void initCoordBuffer() {
        vertexBuffer = GlUtils.createFloatBuffer(rotatedVertices());
        textureBuffer = GlUtils.createFloatBuffer(flip ? TEXTURE_COORDS_FLIPPED : TEXTURE_COORDS);
    }

    /**
     * Links the program from a vertex and a fragment shader in res/raw and looks up the
     * attributes and uniforms of the base shaders.
     */
    protected void setProgram(int vertexRes, int fragmentRes) {
        mProgram = GlUtils.createProgram(readRaw(vertexRes), readRaw(fragmentRes));
        positionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        textureLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        texMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    private static String readRaw(int resId) {
        try (InputStream in = AppContext.getContext().getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shader " + resId, e);
        }
    }

    public void setSurfaceSize(int width, int height) {
        onSizeChanged(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void setInputTexture(int texture) {
        inputTexture = texture;
    }

    public int getInputTexture() {
        return inputTexture;
    }

    /** The texture holding this filter's result; a filter drawing in place returns its input. */
    public int getOutputTexture() {
        return inputTexture;
    }

    /** GL_TEXTURE_2D, or GL_TEXTURE_EXTERNAL_OES for camera and decoder frames. */
    public void setInputTextureTarget(int target) {
        inputTextureTarget = target;
    }

    /** Takes the transform of the SurfaceTexture's latest frame for the texture coordinates. */
    public void setInputTextureMatrix(SurfaceTexture surfaceTexture) {
        surfaceTexture.getTransformMatrix(textureMatrix);
    }

    public void setInputTextureMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, textureMatrix, 0, 16);
    }

    /** Mirrors the texture vertically, as needed when drawing into or out of a framebuffer. */
    public void flip(boolean flip) {
        if (this.flip == flip) {
            return;
        }
        this.flip = flip;
        if (textureBuffer != null) {
            textureBuffer.put(flip ? TEXTURE_COORDS_FLIPPED : TEXTURE_COORDS);
            textureBuffer.position(0);
        }
    }

    /**
     * Turns the drawn quad by degrees (a multiple of 90, counter-clockwise), on top of earlier
     * turns.
     */
    public void rotate(int degrees) {
        rotationDegrees = ((rotationDegrees + degrees) % 360 + 360) % 360;
        if (vertexBuffer != null) {
            vertexBuffer.put(rotatedVertices());
            vertexBuffer.position(0);
        }
    }

    private float[] rotatedVertices() {
        float[] v = VERTEX_COORDS.clone();
        double rad = Math.toRadians(rotationDegrees);
        int cos = (int) Math.round(Math.cos(rad));
        int sin = (int) Math.round(Math.sin(rad));
        for (int i = 0; i < v.length; i += 2) {
            float x = VERTEX_COORDS[i];
            float y = VERTEX_COORDS[i + 1];
            v[i] = x * cos - y * sin;
            v[i + 1] = x * sin + y * cos;
        }
        return v;
    }

    public boolean isFlip() {
        return flip;
    }

    public DrawType getDrawType() {
        return DrawType.PARAM;
    }

    public boolean isDrawable() {
        return initialized && !error;
    }

    public void draw() {
        if (!isDrawable()) {
            return;
        }
        onDraw();
    }

    protected void onDraw() {
        GLES20.glUseProgram(mProgram);
        onClear();
        onSetExpandData();
        onBindTexture();
        if (vertexBuffer != null && positionLocation >= 0) {
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
        }
        if (textureBuffer != null && texCoordLocation >= 0) {
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (positionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
        if (texCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
        onUnBind();
        GLES20.glUseProgram(0);
    }

    /** Clears the target before drawing; filters that draw over earlier output skip it. */
    protected void onClear() {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Sets the uniforms of the program. */
    protected void onSetExpandData() {
        if (texMatrixLocation >= 0) {
            GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, textureMatrix, 0);
        }
    }

    /** Binds the input texture to unit 0. */
    protected void onBindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(inputTextureTarget, inputTexture);
        if (textureLocation >= 0) {
            GLES20.glUniform1i(textureLocation, 0);
        }
    }

    protected void onUnBind() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(inputTextureTarget, 0);
    }

    public void destroy() {
        if (initialized) {
            onDestroy();
        }
        initialized = false;
    }

    protected void onDestroy() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    /** A touch on the preview; true when this filter takes the gesture. */
    public boolean onTouchEvent(FilterMotionEvent event) {
        return false;
    }

    public void setNotifyListener(RenderHost host) {
        renderHost = host;
    }

    public void setOnErrorListener(ErrorListener l) {
        errorListener = l;
    }

    public void requestRender() {
        if (renderHost != null) {
            renderHost.requestRender();
        }
    }

    /** Runs the task on the GL thread of the host, or at once when there is no host. */
    protected void queueEvent(Runnable runnable) {
        if (renderHost != null) {
            renderHost.queueEvent(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Puts the filter into its error state, in which it no longer draws, and tells the listener.
     */
    protected void onError(String step, Exception e) {
        error = true;
        String msg = getFilterAlias() + " " + step + " " + e;
        Logger.error("BaseFilter", msg);
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    public boolean isError() {
        return error;
    }

    protected abstract void onInitialized();

    protected abstract void onSizeChanged(int width, int height);

    protected abstract String getFilterAlias();

    /**
     * A task queued to the GL thread that is skipped once the filter is destroyed.
     */
    public abstract class FilterRunnable implements Runnable {
        @Override
        public final void run() {
            if (initialized) {
                onFilterRun();
            }
        }

        public abstract void onFilterRun();
    }
}
