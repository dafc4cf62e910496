/*
 * Applies a shader colour effect that samples one extra image texture alongside the frame.
 * onInitialized builds the program, looks up the sampler and strength uniforms and loads the
 * image. On each draw, onSetExpandData writes strength 1.0 and onBindTexture puts the image on
 * texture unit 3. onUnBind clears that unit afterwards, and onDestroy deletes the texture.
 */
package com.pelvalix.recorder.media.effect;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.gl.FrameBufferHelper;

/**
 * Pixar filter
 */
public class PixarFilter extends BaseFilter {

    /**
     * Texture names of the loaded images. -1 means not loaded, which is the state both before
     * onInitialized and after onDestroy.
     */
    private int[] textureIds = new int[]{
            -1
    };
    /**
     * Sampler uniform locations: slot i holds the location of inputImageTexture(i+1), so slot 0 is
     * inputImageTexture1.
     */
    private int[] textureLocations = new int[]{
            -1
    };
    private int strengthLocation;

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.magic_pixar_frag);
        for (int i = 0; i < textureLocations.length; i++) {
            int suffixIndex = i + 1;
            textureLocations[i] = GLES20.glGetUniformLocation(mProgram,
                    "inputImageTexture" + suffixIndex);
        }
        strengthLocation = GLES20.glGetUniformLocation(mProgram, "strength");

        textureIds[0] = FrameBufferHelper.loadTexture(R.drawable.pixar_curves);
    }

    @Override
    protected void onSetExpandData() {
        super.onSetExpandData();
        // glUniform1f writes to whichever program is current, so mProgram must be in use when this
        // runs.
        GLES20.glUniform1f(strengthLocation, 1.0f);
    }

    @Override
    protected void onBindTexture() {
        super.onBindTexture();
        int textureId;
        // lookup textures are bound starting at texture unit 3
        for (int i = 0; i < textureIds.length; i++) {
            // For i = 0 this selects GL_TEXTURE3 and sets the sampler to 3, which is the unit
            // index rather than the texture name.
            textureId = i + 3;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureId);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glUniform1i(textureLocations[i], textureId);
        }
    }

    @Override
    protected void onUnBind() {
        super.onUnBind();
        for (int i = 0; i < textureIds.length; i++) {
            int textureId = i + 3;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureId);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, textureIds, 0);
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = -1;
        }
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }
}
