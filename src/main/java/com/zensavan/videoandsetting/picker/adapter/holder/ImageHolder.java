/*
 * Shows one image in the picker grid with a numbered selection badge. Binding asks the adapter
 * whether the item is selected and at what place, then loads the path through the shared Glide
 * request manager. A tap on the badge toggles selection in the adapter, while taps elsewhere on
 * the row go to the base holder's preview, click or check handling.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.zensavan.R;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

/**
 * holder of image view type item
 *
 */
class ImageHolder extends MediaViewHolder {

    protected ImageView imageView;
    protected TextView selectedView;

    /**
     * Selection state captured at bind time; onClick hands it to the check listener as the current
     * state.
     */
    private boolean mIsChecked;

    public ImageHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.iv_photo);
        selectedView = itemView.findViewById(R.id.v_selected);
        selectedView.setOnClickListener(ImageHolder.this);
    }

    @Override
    public void onViewHolderCreated() {
        // In single-select mode the badge is never shown, so only whole-row taps, handled in the
        // base class, apply.
        if (mSingleSelect) {
            selectedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(MediaItem item, int pos) {
        super.onBindViewHolder(item, pos);

        mIsChecked = mAdapter.isSelected(mMediaItem);

        if (mIsChecked) {
            // The badge shows the 1-based order of selection, so the item at index 0 of the
            // selected list reads "1".
            selectedView.setText(String.valueOf(mAdapter.indexOfSelected(mMediaItem)+1));
        } else {
            selectedView.setText("");
        }

        selectedView.setSelected(mIsChecked);
        imageView.setSelected(mIsChecked);

        String mediaURI = item.getPath();
        if (!TextUtils.isEmpty(mediaURI)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_video_item_width),
                            itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_video_item_width))
                    .placeholder(R.drawable.durec_picker_image_placeholder)
                    .error(R.drawable.durec_picker_image_placeholder);

            mGlideRequestManager
                    .load(mediaURI)
                    .apply(options)
                    .into(imageView);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == selectedView) {
            // With no check listener the toggle always happens; otherwise the listener can refuse
            // it by returning false. notifyDataSetChanged rebinds every row so each badge is
            // recomputed from indexOfSelected.
            if (mItemCheckListener == null || mItemCheckListener.onItemCheck(mMediaItem.getPath(), mIsChecked, mAdapter.getSelectedMedia())) {
                mAdapter.toggleSelection(mMediaItem);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
