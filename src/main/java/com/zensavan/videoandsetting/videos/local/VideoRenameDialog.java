/*
 * A rename dialog that holds one text field, cleans what is typed as it changes, and passes the
 * final text to a listener when confirm is pressed. setVideoInfo fills the field with the current
 * name and selects it all, and confirm stays disabled while the field is empty.
 */
package com.zensavan.videoandsetting.videos.local;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.zensavan.R;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

public class VideoRenameDialog extends CustomDialog {

    private EditText mRenameET;

    public VideoRenameDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.video_edt_dialog, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initEditText(view);
        setView(view);

        setPanelScrollviewMarginBottom(DisplayUtils.dpToPx(20));
        setPosBtnBg(context.getDrawable(R.drawable.shape_video_del_btn));
        setNegativeButtonBg(context.getDrawable(R.drawable.bg_white_nostroke));

        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read only when confirm is pressed; if no listener was set, confirm
                // does nothing beyond what CustomDialog does.
                String newName = mRenameET.getText().toString();
                if (mRenameClickListener != null) {
                    mRenameClickListener.onRenameConfirm(newName);
                }
            }
        });
        setNegativeButton(R.string.durec_common_cancel, null);
        setCanceledOnTouchOutside(true);
    }

    private void initEditText(View view) {
        mRenameET = view.findViewById(R.id.et_name_editor);
        mRenameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When sanitizing changes the text, the user is told which characters are banned
                // and the field is overwritten with the cleaned text.
                String filterStr = VideoRecordHelper.sanitizeFileName(s.toString());
                if (!TextUtils.equals(filterStr, s.toString())) {
                    ToastUtil.showLongToast(getContext().getString(R.string.durec_rename_video_dialog_illegal_tip, "* \\ / \" : ? | < >"));
                    mRenameET.setText(filterStr);
                    // setText moves the cursor, so it is placed at the end of the cleaned text so
                    // typing can go on.
                    mRenameET.setSelection(mRenameET.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String mNewName = s.toString();
                // Disables confirm whenever the field is empty, so an empty name cannot be
                // confirmed from this field.
                mPositiveBtn.setEnabled(mNewName.length() > 0);
                // At 100 characters or more a toast warns about the length limit; the text is not
                // cut here.
                if (s.length() >= 100) {
                    ToastUtil.showToast(getContext().getResources().getString(R.string.rename_maxlength_toast));
                }
            }
        });
        mRenameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard shown while the field has focus.
                    VideoRenameDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    public void setVideoInfo(String videoInfo) {
        mRenameET.setText(videoInfo);
        mRenameET.setFocusable(true);
        mRenameET.setFocusableInTouchMode(true);
        // Focus and select-all let the first keystroke replace the whole old name.
        mRenameET.requestFocus();
        mRenameET.selectAll();
    }

    private OnRenameClickListener mRenameClickListener;

    public void setOnRenameClickListener(OnRenameClickListener listener) {
        // A null listener is ignored, so any listener set earlier stays in place.
        if (listener != null) {
            mRenameClickListener = listener;
        }
    }

    public interface OnRenameClickListener {
        void onRenameConfirm(String name);
    }
}
