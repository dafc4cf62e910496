package com.zensavan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: scaled rounded copies and saving to files.
 */
public class BitmapUtils2 {

    /** A width x height copy of the bitmap with rounded corners, or null without a bitmap. */
    public static Bitmap createRoundedBitmap(Bitmap source, int width, int height, float radius) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return out;
    }

    /** Writes the bitmap; returns the file's path, or null when it could not be written. */
    public static String saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            RecorderLog.logError("BitmapUtils2", "save failed: " + e.getMessage());
            return null;
        }
    }

    public static boolean saveBitmap(File file, Bitmap bitmap) {
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        return saveBitmapToFile(file, bitmap, format, 100) != null;
    }

    /** The file decoded to at most maxPixel pixels, turned upright by its EXIF rotation. */
    public static Bitmap decodeBitmap(String path, int maxPixel) {
        return com.pelvalix.recorder.media.util.BitmapUtil.loadFileBitmap(path, maxPixel);
    }

    /** As decodeBitmap, then scaled down to fit reqWidth x reqHeight. */
    public static Bitmap decodeBitmap(String path, int maxPixel, int reqWidth, int reqHeight) {
        return com.pelvalix.recorder.media.util.BitmapUtil.loadFileBitmapScaled(path, maxPixel, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampled(String path, int maxPixel, int maxWidth, int maxHeight) {
        return decodeBitmap(path, maxPixel, maxWidth, maxHeight);
    }

    /** A drawable resource decoded and scaled to width x height, or null if it cannot be decoded. */
    public static Bitmap decodeResourceScaled(android.content.Context context, int resId, int width, int height) {
        Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Width and height of an image file (-1 each if unreadable), swapped for a 90/270 EXIF rotation unless ignored. */
    public static Size getImageSize(String path, boolean ignoreOrientation) {
        com.pelvalix.recorder.media.util.Size size =
                com.pelvalix.recorder.media.util.BitmapUtil.getImageSizeOriented(path, ignoreOrientation);
        return new Size(size.getWidth(), size.getHeight());
    }

    public static Bitmap loadBitmap(String path) {
        return android.graphics.BitmapFactory.decodeFile(path);
    }

    /** The file decoded to at most maxPixel pixels (upright), or null. */
    public static Bitmap loadBitmap(String path, int maxPixel) {
        return decodeBitmap(path, maxPixel);
    }

    public static Size getImageSize(String path) {
        return getImageSize(path, false);
    }

    /** The power-of-two sample size that keeps the image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(Size size, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int width = size.getWidth(), height = size.getHeight();
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The image behind fd decoded with the smallest power-of-two sample keeping it under reqPixels. */
    public static Bitmap decodeSampledBitmap(java.io.FileDescriptor fd, int reqPixels) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFileDescriptor(fd, null, options);
        int sample = 1;
        if (reqPixels > 0 && options.outWidth > 0 && options.outHeight > 0) {
            while ((long) (options.outWidth / sample) * (options.outHeight / sample) > reqPixels) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return android.graphics.BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
