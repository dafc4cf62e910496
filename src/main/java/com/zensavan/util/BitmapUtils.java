/*
 * Builds and stores bitmaps: it rasterizes drawables and text, paints a screen-wide gradient
 * strip, rounds and scales images, writes them to files and decodes image files at a bounded size.
 * Decoding and EXIF-aware sizing are handed to the media library's BitmapUtil, whose Size is
 * copied into this package's Size. The text and gradient helpers take their sizes from
 * DeviceInfo's dp conversion and screen width. Every method is static, and titleBaselineY and
 * titleTextSize fix textToBitmap's layout.
 */
package com.zensavan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.zensavan.R;
import com.zensavan.theme.ThemeResourceManager;
import com.zensavan.view.font.FontLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: scaled rounded copies and saving to files.
 */
public class BitmapUtils {
    
    /**
     * Baseline y in pixels for the text drawn by textToBitmap, inside its fixed 75-pixel-tall
     * bitmap.
     */
    private static float titleBaselineY = 60f;    
    private static float smallTextSize = 14f;
    /**
     * Text size in dp, converted to pixels with DeviceInfo.dpToPx before use.
     */
    private static float titleTextSize = 12f;  
    
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The intrinsic size must be positive: a drawable reporting -1 or 0 makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        int iconWidth = drawable.getIntrinsicWidth();    
        int iconHeight = drawable.getIntrinsicHeight();

        // Bounds can also be got through drawable.copyBounds(Rect bounds)
        drawable.setBounds(0, 0, iconWidth, iconHeight);
        // Opaque drawables get RGB_565, which stores no alpha and uses half the memory of
        // ARGB_8888; anything with transparency keeps the alpha channel.
        Bitmap drawableBitmap = Bitmap.createBitmap(iconWidth, iconHeight,
                drawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(drawableBitmap);
        drawable.draw(canvas);
        return drawableBitmap;    
    }
    
    public static Bitmap textToBitmap(Context context, String ttf){    
        Paint paint = new Paint();
        Typeface typeface =  FontLoader.getTypeface(context, 2);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setStyle(Style.FILL);    
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(DeviceInfo.dpToPx(context, titleTextSize));
        paint.setColor(ThemeResourceManager.getInstance().getColor(R.color.durec_theme_notification_icon_title));
        
        // The bitmap width is the measured text width truncated to int, so an empty string gives
        // width 0, which createBitmap rejects.
        float textWidth = paint.measureText(ttf);
        Bitmap icon = Bitmap.createBitmap((int)textWidth, 75, Bitmap.Config.ARGB_8888);   
        Canvas canvas = new Canvas(icon);
        
        // With center alignment, x is the horizontal middle, so the text spans the whole bitmap
        // width.
        canvas.drawText(ttf, textWidth/2, titleBaselineY, paint);
        
        return icon;
    }

    public static Bitmap createGradientBitmap(Context context, int gradientStart, int gradientEnd, int angle) {
        // The strip spans the full screen width from DeviceInfo and is 64 dp tall, for example 192
        // px at density 3.0.
        int width = DeviceInfo.getScreenWidth(context);
        int height = DeviceInfo.dpToPx(context, 64);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        RectF rectF = new RectF(0, 0, width, height);
        LinearGradient gradient = createGradientShader(width, height, gradientStart, gradientEnd, angle);
        paint.setShader(gradient);
        canvas.drawRoundRect(rectF, 0, 0, paint);
        return bitmap;
    }

    /**
     * The gradient always starts at the bottom-left corner, and the angle in degrees is compared
     * with the diagonal's angle atan(width/height). For width 1000 and height 100 the threshold is
     * about 84.3. Angle 30 takes the second branch and ends at (0, 57.7), giving a vertical
     * gradient. Angle 85 takes the first branch and ends at (1000, 87.5). MIRROR tiling repeats
     * the colors back and forth past the end point.
     */
    private static LinearGradient createGradientShader(float width, float height, int gradientStart, int gradientEnd, double angle) {
        LinearGradient gradient;
        if (angle > Math.toDegrees(Math.atan((double) width / height))) {
            float endX = (float) (width * Math.tan(Math.toRadians(90 - angle)));
            gradient = new LinearGradient(0, height, width, endX, gradientStart, gradientEnd, Shader.TileMode.MIRROR);
        } else {
            float endY = (float) (height * Math.tan(Math.toRadians(angle)));
            gradient = new LinearGradient(0, height, 0, endY, gradientStart, gradientEnd ,Shader.TileMode.MIRROR);
        }
        return gradient;
    }

    /** A width x height copy of the bitmap with rounded corners, or null without a bitmap. */
    public static Bitmap createRoundedBitmap(Bitmap source, int width, int height, float radius) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        // The source is scaled to the target size first, so the edge-clamped shader maps it
        // one-to-one onto the output.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Pixels outside the rounded rectangle are never drawn, so the corners stay transparent in
        // the ARGB_8888 output.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return out;
    }

    /** Writes the bitmap; returns the file's path, or null when it could not be written. */
    public static String saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        File parent = file.getParentFile();
        // Missing parent directories are created; if that fails, nothing is written and null is
        // returned.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        // try-with-resources closes the stream on every path, including the early null return when
        // compress reports failure.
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
        // The extension is matched case-insensitively; any name not ending in .png, such as
        // photo.webp, is written as JPEG at quality 100.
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

    /**
     * Same as the four-argument decodeBitmap, with maxWidth and maxHeight as the requested size.
     */
    public static Bitmap decodeSampled(String path, int maxPixel, int maxWidth, int maxHeight) {
        return decodeBitmap(path, maxPixel, maxWidth, maxHeight);
    }

    /** A drawable resource decoded and scaled to width x height, or null if it cannot be decoded. */
    public static Bitmap decodeResourceScaled(android.content.Context context, int resId, int width, int height) {
        Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(context.getResources(), resId);
        // A failed decode returns null, and a non-positive width or height returns the decoded
        // bitmap at its own size.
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

    /**
     * Decodes at full size with no pixel limit or rotation, unlike the two-argument overload.
     */
    public static Bitmap loadBitmap(String path) {
        return android.graphics.BitmapFactory.decodeFile(path);
    }

    /** The file decoded to at most maxPixel pixels (upright), or null. */
    public static Bitmap loadBitmap(String path, int maxPixel) {
        return decodeBitmap(path, maxPixel);
    }

    /**
     * Uses the EXIF orientation, so an image rotated by 90 or 270 degrees reports width and height
     * swapped.
     */
    public static Size getImageSize(String path) {
        return getImageSize(path, false);
    }

    /** The power-of-two sample size that keeps the image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(Size size, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int width = size.getWidth(), height = size.getHeight();
        // Doubles the sample while the next halving still meets both requested sides. For
        // 4000x3000 and a request of 1000x700, 2 gives 2000x1500 and 4 gives 1000x750, while 8
        // would give only 500 wide, so 4 is returned. A request over half of either side returns
        // 1.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The image behind fd decoded with the smallest power-of-two sample keeping it under reqPixels. */
    public static Bitmap decodeSampledBitmap(java.io.FileDescriptor fd, int reqPixels) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFileDescriptor(fd, null, options);
        int sample = 1;
        // When reqPixels is not positive or the bounds could not be read, the sample stays 1 and
        // the image decodes at full size.
        if (reqPixels > 0 && options.outWidth > 0 && options.outHeight > 0) {
            // The long cast keeps the pixel product from overflowing int. For 4000x3000 and
            // reqPixels 1000000, sample 1 gives 12000000, 2 gives 3000000 and 4 gives 750000,
            // which fits, so 4 is used.
            while ((long) (options.outWidth / sample) * (options.outHeight / sample) > reqPixels) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return android.graphics.BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
