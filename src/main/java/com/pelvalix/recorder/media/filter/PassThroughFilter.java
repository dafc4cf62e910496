/*
 * Draws its input texture with the base vertex and fragment shaders and no extra parameters, so
 * size changes need no handling.
 */
package com.pelvalix.recorder.media.filter;

import com.pelvalix.recorder.media.R;

/**
 * a filter pass texture directly
 */
public class PassThroughFilter extends BaseFilter {

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }
}
