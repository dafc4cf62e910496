package com.cmcm.cmgame.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The game's loading picture shown while the page loads. */
public class GameLoadingView extends AppCompatImageView {
    public GameLoadingView(Context context) {
        super(context);
    }

    public GameLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
