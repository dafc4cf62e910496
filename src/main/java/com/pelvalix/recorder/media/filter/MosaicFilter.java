/*
 * Applies a mosaic effect whose fragment shader is chosen by the BlurShape given at construction.
 * BLUR and HEXAGON get their own shaders, and any other value or null gets the rectangle shader.
 */
package com.pelvalix.recorder.media.filter;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.effect.blur.BlurShape;

/**
 * 马赛克滤镜，支持矩形、模糊、六边形马赛克
 */
public class MosaicFilter extends BaseFilter {
    int ratioLocation;

    BlurShape mosaicType;
    float ratio;

    public MosaicFilter(BlurShape type) {
        this.mosaicType = type;
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, getShaderResource(mosaicType));
        // Only the hexagon shader reads uRatio, the surface width-to-height ratio, for example
        // 1.7777778 at 1920x1080. onSetExpandData uploads it before each draw.
        if (mosaicType == BlurShape.HEXAGON) {
            ratioLocation = GLES20.glGetUniformLocation(mProgram, "uRatio");
        }
    }

    private int getShaderResource(BlurShape type) {
        if (type == null) {
            return R.raw.mosaic_rect_frag;
        }
        int res;
        switch (type) {
            case BLUR:
                res = R.raw.mosaic_blur_frag;
                break;
            case HEXAGON:
                res = R.raw.mosaic_hexagon_frag;
                break;
            default:
                res = R.raw.mosaic_rect_frag;
                break;
        }
        return res;
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        ratio = width * 1f / height;
    }

    @Override
    protected void onSetExpandData() {
        super.onSetExpandData();
        if (mosaicType == BlurShape.HEXAGON) {
            GLES20.glUniform1f(ratioLocation, ratio);
        }
    }
}
