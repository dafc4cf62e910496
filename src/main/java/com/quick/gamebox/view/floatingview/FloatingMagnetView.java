package com.quick.gamebox.view.floatingview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The floating button; a tap is handed to its MagnetViewListener.
 */
public class FloatingMagnetView extends FrameLayout {
    private MagnetViewListener listener;

    public FloatingMagnetView(Context context) {
        super(context);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(FloatingMagnetView.this);
                }
            }
        });
    }

    public void setMagnetViewListener(MagnetViewListener listener) {
        this.listener = listener;
    }

    /** Takes the view off screen and tells the listener. */
    public void onRemove() {
        if (listener != null) {
            listener.onRemove(this);
        }
    }
}
