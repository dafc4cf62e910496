/*
 * Vertical overlay with a spinner, a tip text and a retry button, all built in code; setState
 * chooses which of them show and sets the tip text. The view starts in the loading state.
 * STATE_DONE hides the whole view rather than its children.
 */
package com.quick.gamebox.game.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Page loading state: 0 loaded (hidden), 1 loading (spinner), 2 no data, 3 load failed (tip and a
 * retry button that calls the retry listener).
 */
public class LoadingView extends LinearLayout {
    public static final int STATE_DONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    private ProgressBar progressBar;
    private TextView tipView;
    private Button retryButton;
    /**
     * -1 only until the constructor's setState call, so getState never returns it after
     * construction.
     */
    private int state = -1;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        progressBar = new ProgressBar(context);
        tipView = new TextView(context);
        tipView.setTextColor(0xFF333333);
        tipView.setGravity(Gravity.CENTER);
        retryButton = new Button(context);
        retryButton.setText("Retry");
        addView(progressBar);
        addView(tipView);
        addView(retryButton);
        setState(STATE_LOADING);
    }

    /** Type 1 draws over the page (transparent background); type 0 covers it in white. */
    public void setLoadingType(int type) {
        // Any type other than 1 gives the white background.
        setBackgroundColor(type == 1 ? Color.TRANSPARENT : Color.WHITE);
    }

    public int getState() {
        return state;
    }

    /**
     * A value other than 0, 1 or 2 takes the last branch: the tip shows the network-error text,
     * while the retry button shows only for exactly 3.
     */
    public void setState(int state) {
        this.state = state;
        if (state == STATE_DONE) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(state == STATE_ERROR ? View.VISIBLE : View.GONE);
        if (state == STATE_LOADING) {
            tipView.setText("Loading...");
        } else if (state == STATE_EMPTY) {
            tipView.setText("Nothing here yet");
        } else {
            tipView.setText("Network error, please retry");
        }
    }

    /**
     * The listener goes on the button, which is visible only in the error state; it does not
     * change the state, so switching back to loading is left to the caller.
     */
    public void setRetryClickListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }
}
