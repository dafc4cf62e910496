/*
 * Shows one video in the picker grid with a sized thumbnail, its name, formatted duration and a
 * numbered selection badge. On creation it resizes the thumbnail so the column count fits across
 * the screen. Binding reads selection state and order from the adapter and loads the thumbnail
 * through the shared Glide request manager. A tap on the badge toggles selection, and row taps go
 * through the base holder.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.TimeFormat;
import com.zensavan.videoandsetting.picker.data.VideoInfo;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

/**
 * holder of video view type item
 *
 */
class VideoHolder extends MediaViewHolder {

    public TextView name;
    public TextView duration;
    public ImageView thumbnail;
    public TextView marked;

    /**
     * Selection state from the last bind; handed to the check listener as the current state on a
     * badge tap.
     */
    private boolean mIsChecked;


    public VideoHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.durec_video_name);
        duration = itemView.findViewById(R.id.durec_video_duration);
        thumbnail = itemView.findViewById(R.id.durec_video_thumb);
        marked = itemView.findViewById(R.id.durec_video_selected);
        marked.setOnClickListener(VideoHolder.this);
    }

    @Override
    public void onViewHolderCreated() {
        calculateThumbSize(itemView.getContext());
        if (mSingleSelect) {
            marked.setVisibility(View.GONE);
        }
    }

    private void calculateThumbSize(Context context) {
        int screenWidth = DeviceInfo.getScreenWidth(AppContextHolder.getContext());
        int width = context.getResources().getDimensionPixelSize(R.dimen.durec_picker_video_item_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.durec_picker_video_item_height);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);

        // Columns leave mColumnCount + 1 gaps of padding, edges included. Example: screen 1080, 3
        // columns, padding 10 gives (1080 - 40) / 3 = 346; with item dimensions 160 by 120 the
        // height is 120 * 346 / 160 = 259, multiplying before dividing so integer division
        // truncates only once. mColumnCount must be positive.
        int targetWidth = (screenWidth - (mColumnCount + 1) * padding) / mColumnCount;
        int targetHeight = height * targetWidth / width;

        // The thumbnail's parent must be a FrameLayout, otherwise this cast throws.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        lp.width = targetWidth;
        lp.height = targetHeight;
        thumbnail.setLayoutParams(lp);
    }


    @Override
    public void onBindViewHolder(MediaItem item, int pos) {
        super.onBindViewHolder(item, pos);

        mIsChecked = mAdapter.isSelected(mMediaItem);

        if (mIsChecked) {
            // The badge shows the 1-based selection order, so index 0 reads "1".
            marked.setText(String.valueOf(mAdapter.indexOfSelected(mMediaItem)+1));
        } else {
            marked.setText("");
        }

        marked.setSelected(mIsChecked);
        thumbnail.setSelected(mIsChecked);

        String mediaURI = item.getPath();
        if (!TextUtils.isEmpty(mediaURI)) {
            // Glide decodes at the fixed item dimensions, not at the computed layout size, and
            // centerCrop fills that box.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_video_item_width),
                            itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_video_item_height))
                    .placeholder(R.drawable.__picker_video_no_thumb)
                    .error(R.drawable.__picker_video_no_thumb);

            mGlideRequestManager
                    .load(mediaURI)
                    .apply(options)
                    .into(thumbnail);

            // The item must be a VideoInfo; name and duration are set only when the path is
            // non-empty.
            name.setText(((VideoInfo) item).getName());
            duration.setText(TimeFormat.formatDuration(((VideoInfo) item).getDuration()));

        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == marked) {
            // A null check listener lets the toggle through; otherwise a false return keeps the
            // item as it is. Rebinding all rows refreshes every badge number.
            if (mItemCheckListener == null || mItemCheckListener.onItemCheck(mMediaItem.getPath(), mIsChecked, mAdapter.getSelectedMedia())) {
                mAdapter.toggleSelection(mMediaItem);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
