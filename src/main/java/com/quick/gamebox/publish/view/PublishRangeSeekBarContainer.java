/*
 * Wraps a PublishRangeSeekBar and three text views so that a selected time span can be read and
 * typed in. onFinishInflate must run first: it finds the seek bar among the direct children, binds
 * the texts by id and registers the cursor listener. From then on, each cursor move stores the raw
 * left or right time in a field and rewrites the matching label and the span label. Tapping the
 * left or right label opens a time picker limited by the other cursor. The chosen time is pushed
 * back into the seek bar and reported to the optional ContainerListener.
 */
package com.quick.gamebox.publish.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.LpTimePickerDialog;
import com.zensavan.videoandsetting.videos.merge.functions.trim.toolview.TimeTranslator;

public class PublishRangeSeekBarContainer extends RelativeLayout {
    private PublishRangeSeekBar seekBar;
    private TextView leftText;
    private TextView centerText;
    private TextView rightText;
    /**
     * Raw cursor times in milliseconds, kept from the last callbacks. Both stay 0 until the
     * matching cursor first reports, so the span label uses 0 for a side that has not moved yet.
     */
    private long leftTime;
    private long rightTime;
    /**
     * May be null; every call site checks it first.
     */
    private ContainerListener listener;

    public interface ContainerListener {
        void onTimeSet(boolean isLeftTime, int timeMs);

        void onTextClicked(boolean isLeftTime);
    }

    public PublishRangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public PublishRangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishRangeSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findSeekBar();
        if (seekBar == null) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }

        initTextViews();
        if (leftText == null || centerText == null || rightText == null) {
            throw new IllegalStateException("You should container textview to display infos");
        }
        seekBar.addCursorListener(cursorListener);
    }

    /**
     * Scans only direct children and keeps the first PublishRangeSeekBar found. A seek bar nested
     * deeper is not found, and onFinishInflate then throws.
     */
    private void findSeekBar() {
        int count = getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = getChildAt(i);
            if (v instanceof PublishRangeSeekBar) {
                seekBar = (PublishRangeSeekBar) v;
                break;
            }
        }
    }

    private void initTextViews() {
        leftText = (TextView) findViewById(R.id.rangebar_container_lefttext);
        leftText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        leftText.getPaint().setAntiAlias(true);
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setCursorStatus(PublishRangeSeekBar.CursorSide.LEFT);
                int leftMax = seekBar.getLeftCursorValue();
                int rightMin = seekBar.getRightCursorValue();
                // The left pick may go up to one second before the right cursor, so the span stays
                // at least 1000 ms. For example, with the right cursor at 10000 the picker allows
                // 0 to 9000 and opens at the current left value.
                showTimePicker(true, 0, rightMin - 1000, leftMax);
                if (listener != null) {
                    listener.onTextClicked(true);
                }
            }
        });

        centerText = (TextView) findViewById(R.id.rangebar_container_centertext);

        rightText = (TextView) findViewById(R.id.rangebar_container_righttext);
        rightText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rightText.getPaint().setAntiAlias(true);
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setCursorStatus(PublishRangeSeekBar.CursorSide.RIGHT);
                int leftMax = seekBar.getLeftCursorValue();
                int rightMin = seekBar.getRightCursorValue();
                // Mirrors the left case: the right pick starts one second after the left cursor
                // and may reach the seek bar maximum.
                showTimePicker(false, leftMax + 1000, seekBar.getMax(), rightMin);
                if (listener != null) {
                    listener.onTextClicked(false);
                }
            }
        });
    }

    private void showTimePicker(final boolean isLeftTime, int min, int max, int defaultTime) {
        LpTimePickerDialog dialog = new LpTimePickerDialog(getContext());
        dialog.setRange(min, max, defaultTime);
        dialog.setOnPositiveClickListener(new LpTimePickerDialog.OnPositiveClickListener() {
            @Override
            public void onClick(long time) {
                // Only end times go through TimeTranslator.adjustEndTime, with the same upper
                // bound the picker was given.
                if (!isLeftTime) {
                    time = TimeTranslator.adjustEndTime(time, max);
                }

                // Applies the time to the cursor selected by setCursorStatus in the click handler.
                // That is why the click sets the status before the dialog opens.
                seekBar.setSelectedCursorValue((int) time, true);
                if (listener != null) {
                    listener.onTimeSet(isLeftTime, (int) time);
                }
            }
        });
        dialog.show();
    }

    private PublishRangeSeekBar.CursorChangeListener cursorListener = new PublishRangeSeekBar.CursorChangeListener() {
        @Override
        public void onLeftCursorChanged(PublishRangeSeekBar seekbar, long leftTime, boolean isFromUser) {
            PublishRangeSeekBarContainer.this.leftTime = leftTime;
            long maxTime = seekBar != null ? seekBar.getMax() : leftTime;
            // The stored field keeps full precision; only the displayed value is cut down to whole
            // 100 ms steps.
            leftTime = PublishRangeSeekBarContainer.this.leftTime / 100 * 100;
            maxTime = maxTime / 100 * 100;
            leftText.setText(formatTime(leftTime, maxTime));
            // Each side is cut to 100 ms before subtracting. For example, right 12345 and left
            // 2399 give 123 − 23 = 100, so the span is 10000 ms and reads "10.0s".
            long centerTime = ((PublishRangeSeekBarContainer.this.rightTime / 100 - PublishRangeSeekBarContainer.this.leftTime / 100) * 100);
            centerText.setText(formatDuration(centerTime));
        }

        @Override
        public void onRightCursorChanged(PublishRangeSeekBar seekbar, long rightTime, boolean isFromUser) {
            PublishRangeSeekBarContainer.this.rightTime = rightTime;

            long maxTime = seekBar != null ? seekBar.getMax() : rightTime;
            rightTime = PublishRangeSeekBarContainer.this.rightTime / 100 * 100;
            maxTime = maxTime / 100 * 100;
            rightText.setText(formatTime(rightTime, maxTime));
            long centerTime = ((PublishRangeSeekBarContainer.this.rightTime / 100 - PublishRangeSeekBarContainer.this.leftTime / 100) * 100);
            centerText.setText(formatDuration(centerTime));
        }
    };

    public static String formatTime(long time, long maxTime) {
        // Hours appear only when the max is at least one hour.
        boolean include_h = maxTime >= 60 * 60 * 1000;
        int hours = (int) (time / (60 * 60 * 1000));
        int minutes = (int) (time / (60 * 1000)) % 60;
        int seconds = (int) (time / 1000) % 60;
        // Despite its name, this holds the tenths-of-a-second digit. For example, 65432 ms with a
        // max under one hour gives "1:05.4", and 3725400 ms with a max of at least one hour gives
        // "1:02:05.4".
        int milliseconds = (int) (time / 100) % 10;
        StringBuilder sb = new StringBuilder();
        if (include_h) {
            sb.append(hours);
            sb.append(':');
            if (minutes < 10) {
                sb.append(0);
            }
        }
        // Minutes are zero-padded only after an hours part. Seconds are always padded to two
        // digits.
        sb.append(minutes);
        sb.append(':');
        if (seconds < 10)
            sb.append(0);
        sb.append(seconds);
        sb.append('.');
        sb.append(milliseconds);
        return sb.toString();
    }

    /**
     * Drops leading zero units and pads nothing. For example, 3725400 ms gives "1h2m5.4s", 62000
     * ms gives "1m2.0s", and 0 gives "0.0s".
     */
    public static String formatDuration(long time) {
        int hours = (int) (time / (60 * 60 * 1000));
        int minutes = (int) (time / (60 * 1000)) % 60;
        int seconds = (int) (time / 1000) % 60;
        int milliseconds = (int) (time / 100 % 10);
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours);
            sb.append('h');
        }
        // Minutes are written whenever hours are, so 3605000 ms reads "1h0m5.0s".
        if (hours > 0 || minutes > 0) {
            sb.append(minutes);
            sb.append('m');
        }
        sb.append(seconds);
        sb.append('.');
        sb.append(milliseconds);
        sb.append('s');
        return sb.toString();
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setRangeSeekBarContainerListener(ContainerListener listener) {
        this.listener = listener;
    }
}
