/*
 * A Glide video decoder that first asks VideoFrameGrabber for a frame at the requested time,
 * scaled to the requested size. It falls back to Glide's own VideoBitmapDecoder when the grabber
 * returns null. Results come back as pooled BitmapResources so Glide can recycle them.
 */
package com.zensavan.util;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.pelvalix.recorder.media.VideoFrameGrabber;

import java.io.IOException;

public class VideoFrameDecoder extends VideoBitmapDecoder {

    private final BitmapPool bitmapPool;

    public VideoFrameDecoder(BitmapPool bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(ParcelFileDescriptor resource, int outWidth, int outHeight, Options options) throws IOException {
        long frameTimeMicros = options.get(VideoDecoder.TARGET_FRAME);
        // Negative target times, such as an unset option, are clamped to 0 so that the start of
        // the video is requested.
        if (frameTimeMicros < 0) {
            frameTimeMicros = 0;
        }

        Bitmap result = VideoFrameGrabber.extractFrame(resource.getFileDescriptor(), frameTimeMicros, outWidth, outHeight);

        if (result == null) {
            // The descriptor is still open here; closing it is left to the fallback path.
            return super.decode(resource, outWidth, outHeight, options);
        }

        resource.close();
        // Wrapping the bitmap with the pool lets Glide return it to bitmapPool when the resource
        // is released.
        return BitmapResource.obtain(result, bitmapPool);
    }
}
