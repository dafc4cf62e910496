/*
 * Reads image sizes and decodes bitmaps from files or app resources, downsampling during decode.
 * It can also rotate by the EXIF orientation and scale to fit a requested box. The loaders first
 * read bounds only and pass them to calculateSampleSize, which gives an inSampleSize that keeps
 * the pixel count near maxPixel. They then decode, and apply a Matrix scale only when the decode
 * has not shrunk the image enough. Resource loading takes its context from AppContext. The flip
 * and scale helpers work on bitmaps already in memory.
 */
package com.pelvalix.recorder.media.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.pelvalix.recorder.media.AppContext;

import java.io.IOException;

public class BitmapUtil {

    public static Size getImageSize(String path) {
        return getImageSizeOriented(path, true);
    }

    /**
     * inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating
     * pixels. With ignoreOrientation false, a 90 or 270 EXIF rotation swaps them: a 4000x3000
     * image tagged 90 reports 3000x4000.
     */
    public static Size getImageSizeOriented(String path, boolean ignoreOrientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Size imageSize = new Size(options.outWidth, options.outHeight);
        if (!ignoreOrientation) {
            int orientation = BitmapUtil.readExifRotation(path);
            if (orientation == 90 || orientation == 270) {
                imageSize.setWidth(options.outHeight);
                imageSize.setHeight(options.outWidth);
            }
        }
        return imageSize;
    }

    public static Size getResourceImageSize(int resid) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(AppContext.getContext().getResources(), resid, options);
        return new Size(options.outWidth, options.outHeight);

    }

    public static Bitmap loadResourceBitmap(int resid, int maxPixel) {
        return loadResourceBitmapScaled(resid, maxPixel, -1, -1);
    }

    /**
     * inSampleSize comes from maxPixel alone; reqWidth and reqHeight are applied afterwards by a
     * Matrix. A missing side falls back to the original size, so only the given side constrains.
     * Example: a 4000x3000 original with maxPixel 1000000 gets sample size 4 and decodes to
     * 1000x750. With reqWidth 800, maxSampleRatio is ceil(5) = 5 > 4, ratio = min(800/1000,
     * 3000/750) = 0.8, and the result is 800x600.
     */
    public static Bitmap loadResourceBitmapScaled(int resid, int maxPixel, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Size originSize = BitmapUtil.getResourceImageSize(resid);
        options.inSampleSize = calculateSampleSize(originSize, -1, maxPixel);
        Bitmap original = BitmapFactory.decodeResource(AppContext.getContext().getResources(), resid, options);
        if (original == null) {
            return null;
        }

        if (reqWidth > 0 || reqHeight > 0) {
            Bitmap scaled;
            if (reqWidth <= 0) {
                reqWidth = originSize.getWidth();
            }

            if (reqHeight <= 0) {
                reqHeight = originSize.getHeight();
            }

            float maxSampleRatio;
            maxSampleRatio = (float) Math.ceil(Math.max(originSize.getWidth() / (double) reqWidth, originSize.getHeight() / (double) reqHeight));
            // Scales only when the box needs more reduction than the sample size already gave; an
            // original that already fits is returned unscaled.
            if (maxSampleRatio > 1.0f &&
                    maxSampleRatio > options.inSampleSize) {
                float ratio;
                ratio = Math.min((float) reqWidth / original.getWidth(),
                        (float) reqHeight / original.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                scaled = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
            } else {
                scaled = original;
            }
            return scaled;
        }
        return original;
    }


    public static Bitmap loadFileBitmap(String path, int maxPixel) {
        return loadFileBitmapScaled(path, maxPixel, -1, -1);
    }

    /**
     * Works in display orientation. Bounds are swapped for 90 or 270 before the sample size is
     * chosen, the decoded bitmap is rotated, and the fit ratio is taken from the rotated bitmap.
     * So reqWidth means the width as shown.
     */
    public static Bitmap loadFileBitmapScaled(String path, int maxPixel, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Size originSize = BitmapUtil.getImageSize(path);
        int orientation = BitmapUtil.readExifRotation(path);
        if (orientation == 90 || orientation == 270) {
            int swap = originSize.getWidth();
            originSize.setWidth(originSize.getHeight());
            originSize.setHeight(swap);
        }
        options.inSampleSize = calculateSampleSize(originSize, -1, maxPixel);
        Bitmap original = BitmapFactory.decodeFile(path, options);
        if (original == null) {
            return null;
        }

        Bitmap rotated;
        // 180 rotates without swapping sides; EXIF mirror orientations were already mapped to 0
        // and get no transform.
        if (orientation == 90 || orientation == 180 || orientation == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
        } else {
            rotated = original;
        }

        if (reqWidth > 0 || reqHeight > 0) {
            Bitmap scaled;
            if (reqWidth <= 0) {
                reqWidth = originSize.getWidth();
            }

            if (reqHeight <= 0) {
                reqHeight = originSize.getHeight();
            }

            float maxSampleRatio;
            maxSampleRatio = (float) Math.ceil(Math.max(originSize.getWidth() / (double) reqWidth, originSize.getHeight() / (double) reqHeight));
            if (maxSampleRatio > 1.0f &&
                    maxSampleRatio > options.inSampleSize) {
                float ratio;
                ratio = Math.min((float) reqWidth / rotated.getWidth(),
                        (float) reqHeight / rotated.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                scaled = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, false);
            } else {
                scaled = rotated;
            }
            return scaled;
        }

        return rotated;
    }

    /**
     * Rounds the raw factor up. At 8 or less it goes to a power of two: 3 becomes 4, 5 becomes 8,
     * and 0 or less becomes 1. Above 8 it goes to a multiple of 8: 9 becomes 16, 17 becomes 24.
     */
    public static int calculateSampleSize(Size size, int reqWidth, int maxPixel) {
        int sampleSize = computeSampleSize(size, reqWidth, maxPixel);

        if (sampleSize <= 8) {
            int roundSize = 1;
            while (roundSize < sampleSize) {
                roundSize <<= 1;
            }
            return roundSize;
        }
        return ((sampleSize + 7) / 8) * 8;
    }

    /**
     * Returns the larger of two factors: ceil(sqrt(w*h/maxPixel)), which brings the pixel count to
     * at most maxPixel, and min(floor(w/reqWidth), floor(h/reqWidth)). Passing -1 disables a
     * factor. With both disabled the result is 1, and with reqWidth -1 only the maxPixel factor
     * counts. Example: 4000x3000 with maxPixel 1000000 gives sqrt(12) = 3.46, rounded up to 4.
     */
    private static int computeSampleSize(Size size, int reqWidth, int maxPixel) {
        double w = size.getWidth();
        double h = size.getHeight();
        int sizeComputed;

        if (maxPixel == -1) {
            sizeComputed = 1;
        } else {
            sizeComputed = (int) Math.ceil(Math.sqrt(w * h / maxPixel));
        }

        int sizeDivide;
        if (reqWidth == -1) {
            sizeDivide = 128;
        } else {
            sizeDivide = (int) Math.min(Math.floor(w / reqWidth), Math.floor(h / reqWidth));
        }

        if (sizeDivide < sizeComputed) {
            return sizeComputed;
        }

        if (maxPixel == -1 && reqWidth == -1) {
            return 1;
        } else if (reqWidth == -1) {
            return sizeComputed;
        } else {
            return sizeDivide;
        }
    }

    /**
     * Maps the EXIF orientation tag to the degrees the loaders rotate by. A missing tag, flip or
     * transpose tags, and an unreadable file all give 0.
     */
    private static int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotation;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                    break;
            }
            return rotation;
        } catch (IOException ex) {
            return 0;
        }
    }

    public static Bitmap scaleBitmap(Bitmap src, float ratio) {
        // The int casts truncate, so a 101-pixel width at ratio 0.5 becomes 50.
        int newWidth = (int)(src.getWidth() * ratio);
        int newHeight = (int)(src.getHeight() * ratio);
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }

    /**
     *
     * @param bitmap to be mirrored
     * @param verticalOrHorizontal true if flip vertical, otherwise flip horizontal
     */
    public static Bitmap flipBitmap(Bitmap bitmap, boolean verticalOrHorizontal) {
        if (bitmap == null)
            return null;

        // mirrorY negates y for a vertical flip and mirrorX negates x for a horizontal one.
        // createBitmap shifts the mirrored result back into positive coordinates, so the output
        // keeps the source size.
        float[] mirrorY = { 1f, 0f, 0f,
                0f, -1f, 0f,
                0f, 0f, 1f };
        float[] mirrorX = { -1f, 0f, 0f,
                0f, 1f, 0f,
                0f, 0f, 1f };
        Matrix matrix = new Matrix();
        matrix.setValues(verticalOrHorizontal ? mirrorY : mirrorX);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
