/*
 * Shows one row of a mixed list where the item may be a video or an image, using the video row
 * layout. It sizes the thumbnail once, then on each bind loads a bitmap thumbnail, shows the
 * duration only for videos, sets the title and, in multi-select mode, the pick number from the
 * adapter's callback. Taps on the thumbnail or badge go back to the adapter with the last bound
 * item.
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
import com.zensavan.util.TimeFormat;
import com.zensavan.videoandsetting.newpicker.adapter.NewMediaPickerAdapter;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

public class PickerVideoAndImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView mThumbView;
    private TextView mSelectText;
    private TextView mDuration;
    private TextView mVideoName;
    private NewPickerInfo mNewPickerInfo;
    private NewMediaPickerAdapter.IPickerVideoCallback mCallback;

    public PickerVideoAndImageHolder(View itemView, Size thumbSize, NewMediaPickerAdapter.IPickerVideoCallback callback) {
        super(itemView);
        mCallback = callback;
        mThumbView = itemView.findViewById(R.id.picker_video_thumb);
        ViewGroup.LayoutParams layoutParams = mThumbView.getLayoutParams();
        layoutParams.width = thumbSize.getWidth();
        layoutParams.height = thumbSize.getHeight();
        mThumbView.setLayoutParams(layoutParams);
        mSelectText = itemView.findViewById(R.id.picker_video_select);
        mDuration = itemView.findViewById(R.id.picker_video_duration);
        mVideoName = itemView.findViewById(R.id.picker_video_name);

        mThumbView.setOnClickListener(this);
        mSelectText.setOnClickListener(this);
    }

    public void onBindView(NewPickerInfo newPickerInfo, boolean isSingleSelect) {
        mNewPickerInfo = newPickerInfo;

        // asBitmap asks Glide for a still bitmap, so the same call serves both media kinds.
        GlideUtils.with(itemView.getContext())
                .asBitmap()
                .load(newPickerInfo.getPath())
                .centerCrop()
                .placeholder(R.drawable.durec_picker_image_placeholder)
                .error(R.drawable.durec_picker_image_placeholder)
                .into(mThumbView);

        // Visibility is set in both branches because a holder that last showed a video can be
        // reused for an image, and the reverse.
        if (newPickerInfo.isVideo()) {
            // 是视频，则显示时长
            mDuration.setText(TimeFormat.formatDuration(newPickerInfo.getDuration()));
            mDuration.setVisibility(View.VISIBLE);
        } else {
            mDuration.setVisibility(View.GONE);
        }
        mVideoName.setText(newPickerInfo.getTitle());

        // In single-select mode the badge is hidden, but taps on the thumbnail still reach the
        // adapter's toggle.
        if (isSingleSelect) {
            mSelectText.setVisibility(View.GONE);
        } else {
            mSelectText.setVisibility(View.VISIBLE);
            // A position of 0 shows "1"; -1 leaves the badge blank and not selected.
            int selectIndex = mCallback.getSelectedIndex(newPickerInfo);
            boolean isSelected = selectIndex != -1;
            if (isSelected) {
                mSelectText.setText(String.valueOf((selectIndex + 1)));
            } else {
                mSelectText.setText("");
            }
            mSelectText.setSelected(isSelected);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSelectText || v == mThumbView) {
            this.mCallback.onItemClick(mNewPickerInfo);
        }
    }
}
