/*
 * Loads a decoration image from a file path, scaled down to about the size it is drawn at. A path
 * that is empty or names no existing file makes the layer skipped, with a log line. Otherwise
 * decodeBitmap works out the drawn size and asks BitmapUtil for a bitmap limited by that size and
 * by the GL maximum texture size.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.util.BitmapUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;

public class FileDecorationTarget extends DecorationTarget<String> {

    @Override
    public boolean isSkipped() {
        // Checked on every frame, so a file that appears later starts drawing and one that is
        // deleted stops.
        boolean ok = config != null && !TextUtils.isEmpty(config.src) && new File(config.src).exists();
        if (!ok) {
            Logger.info("dct", "Cannot find " + (config == null ? "config" : "image from path " + config.src));
            return true;
        }
        return super.isSkipped();
    }

    @Override
    boolean drawToTexture(int tid, Size screenSize) {
        Bitmap bmp = decodeBitmap(config, screenSize);
        return GlUtils.loadTexture(tid, bmp, true);
    }

    /**
     * With ratioToScreen, width 0.25 and height 0 with aspectRatio 2 on 1920x1080, the drawn size
     * is 480x240. maxSize becomes min(480*240*4 = 460800, 1920*1080 = 2073600) = 460800, and both
     * maxWidth and maxHeight are the GL maximum texture size.
     */
    private Bitmap decodeBitmap(LayerItem<String> config, Size screenSize) {
        float width = config.ratioToScreen ? config.width * screenSize.getWidth() : config.width;
        float height = config.height > 0 ? (config.ratioToScreen ? config.height * screenSize.getHeight() : config.height) : width / config.aspectRatio;
        int max = GlUtils.getMaxTextureSize();
        int maxWidth = max;
        int maxHeight = max;
        int maxSize = (int) Math.min(width * height * 4f, screenSize.getWidth() * screenSize.getHeight());
        Bitmap bmp = BitmapUtil.loadFileBitmapScaled(config.src, maxSize, maxWidth, maxHeight);
        if (bmp != null) {
            Logger.info("dct", "config size:" + width + "x" + height + " maxSize:" + max
                    + " bmp size:" + bmp.getWidth() + "x" + bmp.getHeight());
        }
        return bmp;
    }

}
