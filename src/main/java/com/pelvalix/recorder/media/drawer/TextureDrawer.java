package com.pelvalix.recorder.media.drawer;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.filter.BaseFilter;

/**
 * Draws a 2D texture over the viewport, turned by a multiple of 90 degrees.
 */
public class TextureDrawer extends BaseFilter {

    private int rotation;

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }

    /** Absolute rotation in degrees. */
    public void setRotation(int degrees) {
        if (degrees != rotation) {
            rotate(degrees - rotation);
            rotation = degrees;
        }
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }
}
