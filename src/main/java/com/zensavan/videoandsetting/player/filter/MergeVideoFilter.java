/*
 * Renders one source, either an external OES video frame or a 2D image texture, into an offscreen
 * framebuffer sized to that source. The framebuffer's texture is this filter's output. openVideo
 * or openImage pick the source and its size. onVideoChanged rebuilds the framebuffer when the size
 * changes and passes the new texture id to the listener. draw(SurfaceTexture) hands the frame's
 * transform to the inner OES filter before drawing. setInputTexture, onSizeChanged and
 * initCoordBuffer are empty, so the output depends only on the opened source.
 */
package com.zensavan.videoandsetting.player.filter;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.gl.FrameBufferHelper;
import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.filter.ErrorListener;
import com.pelvalix.recorder.media.filter.OesFilter;
import com.pelvalix.recorder.media.filter.PassThroughFilter;
import com.pelvalix.recorder.media.render.filter.type.VideoType;

public class MergeVideoFilter extends BaseFilter {
	private static final String TAG = "MergeVideoFilter";
	private VideoType mVideoType;
	private OesFilter mVideoFilter;
	private PassThroughFilter mImageFilter;
	private int mVideoWidth;
	private int mVideoHeight;

	private int mVideoTextureId;
	private int mImageTextureId;
	/**
	 * These are one-element arrays filled by FrameBufferHelper.createFrameBuffer. fTexture[0] is
	 * what getOutputTexture returns.
	 */
	private int[] fFrame = new int[1];
	private int[] fTexture = new int[1];

	private OnVideoChangeListener mVideoChangeListener;

	public MergeVideoFilter() {
		mVideoFilter = new OesFilter();
		mImageFilter = new PassThroughFilter();
		// Only the image filter gets flip(true); the OES filter keeps its default orientation.
		mImageFilter.flip(true);
	}

	@Override
	protected void onInitialized() {
		mVideoFilter.init();
		mImageFilter.init();
		// Video uses the external OES target and images use a plain 2D texture. getTextureId hands
		// these ids out by source type.
		mVideoTextureId = GlUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		mImageTextureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
		mVideoFilter.setInputTexture(mVideoTextureId);
		mImageFilter.setInputTexture(mImageTextureId);
	}
	@Override
	protected void initCoordBuffer() {

	}

	@Override
	protected String getFilterAlias() {
		return this.getClass().getName();
	}

	@Override
	public void setInputTexture(int textureId) {

	}

	@Override
	protected void onSizeChanged(int width, int height) {

	}

	private void onVideoChanged(final int width, final int height) {
		// When the size is unchanged, the method returns early. Switching between video and an
		// image of the same size keeps the framebuffer and does not notify the listener.
		if(mVideoWidth == width && mVideoHeight == height) {
			return;
		}
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoFilter.setSurfaceSize(width, height);
		mImageFilter.setSurfaceSize(width, height);
		try {
			// The listener is called only after the framebuffer is built. Any exception goes to
			// onError instead.
			FrameBufferHelper.createFrameBuffer(fFrame, fTexture, width, height);
			if(mVideoChangeListener != null) {
				mVideoChangeListener.onVideoChange(fTexture[0], width, height);
			}
		} catch (Exception e) {
			onError("onVideoChanged", e);
		}
	}

	public void draw(SurfaceTexture surfaceTexture) {
		// The surface texture's matrix must reach the OES filter before draw, because draw itself
		// takes no frame argument.
		mVideoFilter.setInputTextureMatrix(surfaceTexture);
		draw();
	}

	@Override
	public void draw() {
		if(!isDrawable()) {
			return ;
		}

		// The viewport matches the framebuffer, which has the source size, not the surface size.
		// It is not restored afterwards.
		GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
		FrameBufferHelper.bindFrameBuffer(fFrame[0], fTexture[0]);
		// isDrawable has already checked that mVideoType is not null. Only the filter for the
		// current type draws into the framebuffer.
		switch (mVideoType) {
			case VIDEO:
				mVideoFilter.draw();
				break;
			case IMAGE:
				mImageFilter.draw();
				break;
		}
		FrameBufferHelper.unbindFrameBuffer();
	}

	@Override
	public void setOnErrorListener(ErrorListener l) {
		// Errors are reported through this filter and the inner filters.
		super.setOnErrorListener(l);
		mImageFilter.setOnErrorListener(l);
		mVideoFilter.setOnErrorListener(l);
	}

	@Override
	public int getOutputTexture() {
		return fTexture[0];
	}

	@Override
	public boolean isDrawable() {
		return super.isDrawable() && mVideoType != null;
	}

	@Override
	protected void onDestroy() {
		mVideoFilter.destroy();
		mImageFilter.destroy();
		GLES20.glDeleteTextures(2, new int[]{mVideoTextureId, mImageTextureId}, 0);
		FrameBufferHelper.deleteFrameBuffer(fFrame[0], fTexture[0]);
	}

	public void openImage(Bitmap image, int width, int height) {
		// Zero sizes, a null or recycled image, an error state or an uninitialised filter all
		// return silently, leaving the current source type unchanged.
		if(image == null || image.isRecycled() || width == 0 || height == 0 || isError() || !isInitialized()) {
			return ;
		}

		try {
			// The upload comes before the size change. On failure the method returns, so the
			// framebuffer and type stay as they were.
			GlUtils.loadTexture(mImageTextureId, image, false);
			GlUtils.checkGlError("text Image failure");
		} catch (Exception e) {
			onError("openImage()", e);
			return ;
		}
		onVideoChanged(width, height);
		// The type is set after onVideoChanged, so isDrawable turns true only once the framebuffer
		// step has run.
		mVideoType = VideoType.IMAGE;
	}

	public void openVideo(int width, int height) {
		if(width == 0 || height == 0 || isError() || !isInitialized()) {
			return ;
		}
		onVideoChanged(width, height);
		mVideoType = VideoType.VIDEO;
	}

	public int getTextureId(VideoType type) {
		// Any type other than IMAGE, including null, yields the video texture.
		return type == VideoType.IMAGE ? mImageTextureId : mVideoTextureId;
	}

	public VideoType getVideoType(){
		return mVideoType;
	}

	public void setOnVideoChangeListener(OnVideoChangeListener listener) {
		mVideoChangeListener = listener;
	}

	public interface OnVideoChangeListener {
		void onVideoChange(int textureId, int width, int height);
	}
}
