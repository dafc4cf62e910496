package com.zensavan.theme.notification;

import com.zensavan.R;

/**
 * Resources of the recording notification's styles: [0] the container layout, [1] and [2]
 * unused, [3]..[9] the home, settings, start, stop, pause, resume and quit icons.
 */
public class NotificationLayouts {
    private static final int[] DEFAULT_STYLE = {
            R.layout.durec_record_noti_container,
            0,
            0,
            R.drawable.durec_rec_noti_home_selector,
            R.drawable.durec_rec_noti_setting_selector,
            R.drawable.durec_rec_noti_start_selector,
            R.drawable.durec_rec_noti_stop_selector,
            R.drawable.durec_rec_noti_pause_selector,
            R.drawable.durec_rec_noti_resume_selector,
            R.drawable.durec_rec_noti_exit_selector
    };

    public static int[] getLatestResourceIds() {
        return DEFAULT_STYLE.clone();
    }

    /** The app ships one style, so every old style id maps to it. */
    public static int[] getResourceIds(int styleId) {
        return DEFAULT_STYLE.clone();
    }
}
