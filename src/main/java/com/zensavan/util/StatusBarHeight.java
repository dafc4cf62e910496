/*
 * Looks up the status bar height by reflection in the framework's internal dimension resources and
 * caches it in a static field, with -1 meaning not loaded. After the lookup, the value is adjusted
 * for large screens or replaced by a 25 dp default.
 */
package com.zensavan.util;

import android.content.Context;

import java.lang.reflect.Field;

public class StatusBarHeight {
	
	private static int resultHeight = -1;

	/**
	 * get the result height of the status bar, looked up once and cached
	 */
	public static int getStatusBarHeight(Context context) {
		if (resultHeight == -1) {
			loadStatusBarHeight(context);
		}
		return resultHeight;
	}

	private static void loadStatusBarHeight(Context context) {
        Field field = null;
        Object object = null;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            object = clazz.newInstance();
            
			// On Meizu the large variant is tried first, and the regular name is used if that
			// field is missing.
			if (DeviceInfo.isMeizu()) {
				try {
					field = clazz.getField("status_bar_height_large");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

            if (field == null) {
                field = clazz.getField("status_bar_height");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (field != null && object != null) {
            try {
                int height = Integer.parseInt(field.get(object).toString());
                resultHeight = context.getResources().getDimensionPixelSize(height);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
		
		// On large screens a height above 25 dp becomes 0; otherwise a failed or zero lookup
		// becomes 25 dp (50 px at density 2.0). Either way the cached value is no longer -1, so
		// later calls reuse it.
		if (DeviceInfo.isLargeScreen(context) && resultHeight > DeviceInfo.dpToPx(context, 25f)) {
			resultHeight = 0;
		} else if (resultHeight <= 0) {
			resultHeight = DeviceInfo.dpToPx(context, 25f);
		}
	}
}
