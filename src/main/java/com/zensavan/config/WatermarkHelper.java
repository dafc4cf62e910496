/*
 * Reports the watermark as on only when the DurecConfig switch and the WatermarkConfig switch both
 * read true.
 */
package com.zensavan.config;

import com.zensavan.util.AppContextHolder;

public class WatermarkHelper {

    public static boolean isWatermarkEnabled() {
        if (DurecConfig.getInstance(AppContextHolder.getAppContext()).isWmEnabled() == false) {
            return false;
        }
        return WatermarkConfig.getInstance(AppContextHolder.getAppContext()).isWatermarkEnabled();
    }
}
