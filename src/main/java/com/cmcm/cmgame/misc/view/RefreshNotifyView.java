/*
 * Vertical, centered layout with an image above a text. Taps anywhere on the view reach the
 * registered listener only while refresh is enabled, and refresh starts as false.
 */
package com.cmcm.cmgame.misc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An error picture and text over the game page; tapping it refreshes when enabled.
 */
public class RefreshNotifyView extends LinearLayout {
    private final ImageView imageView;
    private final TextView textView;
    private boolean refreshEnabled;
    private OnRefreshClickListener listener;

    public interface OnRefreshClickListener {
        void onRefreshClick();
    }

    public RefreshNotifyView(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor also ends up here. Both children are built and added before any
     * setter can run, so the final fields are always set when setters use them.
     */
    public RefreshNotifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(imageView);
        addView(textView);
        // The flag and the listener are both read at click time, so they can be set in either
        // order after construction.
        setOnClickListener(v -> {
            if (refreshEnabled && listener != null) {
                listener.onRefreshClick();
            }
        });
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setRefreshText(int resId) { textView.setText(resId); }
    public CharSequence getRefreshText() { return textView.getText(); }
    public void setRefreshImage(int resId) { imageView.setImageResource(resId); }
    public void setRefreshEnabled(boolean enabled) { refreshEnabled = enabled; }
    public void setOnRefreshClick(OnRefreshClickListener listener) { this.listener = listener; }
}
