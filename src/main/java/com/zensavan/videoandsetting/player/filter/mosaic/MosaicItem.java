/*
 * Holds one mosaic region: a mask bitmap of painted strokes, the blur shape, and whether any
 * stroke has been painted. copy gives a new item with its own mask pixels and the same style, but
 * leaves isDrawMosaic false. equals compares the mask by reference, so two copies are never equal.
 */
package com.zensavan.videoandsetting.player.filter.mosaic;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelvalix.recorder.media.effect.blur.BlurShape;

/**
 * 马赛克Item
 */
public class MosaicItem {
	//是否已在选择区域上绘制马赛克路径
	public boolean isDrawMosaic;
	//马赛克选择区域
	public Bitmap pathBitmap;
	//马赛克样式
	public BlurShape style;

	public MosaicItem copy() {
		MosaicItem item = new MosaicItem();
		item.style = style;
		item.pathBitmap = copyPathBitmap();
		return item;
	}

	private Bitmap copyPathBitmap() {
		if(pathBitmap == null) {
			return null;
		}
		// The new bitmap has the same size and config. Drawing the source at the origin copies its
		// pixels into storage only the copy holds.
		Bitmap bitmap = Bitmap.createBitmap(pathBitmap.getWidth(), pathBitmap.getHeight(), pathBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(pathBitmap, 0, 0, null);
		return bitmap;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof MosaicItem)) {
			return false;
		}
		MosaicItem other = (MosaicItem) o;
		return pathBitmap == other.pathBitmap && style == other.style && isDrawMosaic == other.isDrawMosaic;
	}

	@Override
	public String toString() {
		return "MosaicItem{" +
				"isDrawMosaic=" + isDrawMosaic +
				", pathBitmap=" + pathBitmap +
				", style=" + style +
				'}';
	}
}
