package com.pelvalix.recorder.media.util;

import android.graphics.Rect;

/**
 * Where content of one size lands in a container of another under a scale type.
 */
public final class ScaleUtil {

    public enum ScaleType {
        UNKNOWN, FIT_CENTER, CENTER_CROP, FIT_XY
    }

    private ScaleUtil() {
    }

    /**
     * The rect, in container coordinates, the content covers. FIT_CENTER keeps all of it inside
     * (letterbox), CENTER_CROP covers the container (the rect may reach outside it), FIT_XY and
     * UNKNOWN stretch it over the container. For example content 1920x1080 in a 1080x1080
     * container gives [0,236,1080,844] for FIT_CENTER and [-420,0,1500,1080] for CENTER_CROP.
     */
    public static Rect getScaledRect(int containerWidth, int containerHeight, int contentWidth, int contentHeight,
                                     ScaleType type) {
        if (contentWidth <= 0 || contentHeight <= 0 || type == null
                || type == ScaleType.FIT_XY || type == ScaleType.UNKNOWN) {
            return new Rect(0, 0, containerWidth, containerHeight);
        }
        float scaleX = containerWidth / (float) contentWidth;
        float scaleY = containerHeight / (float) contentHeight;
        float scale = type == ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int w = Math.round(contentWidth * scale);
        int h = Math.round(contentHeight * scale);
        int left = (containerWidth - w) / 2;
        int top = (containerHeight - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    public static Rect fitRect(int containerWidth, int containerHeight, int contentWidth, int contentHeight, ScaleType type) {
        return getScaledRect(containerWidth, containerHeight, contentWidth, contentHeight, type);
    }

    public static Rect getScaleRect(int containerWidth, int containerHeight, int contentWidth, int contentHeight, ScaleType type) {
        return getScaledRect(containerWidth, containerHeight, contentWidth, contentHeight, type);
    }

    /**
     * The part of a source (e.g. a bitmap) that shows in a destination of the given size: all of
     * it for FIT types, the centred part with the destination's aspect ratio for CENTER_CROP.
     */
    public static Rect getSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleType type) {
        if (type != ScaleType.CENTER_CROP || dstWidth <= 0 || dstHeight <= 0) {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
        float dstRatio = dstWidth / (float) dstHeight;
        int w = srcWidth;
        int h = Math.round(srcWidth / dstRatio);
        if (h > srcHeight) {
            h = srcHeight;
            w = Math.round(srcHeight * dstRatio);
        }
        int left = (srcWidth - w) / 2;
        int top = (srcHeight - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
