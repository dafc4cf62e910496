package com.zensavan.util;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide cache key made of one string (e.g. a media path joined with a frame time), so each frame
 * of a video is cached on its own.
 */
public class MediaCacheKey implements Key {
    private final String mKey;

    public MediaCacheKey(String key) {
        mKey = key == null ? "" : key;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(mKey.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaCacheKey && mKey.equals(((MediaCacheKey) o).mKey);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public String toString() {
        return "MediaCacheKey{" + mKey + "}";
    }
}
