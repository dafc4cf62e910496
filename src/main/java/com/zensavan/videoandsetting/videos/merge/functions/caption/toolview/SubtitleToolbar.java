/*
 * Caption editor panel with three tabs (keyboard, color/typeface, duration) plus close and confirm
 * buttons. It inflates its layout into itself and routes every button click through one handler
 * that compares view identity. Tab switches update the icons, show or hide the two containers, and
 * ask the host, through ISubtitleToolboxCallback, to show or hide the keyboard. The two time
 * pickers report changes to the host and refresh the duration label, which turns red when the end
 * is not after the start. The host must call setCallback before the buttons are used, because the
 * click paths call the callback without a null check.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.toolview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.SubtitleReporter;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.Piece;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.TimePickerView;

public class SubtitleToolbar extends ConstraintLayout implements View.OnClickListener {

    private Context mContext;

    private View mEditorToolBarCloseBtn;
    private ImageView mEditorToolBarKeyBoardBtn;
    private ImageView mEditorToolBarColorTypefaceBtn;
    private ImageView mEditorToolBarDurationBtn;
    private View mEditorToolBarConfirmBtn;

    private FrameLayout mColorTypefaceContainer;
    private ViewGroup mDurationContainer;
    private TimePickerView mStartTimePicker; //选择字幕起始时间
    private TimePickerView mEndTimePicker;
    private TextView mEditorDurationTv; //字幕的时长
    private ConstraintLayout mEditToolBar;
    private ConstraintLayout mEditorContainer;
    private EditText mSubtitleEditText;

    private ISubtitleToolboxCallback mCallback;

    public SubtitleToolbar(Context context) {
        this(context, null);
    }

    public SubtitleToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitleToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflates with this view as parent, so all later findViewById calls find children of the
        // inflated layout.
        inflate(mContext, R.layout.durec_video_edit_caption_editor_view, this);

        mEditorToolBarCloseBtn = findViewById(R.id.durec_caption_editor_tool_bar_close_icon);
        mEditorToolBarKeyBoardBtn = findViewById(R.id.durec_caption_editor_tool_bar_keyboard_icon);
        mEditorToolBarColorTypefaceBtn = findViewById(R.id.durec_caption_editor_tool_bar_color_typeface_icon);
        mEditorToolBarDurationBtn = findViewById(R.id.durec_caption_editor_tool_bar_color_duration_icon);
        mEditorToolBarConfirmBtn = findViewById(R.id.durec_caption_editor_tool_bar_color_confirm_icon);

        mColorTypefaceContainer = findViewById(R.id.durec_caption_editor_color_typeface);
        mDurationContainer = findViewById(R.id.durec_caption_editor_duration);

        mStartTimePicker = findViewById(R.id.caption_editor_start_time_picker);
        mEndTimePicker = findViewById(R.id.caption_editor_end_time_picker);
        mEditorDurationTv = findViewById(R.id.caption_editor_duration);
        mEditToolBar = findViewById(R.id.durec_caption_editor_tool_bar);
        mEditorContainer = findViewById(R.id.durec_caption_editor_container);
        mSubtitleEditText = findViewById(R.id.durec_caption_editor_et);

        mEditorToolBarCloseBtn.setOnClickListener(this);
        mEditorToolBarKeyBoardBtn.setOnClickListener(this);
        mEditorToolBarColorTypefaceBtn.setOnClickListener(this);
        mEditorToolBarDurationBtn.setOnClickListener(this);
        mEditorToolBarConfirmBtn.setOnClickListener(this);

        // Only the time listeners check for a missing callback, so the duration label still
        // updates without one.
        mStartTimePicker.setOnTimeChangedListener(() -> {
            if (mCallback != null) {
                mCallback.onStartTimeChanged(mStartTimePicker.getTime());
            }
            changeDurationWhenTimePickerChange();
        });

        mEndTimePicker.setOnTimeChangedListener(() -> {
            if (mCallback != null) {
                mCallback.onEndTimeChanged(mEndTimePicker.getTime());
            }
            changeDurationWhenTimePickerChange();
        });

    }

    public EditText getSubtitleEditText() {
        return mSubtitleEditText;
    }


    /**
     * 字幕时长变化
     */
    private void changeDurationWhenTimePickerChange() {
        long spacingTime = getEditorDurationMs();
        // Integer division to hundreds of ms, then division by 10, gives seconds truncated to one
        // decimal. For example, 2345 ms becomes 23, then 2.3, shown as "2.3s". A span of -150 ms
        // shows "-0.1s".
        float durationTime = (spacingTime / 100 * 1.0f) / 10;
        mEditorDurationTv.setText(durationTime + "s");
        // Zero and negative spans are both shown in red.
        if (spacingTime <= 0) {
            mEditorDurationTv.setTextColor(Color.RED);
        } else {
            mEditorDurationTv.setTextColor(Color.BLACK);
        }
    }

    private long getEditorDurationMs() {
        return mEndTimePicker.getTime() - mStartTimePicker.getTime();
    }

    @Override
    public void onClick(View v) {
        if (v == mEditorToolBarCloseBtn) {
            onEditorCloseBtnClicked();
        } else if (v == mEditorToolBarConfirmBtn) {
            onEditorConfirmBtnClicked();
        } else if (v == mEditorToolBarKeyBoardBtn) {
            onKeyboardTabSelected();
        } else if (v == mEditorToolBarColorTypefaceBtn) {
            showColorTypeface();
        } else if (v == mEditorToolBarDurationBtn) {
            showDuration();
        }
    }

    private void onKeyboardTabSelected() {
        changeUIWhenKeyboardTabSelected();
        //显示键盘
        mCallback.showKeyboard();
    }

    /**
     * 选择键盘Tab时做的UI事情
     */
    private void changeUIWhenKeyboardTabSelected() {
        // The keyboard tab hides both containers with GONE, so they take no space, unlike the
        // other tabs, which use INVISIBLE.
        changeIconUiBy(true, false, false);
        mColorTypefaceContainer.setVisibility(View.GONE);
        mDurationContainer.setVisibility(View.GONE);
    }

    /**
     * 点击关闭按钮事件
     */
    private void onEditorCloseBtnClicked() {
        mCallback.onClose();
    }

    /**
     * 点击确认按钮事件
     */
    private void onEditorConfirmBtnClicked() {
        mCallback.onConfirm();
    }

    public FrameLayout getColorTypefaceContainer() {
        return mColorTypefaceContainer;
    }

    public long getStartTime() {
        return mStartTimePicker.getTime();
    }

    public long getEndTime() {
        return mEndTimePicker.getTime();
    }

    private void showColorTypeface() {
        changeIconUiBy(false, true, false);
        // Drops the bottom padding that was reserved for the keyboard, because this tab hides the
        // keyboard.
        setEditToolPaddingBottom(0);
        mCallback.hideKeyboard();
        mCallback.showColorTypeface();
        mColorTypefaceContainer.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the duration panel's space, so switching between the two panels does not
        // change the layout height.
        mDurationContainer.setVisibility(View.INVISIBLE);

        SubtitleReporter.reportSubtitleEditorShow("color");
    }

    private void showDuration() {
        changeIconUiBy(false, false, true);
        setEditToolPaddingBottom(0);
        mCallback.hideKeyboard();
        mColorTypefaceContainer.setVisibility(View.INVISIBLE);
        mDurationContainer.setVisibility(View.VISIBLE);
        SubtitleReporter.reportSubtitleEditorShow("timeadjust");
    }

    /**
     * Pads the toolbar's bottom by the keyboard height so the toolbar sits above the keyboard.
     * Left, top and right paddings are copied from the editor container, not from the toolbar. A
     * positive height also switches the UI to the keyboard tab.
     */
    public void setEditToolPaddingBottom(int keyboardHeight) {
        if (mEditToolBar != null) {
            mEditToolBar.setPadding(mEditorContainer.getPaddingLeft(),
                    mEditorContainer.getPaddingTop(),
                    mEditorContainer.getPaddingRight(),
                    keyboardHeight);
        }
        if (keyboardHeight > 0) {
            changeUIWhenKeyboardTabSelected();
        }
    }

    public void clearInputEditTextFocus() {
        if (mSubtitleEditText != null) {
            mSubtitleEditText.clearFocus();
        }
    }

    public void requestInputEditTextFocus() {
        if (mSubtitleEditText != null) {
            mSubtitleEditText.requestFocus();
        }
    }

    /**
     * Exactly one flag is true in every call here, so one icon shows as selected and the other two
     * as unselected.
     */
    private void changeIconUiBy(boolean isKeyBoard, boolean isColorTypeface, boolean isDuration) {
        mEditorToolBarKeyBoardBtn.setImageResource(isKeyBoard ? R.drawable.durec_caption_editor_key_board_selected : R.drawable.durec_caption_editor_key_board_unselected);
        mEditorToolBarColorTypefaceBtn.setImageResource(isColorTypeface ? R.drawable.durec_caption_editor_color_tab_selected : R.drawable.durec_caption_editor_color_tab_unselected);
        mEditorToolBarDurationBtn.setImageResource(isDuration ? R.drawable.durec_caption_editor_duration_selected : R.drawable.durec_caption_editor_duration_unselected);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each time the view is attached, it opens on the keyboard tab.
        changeUIWhenKeyboardTabSelected();
    }

    public void setCallback(ISubtitleToolboxCallback callback) {
        mCallback = callback;
    }

    public void prepareTimePicker(Piece piece, Pair<Long, Long> editRange) {
        // Start and end are truncated down to multiples of 100 ms, matching the label's precision.
        // For example, 1234 becomes 1200. Both pickers get the same edit range as their bounds.
        long startTime = (piece.getStartTime() / 100) * 100;
        long duration = (piece.getEndTime() / 100) * 100;
        mStartTimePicker.setRange(editRange.first, editRange.second, startTime);
        mEndTimePicker.setRange(editRange.first, editRange.second, duration);
        // Refreshes the label directly, since setting the range here is not relied on to fire the
        // time listeners.
        changeDurationWhenTimePickerChange();
    }

    public interface ISubtitleToolboxCallback {

        void showColorTypeface();

        void hideKeyboard();

        void onClose();

        void onConfirm();

        void showKeyboard();

        void onStartTimeChanged(long time);

        void onEndTimeChanged(long time);

    }
}
