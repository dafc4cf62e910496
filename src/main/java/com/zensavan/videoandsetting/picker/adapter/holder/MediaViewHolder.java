/*
 * Base holder for media grid items: the factory injects the adapter, Glide request manager, mode
 * flags and listeners through chained setters, then each bind records the item and its position. A
 * tap on the whole row is routed by mode, with preview taking precedence over the single-select
 * click, which takes precedence over multi-select checking. Subclasses extend onClick to handle
 * their own selection badge.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zensavan.videoandsetting.picker.adapter.IMediaViewHolder;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, IMediaViewHolder {

    protected boolean mSingleSelect;
    protected boolean mPreviewEnable;

    protected int mPos;
    protected int mColumnCount;
    protected MediaItem mMediaItem;
    /**
     * Subclass binds use the adapter and request manager without null checks, so both must be set
     * before the first bind.
     */
    protected MediaPickerAdapter mAdapter;
    protected RequestManager mGlideRequestManager;


    protected MediaPickerAdapter.OnPreviewListener mPreviewListener;
    protected MediaPickerAdapter.OnItemClickListener mItemClickListener;
    protected MediaPickerAdapter.OnItemCheckListener mItemCheckListener;

    /**
     * Each setter returns this so the factory can chain them.
     */
    public MediaViewHolder setPos(int pos) {
        this.mPos = pos;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setMediaItem(MediaItem mediaItem) {
        this.mMediaItem = mediaItem;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setAdapter(MediaPickerAdapter mAdapter) {
        this.mAdapter = mAdapter;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setSingleSelect(boolean singleSelect) {
        this.mSingleSelect = singleSelect;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setPreviewEnable(boolean previewEnable) {
        this.mPreviewEnable = previewEnable;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setColumnCount(int mColumnCount) {
        this.mColumnCount = mColumnCount;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setPreviewListener(MediaPickerAdapter.OnPreviewListener mPreviewListener) {
        this.mPreviewListener = mPreviewListener;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setItemClickListener(MediaPickerAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setItemCheckListener(MediaPickerAdapter.OnItemCheckListener mItemCheckListener) {
        this.mItemCheckListener = mItemCheckListener;
        return MediaViewHolder.this;
    }

    public MediaViewHolder setGlideRequestManager(RequestManager mGlideRequestManager) {
        this.mGlideRequestManager = mGlideRequestManager;
        return MediaViewHolder.this;
    }

    public MediaViewHolder(View itemView) {
        super(itemView);
        // The holder listens to the whole row; subclasses also register it on their badge, so
        // onClick tells the two apart by the view passed in.
        itemView.setOnClickListener(MediaViewHolder.this);
    }

    @Override
    public void onBindViewHolder(MediaItem item, int pos) {
        this.mMediaItem = item;
        this.mPos = pos;
    }

    /**
     * Hook the factory runs once after all setters; subclasses use it for layout that depends on
     * the mode flags or column count.
     */
    public void onViewHolderCreated() {

    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            // Preview mode reports only the view and position, not the item.
            if (mPreviewEnable) {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreview(v, mPos);
                }
            } else {
                if (mSingleSelect) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(mPos, mMediaItem);
                    }
                } else {
                    if (mItemCheckListener != null) {
                        // The selection state is read fresh from the adapter; the listener sees it
                        // with the selected list and may return false to leave the item unchanged.
                        // Without a check listener, row taps in multi-select mode do nothing.
                        boolean checkState = mAdapter.isSelected(mMediaItem);

                        if (mItemCheckListener.onItemCheck(mMediaItem.getPath(), checkState, mAdapter.getSelectedMedia())) {
                            mAdapter.toggleSelection(mMediaItem);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
