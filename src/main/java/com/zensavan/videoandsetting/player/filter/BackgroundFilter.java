/*
 * Draws one still image through the blur_gaussian_frag program into a viewport fitted to the
 * surface, and reports itself as an OVERLAY draw type. setImage takes a file path or a Bitmap. It
 * binds the image by uploading it into the filter's own texture inside a queued task that also
 * records the image size. Passing null clears the background instead. onDraw uses the surface and
 * image sizes with the scale type to choose the viewport. onSetExpandData pushes the blur level
 * and one-pixel offsets as uniforms. Nothing is drawn unless the filter is visible and an image is
 * bound.
 */
package com.zensavan.videoandsetting.player.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.zensavan.R;
import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.render.filter.type.DrawType;
import com.pelvalix.recorder.media.util.ScaleUtil;
import com.pelvalix.recorder.media.util.ScaleUtil.ScaleType;

public class BackgroundFilter extends BaseFilter {
	private static final String TAG = "BackgroundFilter";

	/**
	 * Set to true as soon as bindBitmap queues the upload, not when the upload finishes. Only a
	 * null image clears it, and the texture keeps its old pixels.
	 */
	private boolean hasBackground;
	private boolean isVisible = true;

	private int mImageWidth;
	private int mImageHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mTextureId;

	private ScaleType mScaleType = ScaleType.CENTER_CROP;

	/**
	 * Sent as the integer uniform uBlurLevel on each draw. A change only requests a render while
	 * the filter is visible.
	 */
	private int mBlurLevel;
	private int mBlurLevelHandle;
	private int mWidthOffsetHandle;
	private int mHeightOffsetHandle;

	@Override
	protected void onInitialized() {
		// The uniform handles are read only after the program is set. The texture created here is
		// filled later by bindBitmap and deleted in onDestroy.
		setProgram(R.raw.base_vert, R.raw.blur_gaussian_frag);
		mBlurLevelHandle = GLES20.glGetUniformLocation(mProgram, "uBlurLevel");
		mWidthOffsetHandle = GLES20.glGetUniformLocation(mProgram, "uWidthOffset");
		mHeightOffsetHandle = GLES20.glGetUniformLocation(mProgram, "uHeightOffset");
		mTextureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
		setInputTexture(mTextureId);
	}

	@Override
	protected void onSizeChanged(int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	@Override
	protected void onSetExpandData() {
		super.onSetExpandData();
		GLES20.glUniform1i(mBlurLevelHandle, mBlurLevel);
		// These offsets are the size of one surface pixel in texture units. For example, a surface
		// 1080 wide gives 1/1080 ≈ 0.000926.
		GLES20.glUniform1f(mWidthOffsetHandle, 1f / mSurfaceWidth);
		GLES20.glUniform1f(mHeightOffsetHandle, 1f / mSurfaceHeight);
	}

	public void setImage(String path) {
		// A null path with no background is a no-op. With a background, a null path only drops the
		// flag and redraws.
		if(!hasBackground&& path==null){
			return;
		}else if(hasBackground && path==null){
			hasBackground = false;
			requestRender();
			return;
		}
		// If decoding fails, the method returns without a change, so the current background stays.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if(bitmap ==null){
			return;
		}
		// Passes true for the recycle flag because this bitmap was decoded here and has no other
		// holder. The Bitmap overload passes false.
		bindBitmap(bitmap, true);
	}

	/**
	 * 设置图片背景
	 * @param bitmap bitmap
	 */
	public void setImage(final Bitmap bitmap) {
		// A recycled bitmap is ignored, even though a null bitmap would clear the background.
		if(bitmap !=null && bitmap.isRecycled()){
			return;
		}
		if(!hasBackground&& bitmap ==null){
			return;
		}else if(hasBackground && bitmap ==null){
			hasBackground = false;
			requestRender();
			return;
		}
		bindBitmap(bitmap, false);
	}

	public void setVisible(boolean flag) {
		if(isVisible == flag){
			return;
		}
		isVisible = flag;
		requestRender();
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setBlurLevel(int alpha) {
		if(mBlurLevel== alpha){
			return;
		}
		mBlurLevel = alpha;
		if(isVisible()){
			requestRender();
		}
	}

	private void bindBitmap(final Bitmap bitmap, final boolean recycle){
		hasBackground = true;
		// Width, height and texture upload happen in the same queued task, so onDraw never pairs a
		// new size with old pixels.
		queueEvent(new FilterRunnable() {
			@Override
			public void onFilterRun() {
				mImageWidth = bitmap.getWidth();
				mImageHeight = bitmap.getHeight();
				GlUtils.loadBitmap(mTextureId, GLES20.GL_TEXTURE_2D, bitmap, recycle);
				requestRender();
			}
		});
	}

	public void setScaleType(final ScaleType type){
		if(mScaleType == type){
			return;
		}
		// The equality check reads the current type, but the assignment is queued, so repeated
		// calls before the queue runs may each be queued.
		queueEvent(new FilterRunnable() {
			@Override
			public void onFilterRun() {
				mScaleType = type;
				requestRender();
			}
		});
	}

	@Override
	protected void onDraw() {
		Rect rect = ScaleUtil.getScaleRect(mSurfaceWidth, mSurfaceHeight, mImageWidth, mImageHeight, mScaleType);
		// The viewport is narrowed to the rect from ScaleUtil for this draw and then reset to the
		// full surface for whatever draws next.
		GLES20.glViewport(rect.left, rect.top, rect.width(), rect.height());
		super.onDraw();
		GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
	}

	@Override
	public boolean isDrawable(){
		return super.isDrawable() && isVisible && hasBackground;
	}

	@Override
	public DrawType getDrawType() {
		return DrawType.OVERLAY;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
	}

	@Override
	protected String getFilterAlias() {
		return this.getClass().getName();
	}
}
