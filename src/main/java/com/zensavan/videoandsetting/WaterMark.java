/*
 * Builds a watermark layer whose size and centre are fractions of the output picture rather than
 * pixels. The shorter constructors fill in the default drawable, bottom-right gravity, margin 24
 * and width 500, and all of them chain to the five-argument one. That constructor decodes the
 * drawable, sizes it from the picture's width-to-height ratio and places its centre by gravity.
 */
package com.zensavan.videoandsetting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WaterMark extends LayerItem<Bitmap> {

    private static final float MARK_WIDTH_IN_DEF_SCREEN_DEFAULT = 500F;
    /**
     * Public width and margin presets for the five-argument constructor. Width 200 gives 0.4 of
     * the default size, and margin 18 gives 0.75 of the default margin.
     */
    public static final float MARK_WIDTH_IN_DEF_SCREEN_SHORT = 200F;

    public static final float MARGIN_IN_DEF_SCREEN_LOW = 18F;
    private static final float MARGIN_IN_DEF_SCREEN_DEFAULT = 24F;
    public static final int GRAVITY_LEFT_TOP = 1;
    public static final int GRAVITY_RIGHT_TOP = 2;
    public static final int GRAVITY_LEFT_BOTTOM = 3;
    public static final int GRAVITY_RIGHT_BOTTOM = 4;
    public static final int GRAVITY_CENTER = 5;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Gravity {
    }

    public WaterMark(float pictureWidthToHeightRatio) {
        this(pictureWidthToHeightRatio, R.drawable.watermark);
    }

    public WaterMark(int gravity, float pictureWidthToHeightRatio) {
        this(gravity, pictureWidthToHeightRatio, R.drawable.watermark);
    }

    public WaterMark(float pictureWidthToHeightRatio, int watermark) {
        this(GRAVITY_RIGHT_BOTTOM, pictureWidthToHeightRatio, watermark);
    }

    public WaterMark(int gravity, float pictureWidthToHeightRatio, int watermark) {
        this(gravity, pictureWidthToHeightRatio, watermark, MARGIN_IN_DEF_SCREEN_DEFAULT, MARK_WIDTH_IN_DEF_SCREEN_DEFAULT);
    }

    public WaterMark(int gravity, float pictureWidthToHeightRatio, int watermark, float marginInDefScreen, float markWidthInDefScreen) {
        if (pictureWidthToHeightRatio <= 0) throw new IllegalArgumentException("sWToHRatio <= 0");
        src = BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), watermark);
        // A failed decode leaves the constructor before width, height or centre are set, and
        // gravity is then not checked.
        if(src == null){
            return;
        }
        float markAspectRatio = src.getWidth() /((float)src.getHeight());

        float width = calculateOccupyRatio(pictureWidthToHeightRatio) * markWidthInDefScreen / MARK_WIDTH_IN_DEF_SCREEN_DEFAULT;
        // Converts the width fraction to a height fraction. With picture ratio 16/9, width 0.2946
        // and a 2:1 bitmap, height is 0.2946 / 2 × 1.778 ≈ 0.262.
        float height = width / markAspectRatio * pictureWidthToHeightRatio;
        // The margin is one twentieth of the occupy ratio, scaled against the default margin,
        // and is applied as a fraction of each axis.
        float centerXY = calculateOccupyRatio(pictureWidthToHeightRatio) / 20 * marginInDefScreen / MARGIN_IN_DEF_SCREEN_DEFAULT;
        ratioToScreen = true;
        this.width = width;
        this.height = height;
        // Each edge placement keeps half the size plus the margin from that edge. In that example
        // at bottom-right, the margin is 0.0147, so centerX = 1 − (0.147 + 0.015) ≈ 0.838 and
        // centerY ≈ 0.854.
        switch (gravity){
            case GRAVITY_LEFT_TOP:
                centerX = width / 2 + centerXY;
                centerY =  height / 2 + centerXY;
                break;
            case GRAVITY_RIGHT_TOP:
                centerX = 1 - (width / 2 + centerXY);
                centerY =  height / 2 + centerXY;
                break;
            case GRAVITY_LEFT_BOTTOM:
                centerX = width / 2 + centerXY;
                centerY = 1 - (height / 2 + centerXY);
                break;
            case GRAVITY_RIGHT_BOTTOM:
                centerX = 1 - (width / 2 + centerXY);
                centerY = 1 - (height / 2 + centerXY);
                break;
            case GRAVITY_CENTER:
                centerX = 0.5f;
                centerY = 0.5f;
                break;
            default:
                throw new IllegalArgumentException("invalid watermark gravity!!!!");
        }
    }

    /**
     * Clamps 1/ratio/7 + 0.21428572 into 0.25..0.5. Ratio 16/9 gives 0.0804 + 0.2143 ≈ 0.2946,
     * very wide pictures hit the 0.25 floor, and ratio 0.25 hits the 0.5 cap.
     */
    private float calculateOccupyRatio(float pictureWidthToHeightRatio) {
        return Math.min(Math.max(1F / pictureWidthToHeightRatio * 1F / 7F + 0.21428572F, 0.25F), 0.5F);
    }
}
