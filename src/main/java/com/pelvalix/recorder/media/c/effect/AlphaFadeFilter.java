/*
 * Draws a 2D texture with its RGB unchanged and a single alpha value that ramps linearly from 0 to
 * 1, or from 1 to 0 when fading out, over a fixed duration counted from the first timestamp it
 * receives. onInit finds the alpha uniform once the program is built, and updateProgress then sets
 * it from each frame's pts.
 */
package com.pelvalix.recorder.media.c.effect;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.gl.GlUtils;

/**
 * 图层透明度渐变操作
 */
public class AlphaFadeFilter extends GlFilter {

	private int alphaLocation;
	private long startTime, duration;
	private boolean fadeOut, started;
	private float progress;

	public AlphaFadeFilter(long duration, boolean fadeOut) {
		super("uniform mat4 uMVPMatrix;\n" +
						"uniform mat4 uSTMatrix;\n" +
						"attribute vec4 aPosition;\n" +
						"attribute vec4 aTextureCoord;\n" +
						"varying vec2 vTextureCoord;\n" +
						"void main() {\n" +
						"  gl_Position = uMVPMatrix * aPosition;\n" +
						"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
						"}\n" ,
				"precision mediump float;\n" +
						"varying vec2 vTextureCoord;\n" +
						"uniform sampler2D sTexture;\n" +
						"uniform float s_alpha;\n" +
						"void main() {\n" +
						"    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
						"    gl_FragColor = vec4(textureColor.rgb, s_alpha);\n" +
						"}\n" );
		// A non-positive duration falls back to 2000000 pts units, which also keeps the division
		// in updateProgress from dividing by zero.
		this.duration = duration <= 0 ? 2000000 : duration;
		this.fadeOut = fadeOut;
	}

	public AlphaFadeFilter(){
		this(2000000, true);
	}

	@Override
	protected void onInit() {
		alphaLocation = GLES20.glGetUniformLocation(program, "s_alpha");
		GlUtils.checkGlError("glGetUniformLocation s_alpha");
		GlUtils.checkLocation(alphaLocation, "s_alpha");
	}

	@Override
	protected void updateProgress(long pts) {
		// The first pts seen becomes time zero, and started is never cleared, so later frames keep
		// that origin.
		if(!started){
			started = true;
			startTime = pts;
		}
		// With duration 2000000 and pts 500000 past the start, progress is 0.25, or 0.75 when
		// fading out; the clamp pins pts before the start to 0 and past the end to 1.
		progress = (pts - startTime) / (float) duration * 1.0f;
		progress = Math.max(0, Math.min(1, progress));

		if(fadeOut){
			progress = 1.0f - progress;
		}

		GLES20.glUniform1f(alphaLocation, progress);
		GlUtils.checkGlError("glUniform1f");
	}

	@Override
	public int getTextureTarget() {
		return GLES20.GL_TEXTURE_2D;
	}
}
