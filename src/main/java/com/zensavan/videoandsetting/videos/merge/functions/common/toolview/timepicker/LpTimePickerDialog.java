/*
 * Shows a TimePickerView inside a CustomDialog with confirm and cancel buttons. Callers set the
 * bounds with setRange and register a listener, then show the dialog. Confirm dismisses the dialog
 * and passes the picker's time to the listener; cancel only dismisses. Its width is sized from
 * dimension resources so that four wheels fit.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.zensavan.R;
import com.zensavan.view.CustomDialog;

/**
 * Dialog that lets the user pick a time with a TimePickerView.
 */
public class LpTimePickerDialog extends CustomDialog {
    private static final String TAG = "LpTimePickerDialog";
    /**
     * Number of picker wheels, used only to work out the dialog width below.
     */
    private static final int WHEEL_COUNT = 4;
    private TimePickerView mTimePickerView;
    private OnPositiveClickListener mListener;

    public LpTimePickerDialog(Context context) {
        super(context);

        View wheelView = LayoutInflater.from(context).inflate(R.layout.durec_time_picker_dialog_layout, null);
        mTimePickerView = wheelView.findViewById(R.id.time_picker_view);
        setView(wheelView);

        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing first runs the dismiss override, which releases the picker, and
                // getTime is read after that.
                dismiss();
                if (mListener != null) {
                    mListener.onClick(mTimePickerView.getTime());
                }
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);
        // The width is four wheel widths plus three gaps between them plus the dialog padding on
        // both sides.
        int width = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_width) * WHEEL_COUNT
                + context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_margin) * (WHEEL_COUNT - 1)
                + context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2;
        setWidth(width);
    }

    /**
     *
     * @param min The minimum at the time picker
     * @param max The maximum at the time picker
     * @param curTime The current time
     */
    public void setRange(int min, int max, int curTime) {
        // Guards against a layout without the time_picker_view id, where the field would be null.
        if (mTimePickerView != null) {
            mTimePickerView.setRange(min, max, curTime);
        }
    }

    @Override
    public void dismiss() {
        // The picker is released after the superclass dismiss; both buttons reach this path
        // because each calls dismiss.
        super.dismiss();
        if (mTimePickerView != null) {
            mTimePickerView.release();
        }
    }

    public void setOnPositiveClickListener(OnPositiveClickListener listener) {
        mListener = listener;
    }

    /**
     * Receives the picked time as a long, though setRange takes int bounds.
     */
    public interface OnPositiveClickListener {
        void onClick(long result);
    }
}
