/*
 * Samples an input bound as GL_TEXTURE_EXTERNAL_OES instead of a 2D texture, using the oes
 * fragment shader, and keeps no size-dependent state.
 */
package com.pelvalix.recorder.media.filter;

import android.opengl.GLES11Ext;

import com.pelvalix.recorder.media.R;

public class OesFilter extends BaseFilter {
    public OesFilter() {
        setInputTextureTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.oes_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }
}
