/*
 * Abstract factory that subclasses implement to produce a Bitmap of a requested Size.
 */
package com.pelvalix.recorder.media.encode.layer.item.provider;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.util.Size;

public abstract class BitmapProvider {
    public abstract Bitmap createBitmap(Size size);
}
