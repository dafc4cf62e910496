/*
 * Shows a dialog for choosing a playback speed with a seek bar and a time segment with two time
 * pickers, then reports the choice through OnSpeedListener. The constructor inflates the layout
 * and wires the views, so setSpeed, setStartRange, setEndRange, setEditDialog and
 * setOnSpeedListener can be called before show. Seek bar progress 0–100 maps piecewise onto
 * 0.25x–2.0x, with 1.0x at the midpoint. Confirming checks the segment before calling onConfirm;
 * the negative button either deletes (edit mode) or cancels.
 */
package com.zensavan.videoandsetting.videos.merge.functions.speed.toolview;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.TimePickerView;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

public class SpeedDialog {
    private static final int MAX_PROGRESS = 100;
    private static final float MIN_SPEED = 0.25f;
    private static final float MAX_SPEED = 2.0f;
    /**
     * Two decimals and an "x" suffix, e.g. 1.5 becomes "1.50x".
     */
    public static final String SPEED_FORMAT = "%.2fx";
    /**
     * Smallest allowed gap between start and end picker times; a segment shorter than this is
     * rejected on confirm.
     */
    public static final int MIN_ADD_SNIPPET_TIME = 1000;
    private CustomDialog mDialog;
    private TextView mNegBtn;
    private TextView mTitleView;
    private TextView mCurSpeedView;
    private TimePickerView mStartPicker;
    private TimePickerView mEndPicker;
    private SeekBar mSpeedSeekBar;
    /**
     * Decides what the negative button does and says: delete in edit mode, cancel otherwise.
     */
    private boolean mIsEditDialog = false;
    private Context mContext;

    private static final int WHEEL_COUNT = 4;

    private OnSpeedListener mListener;

    public SpeedDialog(Context context) {
        mContext = context;
        mDialog = new CustomDialog(context);
        Context c = context.getApplicationContext();
        View root = LayoutInflater.from(c).inflate(R.layout.durec_video_edit_speed_dialog, null);
        mDialog.setView(root);
        initView(root);
        mDialog.showCloseButton(false);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        // Dialog width fits four picker wheels, the three margins between them and padding on both
        // sides.
        int width = context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_width) * WHEEL_COUNT
                + context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_margin) * (WHEEL_COUNT - 1)
                + context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2;
        mDialog.setWidth(width);
    }

    private void initView(View root) {
        mTitleView = (TextView) root.findViewById(R.id.durec_speed_dialog_title);
        mTitleView.setText(R.string.durec_edit_change_speed);
        mStartPicker = (TimePickerView) root.findViewById(R.id.start_time_picker);
        mEndPicker = (TimePickerView) root.findViewById(R.id.end_time_picker);

        mNegBtn = (TextView) root.findViewById(R.id.neg_btn);
        mNegBtn.setText(R.string.durec_common_cancel);
        mNegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegBtnClick();
            }
        });

        View posBtn = root.findViewById(R.id.pos_btn);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read the speed from the seek bar rather than the label, so it goes through the
                // same mapping as the displayed value.
                float speed = progress2Speed(mSpeedSeekBar.getProgress());
                long startTime = mStartPicker.getTime();
                long endTime = mEndPicker.getTime();
                //判断配速的时间段是否合法
                if (startTime >= endTime) {
                    ToastUtil.showLongToast(R.string.durec_subtitles_time_warn);
                    return;
                }
                // With start 2000 and end 2500 the first check passes, but 2000 + 1000 > 2500, so
                // this toast shows and the dialog stays open.
                if (startTime + MIN_ADD_SNIPPET_TIME > endTime) {
                    ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }
                // The listener gets the values before the dismiss, while the dialog is still
                // showing.
                if (mListener != null) {
                    mListener.onConfirm(speed, startTime, endTime);
                }
                mDialog.dismiss();
            }
        });

        TextView minSpeedView = root.findViewById(R.id.min_speed);
        minSpeedView.setText(String.format(SPEED_FORMAT, MIN_SPEED));

        TextView maxSpeedView = root.findViewById(R.id.max_speed);
        maxSpeedView.setText(String.format(SPEED_FORMAT, MAX_SPEED));

        mCurSpeedView = root.findViewById(R.id.cur_speed);

        mSpeedSeekBar = root.findViewById(R.id.speed_seek_bar);
        mSpeedSeekBar.setMax(MAX_PROGRESS);
        // Starts at 1.0x, which speed2Progress maps to progress 50.
        mSpeedSeekBar.setProgress(speed2Progress(1.0f));
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float speed = progress2Speed(progress);
                mCurSpeedView.setText(String.format(SPEED_FORMAT, speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // [0, MAX_PROGRESS] -> [MIN_SPEED, MAX_SPEED]
    private float progress2Speed(int progress) {
        progress = Math.max(Math.min(MAX_PROGRESS, progress), 0);
        float percent = progress / 100.0f;
        // The midpoint is checked exactly so progress 50 returns precisely 1.0 instead of a float
        // result.
        if (percent == 0.5f) {
            return 1.0f;
        } else if (percent < 0.5f) {
            return MIN_SPEED + (1.0f - MIN_SPEED) * 2 * percent;
        } else {
            return (MAX_SPEED - 1.0f) * 2 * percent;
        }

    }

    //[MIN_SPEED, MAX_SPEED] -> [0, MAX_PROGRESS]
    private int speed2Progress(float speed) {
        speed = Math.max(Math.min(MAX_SPEED, speed), MIN_SPEED);
        if (speed == 1.0f) {
            return 50;
        }
        float percent;
        if (speed < 1.0f) {
            // Solves 0.25 + 1.5 * percent = speed for percent.
            percent = speed * 2.0f / 3.0f - 1.0f / 6.0f;
        } else {
            percent = speed / MAX_SPEED;
        }
        percent *= 100;
        return (int) percent;

    }

    private void onNegBtnClick() {
        // In edit mode the segment is removed through onDelete; otherwise cancel goes the same way
        // as an outside touch, reaching onCancel through the listener set in the constructor.
        if (mIsEditDialog) {
            mDialog.dismiss();
            if (mListener != null) {
                mListener.onDelete();
            }
        } else {
            mDialog.cancel();
        }
    }

    /**
     * Rejects out-of-range values instead of clamping them as speed2Progress would.
     */
    public void setSpeed(float speed) {
        if (speed > MAX_SPEED || speed < MIN_SPEED) {
            throw new IllegalArgumentException("speed should between " + MIN_SPEED + "~" + MAX_SPEED);
        }
        mSpeedSeekBar.setProgress(speed2Progress(speed));
        // Sets the label directly so it shows the requested speed exactly, even when the progress
        // maps back to a slightly different value or does not change.
        mCurSpeedView.setText(String.format(SPEED_FORMAT, speed));
    }

    /**
     * Arguments are narrowed to int, so values beyond the int range wrap.
     */
    public void setStartRange(long startTime, long time, long endTime) {
        mStartPicker.setRange((int) startTime, (int) time, (int) endTime);
    }

    public void setEndRange(long startTime, long time, long endTime) {
        mEndPicker.setRange((int) startTime, (int) time, (int) endTime);
    }

    public void setEditDialog(boolean isEditDialog) {
        mIsEditDialog = isEditDialog;
        if (isEditDialog) {
            mNegBtn.setText(R.string.durec_common_delete);
        } else {
            mNegBtn.setText(R.string.durec_common_cancel);
        }
    }

    public void setOnSpeedListener(OnSpeedListener listener) {
        mListener = listener;
    }

    public void show() {
        mDialog.show();
    }


    /**
     * Exactly one callback fires per confirm, delete or cancel.
     */
    public interface OnSpeedListener {
        void onConfirm(float speed, long startTime, long endTime);

        void onDelete();

        void onCancel();
    }

}
