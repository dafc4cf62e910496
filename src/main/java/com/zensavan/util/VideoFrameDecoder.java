package com.zensavan.util;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.b.a.e_2;
import com.bumptech.glide.load.b.v;
import com.bumptech.glide.load.j;
import com.bumptech.glide.load.resource.a.d_2;
import com.bumptech.glide.load.resource.a.y;
import com.pelvalix.recorder.media.VideoFrameGrabber;

import java.io.IOException;

public class VideoFrameDecoder extends y {

    private final e_2 bitmapPool;

    public VideoFrameDecoder(e_2 bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public v<Bitmap> a(ParcelFileDescriptor resource, int outWidth, int outHeight, j options) throws IOException {
        // Negative times are clamped to 0, so the grabber reads from the start of the video.
        long frameTimeMicros = options.a(a);
        if (frameTimeMicros < 0) {
            frameTimeMicros = 0;
        }

        Bitmap result = VideoFrameGrabber.extractFrame(resource.getFileDescriptor(), frameTimeMicros, outWidth, outHeight);

        // On a null frame the superclass decodes instead and the descriptor is left to it. Only
        // the success path closes it here.
        if (result == null) {
            return super.a(resource, outWidth, outHeight, options);
        }

        resource.close();
        return d_2.a(result, bitmapPool);
    }
}
