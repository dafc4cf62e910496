package com.zensavan.floatingwindow;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zensavan.R;

/**
 * Second button of the floating menu: the local videos icon while idle, the stop icon while
 * recording.
 */
public class VideosOrStopView extends FrameLayout {
    private final ImageView iconView;
    private boolean showingStop;

    public VideosOrStopView(Context context) {
        super(context);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        showVideos();
    }

    public void showVideos() {
        showingStop = false;
        iconView.setImageResource(R.drawable.durec_local_video_icon_selector);
    }

    public void showStop() {
        showingStop = true;
        iconView.setImageResource(R.drawable.durec_float_stop_selector);
    }

    public boolean isShowingStop() {
        return showingStop;
    }

    /** The icon is only shown while the menu is open. */
    public void onMenuOpened() {
        iconView.setAlpha(1f);
    }

    public void onMenuClosed() {
        iconView.setAlpha(0f);
    }
}
