package com.zensavan.videoandsetting.videos.merge.functions.common.saving;

import android.content.Context;

import com.zensavan.view.CustomDialog;

/**
 * The dialog shown while an edited video is being saved.
 */
public class VideoEditProgressDialog extends CustomDialog {

    public VideoEditProgressDialog(Context context) {
        super(context);
    }
}
