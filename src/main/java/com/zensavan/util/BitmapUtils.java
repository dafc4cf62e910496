package com.zensavan.util;

import android.content.Context;
import android.graphics.Bitmap;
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

public class BitmapUtils {
    
    private static float titleBaselineY = 60f;    
    private static float smallTextSize = 14f;
    private static float titleTextSize = 12f;  
    
    /**
     * Renders at intrinsic size and overwrites the drawable's bounds; an intrinsic size of -1
     * makes createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int iconWidth = drawable.getIntrinsicWidth();    
        int iconHeight = drawable.getIntrinsicHeight();

        // Bounds can also be got through drawable.copyBounds(Rect bounds)
        drawable.setBounds(0, 0, iconWidth, iconHeight);
        // Opaque drawables use RGB_565, which has no alpha and half the memory; anything else
        // needs ARGB_8888.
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
        paint.setTextSize(DeviceInfo2.dpToPx(context, titleTextSize));
        paint.setColor(ThemeResourceManager.getInstance().getColor(R.color.durec_theme_notification_icon_title));
        
        float textWidth = paint.measureText(ttf);
        // Width is the measured text width, truncated. The height is a fixed 75 px, with the
        // baseline at 60 px, leaving 15 px below for descenders.
        Bitmap icon = Bitmap.createBitmap((int)textWidth, 75, Bitmap.Config.ARGB_8888);   
        Canvas canvas = new Canvas(icon);
        
        // With center alignment, x at half the width centers the text.
        canvas.drawText(ttf, textWidth/2, titleBaselineY, paint);
        
        return icon;
    }

    /**
     * The bitmap is screen width by 64dp and is filled with a linear gradient between the two
     * colors.
     */
    public static Bitmap createGradientBitmap(Context context, int gradientStart, int gradientEnd, int angle) {
        int width = DeviceInfo2.getScreenWidth(context);
        int height = DeviceInfo2.dpToPx(context, 64);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        RectF rectF = new RectF(0, 0, width, height);
        LinearGradient gradient = createGradientShader(width, height, gradientStart, gradientEnd, angle);
        paint.setShader(gradient);
        // Corner radii of 0 make this a plain rectangle fill.
        canvas.drawRoundRect(rectF, 0, 0, paint);
        return bitmap;
    }

    private static LinearGradient createGradientShader(float width, float height, int gradientStart, int gradientEnd, double angle) {
        LinearGradient gradient;
        if (angle > Math.toDegrees(Math.atan((double) width / height))) {
            float endX = (float) (width * Math.tan(Math.toRadians(90 - angle)));
            // The gradient starts at the bottom-left corner; MIRROR repeats it reversed past the
            // end point.
            gradient = new LinearGradient(0, height, width, endX, gradientStart, gradientEnd, Shader.TileMode.MIRROR);
        } else {
            float endY = (float) (height * Math.tan(Math.toRadians(angle)));
            gradient = new LinearGradient(0, height, 0, endY, gradientStart, gradientEnd ,Shader.TileMode.MIRROR);
        }
        return gradient;
    }
}
