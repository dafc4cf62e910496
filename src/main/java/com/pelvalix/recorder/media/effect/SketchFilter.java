/*
 * Runs the sketch shader with a fixed strength of 0.5 and a one-pixel step derived from the
 * surface size on resize; both values are uploaded on every draw.
 */
package com.pelvalix.recorder.media.effect;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.filter.BaseFilter;

import java.nio.FloatBuffer;

/**
 * Sketch (钢笔画滤镜)
 */
public class SketchFilter extends BaseFilter {

    private float[] stepOffset = new float[2];

    private int singleStepOffsetLocation;
    private int strengthLocation;

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.magic_sketch_frag);

        singleStepOffsetLocation = GLES20.glGetUniformLocation(mProgram, "singleStepOffset");
        strengthLocation = GLES20.glGetUniformLocation(mProgram, "strength");
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // This is one texel in texture coordinates: a 720-wide surface gives 1/720 ≈ 0.00139. A
        // zero size yields Infinity rather than an exception.
        stepOffset[0] = 1.0f / width;
        stepOffset[1] = 1.0f / height;
    }

    @Override
    protected void onSetExpandData() {
        super.onSetExpandData();
        GLES20.glUniform1f(strengthLocation, 0.5f);
        // Count 1 uploads one vec2 from the wrapped array, so the latest onSizeChanged values
        // reach the shader.
        GLES20.glUniform2fv(singleStepOffsetLocation, 1, FloatBuffer.wrap(stepOffset));
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

}
