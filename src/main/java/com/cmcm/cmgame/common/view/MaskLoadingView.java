/*
 * An overlay with a centred percentage over a tile. setProgress shows it and tracks whether
 * loading is still under way, and dismiss hides it.
 */
package com.cmcm.cmgame.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Covers a game tile while its first packet downloads, showing the percentage.
 */
public class MaskLoadingView extends FrameLayout {
    private final TextView progressView;
    private boolean loading;

    public MaskLoadingView(Context context) {
        this(context, null);
    }

    public MaskLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressView = new TextView(context);
        progressView.setGravity(Gravity.CENTER);
        progressView.setTextColor(0xFFFFFFFF);
        setBackgroundColor(0x99000000);
        addView(progressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isLoading() {
        return loading;
    }

    public void setProgress(int progress) {
        // Loading means below 100. setProgress(100) clears the flag yet keeps the mask up showing
        // 100% until dismiss runs.
        loading = progress < 100;
        setVisibility(VISIBLE);
        progressView.setText(progress + "%");
    }

    public void dismiss() {
        loading = false;
        // The flag drops at once, while hiding is posted to the view's queue so it runs on the UI
        // thread after pending work.
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }
}
