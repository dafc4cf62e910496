/*
 * Shows one video row: thumbnail, duration, title and, in multi-select mode, a pick badge. The
 * thumbnail size is set once in the constructor; onBindView fills the rest from the item and asks
 * the adapter's callback for the badge number. Taps on the thumbnail or badge pass the last bound
 * item to the adapter's toggle.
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

public class PickerVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView mThumbView;
    private TextView mSelectText;
    private TextView mDuration;
    private TextView mVideoName;
    private NewPickerInfo mNewPickerInfo;
    private NewMediaPickerAdapter.IPickerVideoCallback mCallback;

    public PickerVideoHolder(View itemView, Size thumbSize, NewMediaPickerAdapter.IPickerVideoCallback callback) {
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

        // Without asBitmap, Glide loads its default drawable type; the video placeholder shows
        // while loading and on failure.
        GlideUtils.with(itemView.getContext())
                .load(newPickerInfo.getPath())
                .centerCrop()
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(mThumbView);

        // Duration visibility is never changed here; RecyclerView reuses holders only within one
        // view type, so this holder never gets the GONE state the mixed holder sets on the same
        // layout.
        mDuration.setText(TimeFormat.formatDuration(newPickerInfo.getDuration()));
        mVideoName.setText(newPickerInfo.getTitle());

        // The badge is hidden in single-select mode; a thumbnail tap still toggles through the
        // adapter.
        if (isSingleSelect) {
            mSelectText.setVisibility(View.GONE);
        } else {
            mSelectText.setVisibility(View.VISIBLE);
            // Zero-based, so the second pick shows "2"; -1 means not picked.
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
        // mNewPickerInfo holds the item from the latest bind, so a tap refers to the row's current
        // item.
        if (v == mSelectText || v == mThumbView) {
            this.mCallback.onItemClick(mNewPickerInfo);
        }
    }
}
