/*
 * Configures Glide for the app. It registers VideoFrameDecoder so Glide can decode
 * ParcelFileDescriptor sources into Bitmap and, through a wrapping BitmapDrawableDecoder, into
 * BitmapDrawable. It also sets RGB_565 as the preferred decode format for all requests.
 */
package com.zensavan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableDecoder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.zensavan.util.VideoFrameDecoder;

@GlideModule
public class GlobalGlideConfig extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        Resources resources = context.getResources();

        BitmapPool bitmapPool = glide.getBitmapPool();
        VideoFrameDecoder videoFrameDecoder = new VideoFrameDecoder(bitmapPool);

        // append places these decoders after those Glide already registers for the same types, so
        // they run only when the earlier ones cannot handle the source.
        registry.append("Bitmap", ParcelFileDescriptor.class, Bitmap.class, videoFrameDecoder);

        BitmapDrawableDecoder bitmapDrawableDecoder = new BitmapDrawableDecoder(resources, bitmapPool, new VideoFrameDecoder(bitmapPool));
        registry.append("BitmapDrawable", ParcelFileDescriptor.class, BitmapDrawable.class, bitmapDrawableDecoder);
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // false stops Glide from scanning the manifest for older GlideModule entries.
        return false;
    }
}
