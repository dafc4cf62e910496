/*
 * An abstract playback-control bar that turns a position, a length and a buffer percent into seek
 * bar values and time text. Subclasses supply the pause button, the two time labels and the seek
 * bar through the abstract getters. Each public setter looks its view up again through those
 * getters and skips the update when it is null, so a subclass may leave any of them out. All time
 * text comes from stringForTime, which reuses one builder and formatter.
 */
package com.zensavan.videoandsetting.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public abstract class BaseMediaController extends FrameLayout {

    /**
     * Backing buffer for mFormatter: Formatter appends to it, so stringForTime empties it before
     * every call or each result would contain all earlier ones.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    public Context mContext;

    public BaseMediaController(Context context) {
        this(context, null);
    }

    public BaseMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        setFitsSystemWindows(true);
    }

    /**
     * Nothing is updated when max is zero or negative, neither the bar nor the labels. The same
     * progress and max also go to setPlayTime, which formats them as milliseconds, so the bar is
     * expected to run in milliseconds too.
     */
    public void setProgress(int progress, int max, int bufferPercent) {
        if (max > 0) {
            // A buffer percent of 45 becomes 45% of max, so it lines up with the bar whatever its
            // max is.
            setProgressValue(progress, (int) ((long) max * bufferPercent / 100));
            setPlayTime(progress, max);
        }
    }

    public void setPlayTime(int current, int total) {
        TextView totalTime = getTotalTimeTextView();
        if (totalTime != null) {
            totalTime.setText(stringForTime(total));
        }
        TextView curTime = getPlayTimeTextView();
        if (curTime != null) {
            curTime.setText(stringForTime(current));
        }
    }

    public void setProgressValue(int progress, int secondaryProgress) {
        SeekBar progressSeekBar = getProgressSeekBar();
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(progress);
            progressSeekBar.setSecondaryProgress(secondaryProgress);
        }
    }

    /**
     * For 3723456 ms: tenth = 37234 % 10 = 4, totalSeconds = 3723, seconds = 3, minutes = 62 % 60
     * = 2, hours = 1. That gives "1:02:03.4" with tenths and "1:02:03" without. For 65432 ms, with
     * no hours, it gives "01:05.4" or "01:05".
     */
    public String stringForTime(int timeMs) {
        int tenth = timeMs / 100 % 10;
        int totalSeconds =  timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;
        mFormatBuilder.setLength(0);
        if (isNeed100Ms()) {
            return hours > 0 ? mFormatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, tenth).toString()
                    : mFormatter.format("%02d:%02d.%1d", minutes, seconds, tenth).toString();
        } else {
            return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                    : mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void setMax(int max) {
        SeekBar mProgress = getProgressSeekBar();
        if (mProgress != null) {
            mProgress.setMax(max);
        }
    }

    /**
     * Returns -1 when the subclass has no seek bar, which callers can tell apart from a real max.
     */
    public int getMax() {
        SeekBar mProgress = getProgressSeekBar();
        if (mProgress != null) {
            return mProgress.getMax();
        }
        return -1;
    }

    public void setOnPauseClickListener(View.OnClickListener l) {
        ImageView pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(l);
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        SeekBar progressSeekBar = getProgressSeekBar();
        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(l);
        }
    }

    /**
     * Chooses whether stringForTime adds the tenth-of-a-second digit after the seconds.
     */
    protected abstract boolean isNeed100Ms();

    /**
     * These getters may return null, and every base method that uses one checks for that first.
     */
    protected abstract ImageView getPauseButton();

    protected abstract TextView getPlayTimeTextView();

    protected abstract TextView getTotalTimeTextView();

    protected abstract SeekBar getProgressSeekBar();

}
