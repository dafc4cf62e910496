/*
 * Pairs GlFilter's default vertex shader with a fragment shader that samples sTexture at the
 * interpolated coordinate unchanged, adding no uniforms or per-frame work.
 */
package com.pelvalix.recorder.media.c.effect;

/**
 * Draws a 2D texture as it is.
 */
public class DefaultDrawer extends GlFilter {

    public DefaultDrawer() {
        super(DEFAULT_VERTEX_SHADER,
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n");
    }
}
