package com.pelvalix.recorder.media.c.effect;

import android.opengl.GLES20;

/**
 * Pixelates the texture for a timed range: the mosaic cells grow from fine to coarse over the
 * first half of the duration and shrink back over the second half.
 */
public class MosaicFilter extends GlFilter {

    private static final float MAX_CELLS = 100f;
    private static final float MIN_CELLS = 10f;

    private final long durationUs;
    private long startUs = -1;
    private int cellsLocation;

    public MosaicFilter(long durationUs) {
        super(DEFAULT_VERTEX_SHADER,
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float uCells;\n" +
                "void main() {\n" +
                "  vec2 cell = (floor(vTextureCoord * uCells) + 0.5) / uCells;\n" +
                "  gl_FragColor = texture2D(sTexture, cell);\n" +
                "}\n");
        this.durationUs = durationUs <= 0 ? 2000000 : durationUs;
    }

    @Override
    protected void onInit() {
        cellsLocation = GLES20.glGetUniformLocation(program, "uCells");
    }

    /** Cells across the picture at the time: MAX_CELLS at the ends of the range, MIN_CELLS halfway. */
    float cellsAt(long ptsUs) {
        if (startUs < 0) {
            startUs = ptsUs;
        }
        float progress = Math.max(0f, Math.min(1f, (ptsUs - startUs) / (float) durationUs));
        float coarse = 1f - Math.abs(progress * 2f - 1f);
        return MAX_CELLS - (MAX_CELLS - MIN_CELLS) * coarse;
    }

    @Override
    protected void updateProgress(long ptsUs) {
        GLES20.glUniform1f(cellsLocation, cellsAt(ptsUs));
    }
}
