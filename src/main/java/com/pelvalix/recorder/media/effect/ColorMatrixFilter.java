package com.pelvalix.recorder.media.effect;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.filter.BaseFilter;

/**
 * Base of the colour presets: every pixel goes through a 4x4 colour matrix plus an offset
 * (rgba, 0..1), mixed with the original by strength.
 */
public abstract class ColorMatrixFilter extends BaseFilter {

    private final float[] colorMatrix;
    private final float[] colorOffset;
    private int matrixLocation;
    private int offsetLocation;
    private int strengthLocation;

    /**
     * @param colorMatrix column-major 4x4 matrix applied to (r, g, b, a)
     * @param offsetR     added to red after the matrix, likewise green and blue
     */
    protected ColorMatrixFilter(float[] colorMatrix, float offsetR, float offsetG, float offsetB) {
        this.colorMatrix = colorMatrix;
        this.colorOffset = new float[]{offsetR, offsetG, offsetB, 0f};
    }

    protected float getStrength() {
        return 1f;
    }

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.color_matrix_frag);
        matrixLocation = GLES20.glGetUniformLocation(mProgram, "uColorMatrix");
        offsetLocation = GLES20.glGetUniformLocation(mProgram, "uColorOffset");
        strengthLocation = GLES20.glGetUniformLocation(mProgram, "strength");
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }

    @Override
    protected void onSetExpandData() {
        super.onSetExpandData();
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, colorMatrix, 0);
        GLES20.glUniform4fv(offsetLocation, 1, colorOffset, 0);
        GLES20.glUniform1f(strengthLocation, getStrength());
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    /** Saturation s (1 keeps colours, 0 is grey) with per-channel gains, as a column-major matrix. */
    protected static float[] saturation(float s, float rGain, float gGain, float bGain) {
        float lr = 0.299f * (1 - s), lg = 0.587f * (1 - s), lb = 0.114f * (1 - s);
        return new float[]{
                (lr + s) * rGain, lr * gGain, lr * bGain, 0f,
                lg * rGain, (lg + s) * gGain, lg * bGain, 0f,
                lb * rGain, lb * gGain, (lb + s) * bGain, 0f,
                0f, 0f, 0f, 1f,
        };
    }
}
