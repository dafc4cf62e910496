/*
 * Lays a RangeSeekBar child out with three labels: the left and right labels show the start and
 * end cursor times, and the center one shows the selected length. Once inflation finishes, it
 * finds the bar and the labels, throws if any is missing, and listens for cursor changes, so each
 * move reformats the labels from the stored start and end times. Tapping an underlined side label
 * selects that cursor and opens a time picker whose bounds keep the cursors at least one second
 * apart. Confirming the picker moves the cursor and reports the value to the listener set with
 * setRangeSeekBarContainerListener.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.LpTimePickerDialog;
import com.zensavan.videoandsetting.videos.merge.functions.trim.toolview.TimeTranslator;

/**
 * Wraps a RangeSeekBar and shows the start, end and length of the selected range.
 *
 */
public class RangeSeekBarContainer extends RelativeLayout {
    private static final char COLON = ':';
    private static final char DOT = '.';
    private RangeSeekBar mRangeSeekBar;
    private TextView mTextLeft;
    private TextView mTextCenter;
    private TextView mTextRight;

    /**
     * Holds the latest cursor values from the bar's callbacks; the center label uses both, so
     * until both callbacks have fired one of them is still 0.
     */
    private long mStartTime;
    private long mEndTime;
    private IRangeSeekBarContainerListener mListener;

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are attached by the time onFinishInflate runs, so the child search works here;
        // a missing bar or label throws now instead of failing later on a null field.
        findRangeSeekBar();
        if (mRangeSeekBar == null) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }
        findTextViews();
        if (mTextLeft == null || mTextCenter == null || mTextRight == null) {
            throw new IllegalStateException("You should container textview to display infos");
        }
        mRangeSeekBar.addOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    /**
     * Takes the first direct child that is a RangeSeekBar, so a bar nested inside another layout
     * is not found.
     */
    private void findRangeSeekBar() {
        for (int i = 0, len = getChildCount(); i < len; ++i) {
            View subView = getChildAt(i);
            if (subView instanceof RangeSeekBar) {
                mRangeSeekBar = (RangeSeekBar) subView;
                break;
            }
        }
    }

    private void findTextViews() {
        mTextLeft = findViewById(R.id.rangebar_container_lefttext);
        // setFlags replaces every paint flag with the underline flag alone, which is why
        // anti-aliasing is switched back on right after.
        mTextLeft.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTextLeft.getPaint().setAntiAlias(true);
        mTextLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the cursor first makes setSelectedCursorValue in the dialog callback
                // move this cursor and not the other one.
                mRangeSeekBar.setCursorStatus(RangeSeekBar.Select.LEFT);
                final int leftValue = mRangeSeekBar.getLeftCursorValue();
                final int rightValue = mRangeSeekBar.getRightCursorValue();
                // The left picker spans 0 to one second before the right cursor; for example,
                // right at 5000 gives 0..4000, so the start stays before the end.
                showTimePickerDialog(true, 0, rightValue - 1000, leftValue);
                if (mListener != null) {
                    mListener.onPreciseAdjustmentStart(true);
                }
            }
        });

        mTextCenter = findViewById(R.id.rangebar_container_centertext);

        mTextRight = findViewById(R.id.rangebar_container_righttext);
        mTextRight.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTextRight.getPaint().setAntiAlias(true);
        mTextRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRangeSeekBar.setCursorStatus(RangeSeekBar.Select.RIGHT);
                final int leftValue = mRangeSeekBar.getLeftCursorValue();
                final int rightValue = mRangeSeekBar.getRightCursorValue();
                // The right picker spans one second past the left cursor up to the bar maximum;
                // for example, left 2000 and max 10000 give 3000..10000.
                showTimePickerDialog(false, leftValue + 1000, mRangeSeekBar.getMax(), rightValue);
                if (mListener != null) {
                    mListener.onPreciseAdjustmentStart(false);
                }
            }
        });
    }

    private RangeSeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener =
            new RangeSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onLeftCursorChanged(RangeSeekBar rangeSeekBar, long progress, boolean fromUser) {
                    mStartTime = progress;
                    // Falls back to the progress value itself as the maximum when no bar has been
                    // found.
                    long max = mRangeSeekBar != null ? mRangeSeekBar.getMax() : progress;

                    // Truncates to tenths of a second to match the labels' one-digit fraction, so
                    // 65432 becomes 65400; max is truncated the same way before it decides the
                    // hour field.
                    long start = mStartTime / 100L * 100L;
                    long total = max / 100L * 100L;
                    mTextLeft.setText(longValueToTime(start, total));
                    // Each end is truncated before subtracting, so the length matches the shown
                    // labels: start 1290 and end 4310 give 4300 - 1200 = 3100, "3.1s", while the
                    // raw difference 3020 would give "3.0s".
                    long cur = (mEndTime / 100L - mStartTime / 100L) * 100L;
                    mTextCenter.setText(centerValueToTime(cur));
                }

                @Override
                public void onRightCursorChanged(RangeSeekBar rangeSeekBar, long progress, boolean fromUser) {
                    mEndTime = progress;
                    long max = mRangeSeekBar != null ? mRangeSeekBar.getMax() : progress;

                    long end = mEndTime / 100L * 100L;
                    long total = max / 100L * 100L;
                    mTextRight.setText(longValueToTime(end, total));
                    long cur = (mEndTime / 100L - mStartTime / 100L) * 100L;
                    mTextCenter.setText(centerValueToTime(cur));
                }
            };

    private void showTimePickerDialog(final boolean isLeft, int min, int end, int current) {
        final LpTimePickerDialog dialog = new LpTimePickerDialog(getContext());
        dialog.setRange(min, end, current);
        dialog.setOnPositiveClickListener(new LpTimePickerDialog.OnPositiveClickListener() {
            @Override
            public void onClick(long result) {
                long value = result;
                if (!isLeft) {
                    // Only the end time goes through TimeTranslator.adjustEndTime, with the
                    // picker's upper bound; a start time is used as picked.
                    value = TimeTranslator.adjustEndTime(result, end);
                }
                // The long result is narrowed to int because the bar's cursor values are ints.
                mRangeSeekBar.setSelectedCursorValue((int) value, true);
                if (mListener != null) {
                    mListener.onPreciseAdjustmentComplete(isLeft, (int) value);
                }
            }
        });
        dialog.show();
    }

    /**
     * Times are in milliseconds. The hour field appears only when max is at least one hour, so both
     * labels share a format. For example, 65400 gives "1:05.4", and 3723400 with a longer max
     * gives "1:02:03.4".
     */
    public static String longValueToTime(long timelong, long max) {
        boolean hasHour = max >= 60 * 60 * 1000L;
        int hour = (int) (timelong / (60 * 60 * 1000));
        int minute = (int) (timelong / (60 * 1000)) % 60;
        int second = (int) (timelong / 1000) % 60;
        // Holds tenths of a second, not milliseconds: 65400 / 100 = 654, and 654 % 10 = 4.
        int milliSeconds = (int) (timelong / 100) % 10;
        StringBuilder builder = new StringBuilder();
        if (hasHour) {
            builder.append(hour);
            builder.append(COLON);
            if (minute < 10) {
                builder.append(0);
            }
        }
        builder.append(minute);
        builder.append(COLON);
        if (second < 10) {
            builder.append(0);
        }
        builder.append(second);
        builder.append(DOT);
        builder.append(milliSeconds);

        return builder.toString();
    }

    /**
     * Shows the hour and minute parts only when needed, and never pads seconds: 3100 gives "3.1s",
     * 65400 gives "1m5.4s" and 3723400 gives "1h2m3.4s"; once hours appear, minutes print even at
     * zero, so 3600000 gives "1h0m0.0s".
     */
    public static String centerValueToTime(long timelong) {
        int hour = (int) (timelong / (60 * 60 * 1000));
        int minute = (int) (timelong / (60 * 1000)) % 60;
        int second = (int) (timelong / 1000) % 60;
        int milliSeconds = (int) (timelong / 100 % 10);

        StringBuilder builder = new StringBuilder();
        if (hour > 0) {
            builder.append(hour);
            builder.append('h');
        }
        if (hour > 0 || minute > 0) {
            builder.append(minute);
            builder.append('m');
        }
        builder.append(second);
        builder.append(DOT);
        builder.append(milliSeconds);
        builder.append('s');

        return builder.toString();
    }

    public void setRangeSeekBarContainerListener(IRangeSeekBarContainerListener listener) {
        mListener = listener;
    }

    /**
     * Start fires when a side label is tapped and its picker opens, with true for the left label;
     * Complete fires only on confirm, with the value just set, so cancelling the picker sends no
     * completion.
     */
    public interface IRangeSeekBarContainerListener {
        public void onPreciseAdjustmentStart(boolean isLeft);
        public void onPreciseAdjustmentComplete(boolean isLeft, int adjustTimeVal);
    }
}
