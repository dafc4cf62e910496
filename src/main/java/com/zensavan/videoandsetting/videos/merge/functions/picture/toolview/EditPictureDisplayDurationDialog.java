/*
 * Lets the user pick a start and an end time for one picture's display span in a dialog with two
 * time pickers, and reports the choice through a listener. The constructor builds the dialog,
 * sizes it and hooks its dismissal. Callers then set both picker ranges and the listener before
 * calling show(). The confirm button checks the times, calls onSuccess and closes the dialog. Any
 * other way of closing it calls onFailed instead.
 */
package com.zensavan.videoandsetting.videos.merge.functions.picture.toolview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.TimePickerView;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

public class EditPictureDisplayDurationDialog {
    private OnDurationEditListener mListener;
    private static final int WHEEL_COUNT = 4;

    private CustomDialog mDialog;
    private TimePickerView mStartPicker;
    private TimePickerView mEndPicker;

    /**
     * Becomes true only when the confirm button accepts the times. The dismiss hook reads it to
     * tell a confirmed close from a cancel.
     */
    private boolean mIsConfirm;

    public EditPictureDisplayDurationDialog(Context context) {
        mDialog = new CustomDialog(context);
        View view = LayoutInflater.from(context.getApplicationContext())
                .inflate(R.layout.durec_picture_display_duration_edit_dialog, null);
        mDialog.setView(view);

        initView(view);

        mDialog.showCloseButton(false);
        mDialog.setCanceledOnTouchOutside(true);

        // This runs on every dismissal: the cancel button, a touch outside and the dismiss() after
        // a confirm. onFailed is reported only when no confirm came before it.
        mDialog.setOnDismissListener(dialog -> {
            if (!mIsConfirm && mListener != null) {
                mListener.onFailed();
            }
        });

        mDialog.setTitle(R.string.durec_picture_display_duration_dialog_title);
        // The width fits four picker wheels, the three gaps between them and padding on both
        // sides. With 80 px wheels, 10 px gaps and 16 px padding that gives 320 + 30 + 32 = 382
        // px.
        mDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_width) * WHEEL_COUNT
                + context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_margin) * (WHEEL_COUNT - 1)
                + context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2);
    }

    private void initView(View v) {
        mStartPicker = v.findViewById(R.id.start_time_picker);
        mEndPicker = v.findViewById(R.id.end_time_picker);

        v.findViewById(R.id.neg_btn).setOnClickListener((view) -> mDialog.dismiss());

        v.findViewById(R.id.pos_btn).setOnClickListener((view) -> {
            long start = mStartPicker.getTime();
            long end = mEndPicker.getTime();

            // An empty or reversed span is refused first, with its own warning. For example, start
            // 3000 and end 3500 passes this check but fails the next one.
            if (start >= end) {
                ToastUtil.showLongToast(R.string.durec_subtitles_time_warn);
                return;
            }

            // The picture must be shown for at least one second
            if (start + 1000L > end) {
                ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
                return;
            }

            // This must be set before dismiss() below, so the dismiss hook does not also report
            // onFailed.
            mIsConfirm = true;

            if (mListener != null) {
                mListener.onSuccess(start, end);
            }

            mDialog.dismiss();

        });
    }

    public void setStartRange(long min, long max, long current) {
        // The long arguments are narrowed to int, so they must fit in int range.
        mStartPicker.setRange((int) min, (int) max, (int) current);
    }

    public void setEndRange(long min, long max, long current) {
        mEndPicker.setRange((int) min, (int) max, (int) current);
    }

    public void setOnDurationEditListener(OnDurationEditListener listener) {
        mListener = listener;
    }

    public void show() {
        mDialog.show();
    }


    /**
     * Receives the final times on confirm, or onFailed on any other close.
     */
    public interface OnDurationEditListener {
        /**
         *
         * @param startTime 起始时刻
         * @param endTime 结束时刻
         */
        void onSuccess(long startTime, long endTime);

        void onFailed();
    }

}
