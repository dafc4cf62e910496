/*
 * Shows one image row: a fixed-size thumbnail plus a badge with its pick number. The size is set
 * once when the holder is built, while onBindView loads the thumbnail and reads the badge number
 * through the adapter's callback each time a row is bound. Taps on either view send the last bound
 * item back to the adapter.
 */
package com.zensavan.videoandsetting.newpicker.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.newpicker.adapter.NewMediaPickerAdapter;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

public class PickerImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView mThumbView;
    private TextView mSelectText;
    private NewPickerInfo mNewPickerInfo;
    private NewMediaPickerAdapter.IPickerVideoCallback mCallback;

    public PickerImageHolder(View itemView, Size thumbSize, NewMediaPickerAdapter.IPickerVideoCallback callback) {
        super(itemView);
        mCallback = callback;
        mThumbView = itemView.findViewById(R.id.picker_image_thumb);
        // The size is applied here rather than in onBindView, so every item later bound to this
        // holder shares it.
        ViewGroup.LayoutParams layoutParams = mThumbView.getLayoutParams();
        layoutParams.width = thumbSize.getWidth();
        layoutParams.height = thumbSize.getHeight();
        mThumbView.setLayoutParams(layoutParams);
        mSelectText = itemView.findViewById(R.id.picker_image_select);

        mThumbView.setOnClickListener(this);
        mSelectText.setOnClickListener(this);
    }

    public void onBindView(NewPickerInfo newPickerInfo) {
        mNewPickerInfo = newPickerInfo;

        GlideUtils.with(itemView.getContext())
                .asBitmap()
                .load(newPickerInfo.getPath())
                .centerCrop()
                .placeholder(R.drawable.durec_picker_image_placeholder)
                .error(R.drawable.durec_picker_image_placeholder)
                .into(mThumbView);

        // The index is zero-based, so the first pick shows "1"; -1 means not picked and clears the
        // text.
        int selectIndex = mCallback.getSelectedIndex(newPickerInfo);
        boolean isSelected = selectIndex != -1;
        if (isSelected) {
            mSelectText.setText(String.valueOf((selectIndex + 1)));
        } else {
            mSelectText.setText("");
        }
        mSelectText.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        // Thumbnail and badge act as one toggle; the adapter's notifyDataSetChanged then rebinds
        // this row with its new number.
        if (v == mSelectText || v == mThumbView) {
            this.mCallback.onItemClick(mNewPickerInfo);
        }
    }
}
