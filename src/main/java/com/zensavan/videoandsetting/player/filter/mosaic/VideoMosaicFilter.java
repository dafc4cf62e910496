/*
 * Keeps mosaic regions keyed by long id, each with its own mask bitmap; only the selected region
 * is drawn and edited. Touch events build a Path. draw strokes that path onto the selected mask
 * with a white round pen, uploads the mask to a texture and runs the mosaic effect for the item's
 * style. Two blend passes then keep the effect where the mask is opaque and show the input
 * elsewhere. Mosaic filters are created per style on first use and cached. Selecting, unselecting
 * and removing the selected item are queued; adding items and setting styles change the list at
 * once.
 */
package com.zensavan.videoandsetting.player.filter.mosaic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.opengl.GLES20;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.effect.blur.BlurShape;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.filter.FilterMotionEvent;
import com.pelvalix.recorder.media.filter.MosaicFilter;
import com.pelvalix.recorder.media.filter.PassThroughFilter2;
import com.pelvalix.recorder.media.render.filter.type.DrawType;

public class VideoMosaicFilter extends BaseFilter {
	private static final String TAG = "MosaicFilter";
	/**
	 * Stroke width in mask-bitmap pixels, applied in initPaint.
	 */
	private static final int DEFAULT_PATH_WIDTH = 40;

	private boolean isFlip;
	private boolean isEditable = true;
	/**
	 * Set on ACTION_DOWN and cleared by selectMosaic or removing the selected item.
	 * isModifySelectedMosaic returns it.
	 */
	private boolean isModifyMosaic;
	//新增马赛克时使用的样式
	private BlurShape mMosaicStyle = BlurShape.BLUR;
	/**
	 * Boxed so that null means no selection. Comparisons with a long id unbox it after a null
	 * check.
	 */
	private Long mSelectedId;
	/**
	 * The mask last uploaded into mTextureId. draw compares against it to skip uploading an
	 * unchanged mask.
	 */
	private Bitmap mTextureBitmap;
	private Canvas mPathCanvas;
	private Paint mPathPaint;
	private Path mPath;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mTextureId;

	private LongSparseArray<MosaicItem> mMosaicList = new LongSparseArray<>();
	//根据样式懒加载并缓存相应的filter
	private SparseArray<BaseFilter> mCacheMosaicList = new SparseArray<>();

	private PassThroughFilter2 mShowFilter;

	public VideoMosaicFilter() {
		mShowFilter = new PassThroughFilter2();
		initPaint();
	}

	private void initPaint() {
		mPath = new Path();
		mPathCanvas = new Canvas();
		mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setAntiAlias(true);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setColor(Color.WHITE);
		mPathPaint.setStrokeWidth(DEFAULT_PATH_WIDTH);
	}

	@Override
	protected void initCoordBuffer() {

	}

	@Override
	protected void onInitialized() {
		mTextureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
		mShowFilter.init();
	}

	@Override
	protected void onSizeChanged(int width, int height) {
		if(mSurfaceWidth == width && mSurfaceHeight == height) {
			return;
		}
		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	@Override
	public boolean onTouchEvent(FilterMotionEvent event) {
		// Without a selected item, or while editing is off, the event is not consumed.
		if(!isDrawable() || !isEditable) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN starts a subpath and MOVE extends it. The strokes reach the mask only at
				// the next draw, and UP or CANCEL clears the path.
				mPath.moveTo(event.getFirstX(), event.getFirstY());
				isModifyMosaic = true;
				break;
			case MotionEvent.ACTION_MOVE:
				mPath.lineTo(event.getFirstX(), event.getFirstY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPath.reset();
				return true;
		}
		return true;
	}

	@Override
	public boolean isDrawable() {
		return super.isDrawable() && mSelectedId != null && mMosaicList.get(mSelectedId) != null;
	}

	@Override
	public void flip(boolean isFlip) {
		this.isFlip = isFlip;
	}

	@Override
	public DrawType getDrawType() {
		return DrawType.PARAM;
	}

	@Override
	protected String getFilterAlias() {
		return this.getClass().getName();
	}

	@Override
	protected void onDestroy() {
		mShowFilter.destroy();
		for(int i = 0; i < mCacheMosaicList.size(); i++) {
			BaseFilter mosaic = mCacheMosaicList.valueAt(i);
			mosaic.destroy();
		}
		mCacheMosaicList.clear();
		GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
	}

	@Override
	public void draw() {
		if(!isDrawable()) {
			return;
		}
		MosaicItem item = mMosaicList.get(mSelectedId);
		if(item.pathBitmap == null) {
			// On the first draw an item gets a transparent mask the size of the surface.
			item.pathBitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
			mPathCanvas.setBitmap(item.pathBitmap);
			mPathCanvas.drawColor(Color.TRANSPARENT);
		} else if(item.pathBitmap.getWidth() != mSurfaceWidth || item.pathBitmap.getHeight() != mSurfaceHeight) {
			// The surface size changed, so the mask is scaled to the new surface size.
			Bitmap scaled = Bitmap.createScaledBitmap(item.pathBitmap, mSurfaceWidth, mSurfaceHeight, true);
			// The old mask is recycled once the scaled one replaces it.
			item.pathBitmap.recycle();
			item.pathBitmap = scaled;
		}

		// The cached filter for the style is initialised lazily here, on the first draw that needs
		// it.
		BaseFilter mosaic = getMosaicFilter(item.style);
		if(!mosaic.isInitialized()) {
			mosaic.init();
		}
		mosaic.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
		mosaic.setInputTexture(getInputTexture());
		mosaic.flip(isFlip);
		// The full mosaic effect of the input is drawn first. The passes below mask it.
		mosaic.draw();

		//Path不为空 绘制Path
		if(!mPath.isEmpty()) {
			mPathCanvas.setBitmap(item.pathBitmap);
			mPathCanvas.drawPath(mPath, mPathPaint);
			// Set once any stroke lands on this mask; draw never clears it.
			item.isDrawMosaic = true;
		}
		//路径有变化或切换了马赛克时重新上传纹理
		if(!mPath.isEmpty() || item.pathBitmap != mTextureBitmap) {
			try {
				GlUtils.loadTexture(mTextureId, item.pathBitmap, false);
				GlUtils.checkGlError("text Image failure");
			} catch (Exception e) {
				onError("draw", e);
			}
			mTextureBitmap = item.pathBitmap;
		}

		GLES20.glEnable(GLES20.GL_BLEND);
		// The blend result is dst × srcAlpha, so the mosaic stays where the mask alpha is 1 and
		// drops to 0, alpha included, where the mask is transparent.
		GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA);
		mShowFilter.setInputTexture(mTextureId);
		mShowFilter.flip(isFlip);
		mShowFilter.draw();

		// The result is src × (1 − dstAlpha) + dst. Where the mosaic was kept (dst alpha 1) the
		// input adds nothing, and where it was cleared (dst alpha 0) the input shows fully.
		GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE);
		mShowFilter.setInputTexture(getInputTexture());
		mShowFilter.draw();
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private BaseFilter getMosaicFilter(BlurShape style) {
		int key;
		switch (style) {
			default:
				// Any shape other than the three listed maps to key -1.
				key = -1;
				break;
			case RECT:
				key = 0;
				break;
			case BLUR:
				key = 1;
				break;
			case HEXAGON:
				key = 2;
				break;
		}
		BaseFilter filter = mCacheMosaicList.get(key);
		if(filter == null) {
			filter = new MosaicFilter(style);
			mCacheMosaicList.put(key, filter);
		}
		return filter;
	}

	public void addMosaic(long id) {
		MosaicItem item = new MosaicItem();
		item.style = mMosaicStyle;
		addMosaic(id, item);
	}

	public void addMosaic(long id, MosaicItem item) {
		// A duplicate id is ignored: the existing item stays and is not reselected.
		if(mMosaicList.get(id) != null) {
			return;
		}
		mMosaicList.put(id, item);
		// Selection is queued, so isDrawable sees the new item only after the queue runs.
		selectMosaic(id);
	}

	public void removeMosaic(final long id) {
		// For the selected item, clearing the selection and cached mask and recycling the bitmap
		// all run together in one queued task. Other ids are removed at once.
		if(mSelectedId != null && mSelectedId == id) {
			queueEvent(new FilterRunnable() {
				@Override
				public void onFilterRun() {
					mSelectedId = null;
					mTextureBitmap = null;
					isModifyMosaic = false;
					removeMosaicInternal(id);
					requestRender();
				}
			});
		} else {
			removeMosaicInternal(id);
		}
	}

	private void removeMosaicInternal(long id) {
		MosaicItem item = mMosaicList.get(id);
		if(item == null) {
			return;
		}
		if(item.pathBitmap != null) {
			item.pathBitmap.recycle();
			item.pathBitmap = null;
		}
		mMosaicList.remove(id);
	}

	public void selectMosaic(final long id) {
		if(mSelectedId != null && mSelectedId == id) {
			return;
		}
		queueEvent(new FilterRunnable() {
			@Override
			public void onFilterRun() {
				mSelectedId = id;
				// The flag is reset so that only strokes made after this selection count as
				// modifying it.
				isModifyMosaic = false;
				requestRender();
			}
		});
	}

	/**
	 * 将马赛克样式重置为BLUR
	 */
	public void initMosaicStyle() {
		mMosaicStyle = BlurShape.BLUR;
	}

	public void setEditable(boolean flag) {
		isEditable = flag;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public boolean isModifySelectedMosaic() {
		return isModifyMosaic;
	}

	public void setMosaicStyle(long id, BlurShape style) {
		MosaicItem mosaic = mMosaicList.get(id);
		if(mosaic == null) {
			return;
		}
		mosaic.style = style;
		// The style also becomes the default for the next addMosaic(id).
		mMosaicStyle = style;
		requestRender();
	}

	public BlurShape getMosaicStyle(long id) {
		MosaicItem mosaic = mMosaicList.get(id);
		if(mosaic == null) {
			return null;
		}
		return mMosaicList.get(id).style;
	}

	public MosaicItem getMosaic(long id) {
		return mMosaicList.get(id);
	}

	public void unSelected() {
		if(mSelectedId == null) {
			return;
		}
		queueEvent(new FilterRunnable() {
			@Override
			public void onFilterRun() {
				// mTextureBitmap is kept, so reselecting the same unchanged item skips a
				// re-upload.
				mSelectedId = null;
				requestRender();
			}
		});
	}
}
