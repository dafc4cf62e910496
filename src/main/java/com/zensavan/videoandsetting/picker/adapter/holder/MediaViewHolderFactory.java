/*
 * Builds the picker's media item holders. Callers set the adapter, parent, view type, column
 * count, mode flags, listeners and Glide request manager on a Builder, then build() inflates the
 * layout for the view type, creates a video or image holder, copies every setting into it and runs
 * its onViewHolderCreated hook. The parent is used only for its context, and the layout is
 * inflated with no root.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.zensavan.R;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

/**
 * factory to build a video or image view holder for the picker,
 * depending on the view type.
 */
public class MediaViewHolderFactory {

    public static class Builder {

        private MediaPickerAdapter adapter;
        private ViewGroup parent;
        /**
         * Compared with the value codes of MediaItem.MediaType VIDEO and IMAGE; any other value
         * makes build throw.
         */
        private int viewType;

        /**
         * VideoHolder divides by this when sizing its thumbnail, so it must be positive for video
         * holders.
         */
        private int columnCount;
        private boolean singleSelect;
        private boolean previewEnable;
        private RequestManager requestManager;

        private MediaPickerAdapter.OnPreviewListener previewListener;
        private MediaPickerAdapter.OnItemClickListener itemClickListener;
        private MediaPickerAdapter.OnItemCheckListener itemCheckListener;


        public Builder() { }

        public Builder setAdapter(MediaPickerAdapter adapter) {
            this.adapter = adapter;
            return Builder.this;
        }

        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return Builder.this;
        }

        public Builder setViewType(int viewType) {
            this.viewType = viewType;
            return Builder.this;
        }

        public Builder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return Builder.this;
        }

        public Builder setSingleSelect(boolean singleSelect) {
            this.singleSelect = singleSelect;
            return Builder.this;
        }

        public Builder setPreviewEnable(boolean previewEnable) {
            this.previewEnable = previewEnable;
            return Builder.this;
        }

        public Builder setPreviewListener(MediaPickerAdapter.OnPreviewListener previewListener) {
            this.previewListener = previewListener;
            return Builder.this;
        }

        public Builder setItemCheckListener(MediaPickerAdapter.OnItemCheckListener itemCheckListener) {
            this.itemCheckListener = itemCheckListener;
            return Builder.this;
        }

        public Builder setItemClickListener(MediaPickerAdapter.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            return Builder.this;
        }

        public Builder setRequestManager(RequestManager requestManager) {
            this.requestManager = requestManager;
            return Builder.this;
        }

        /**
         * setParent must have been called, since the parent's context inflates the layout.
         * Example: a viewType equal to MediaType.IMAGE.value yields an ImageHolder on the photo
         * layout.
         */
        public MediaViewHolder build() {
            MediaViewHolder viewHolder = null;
            if (this.viewType == MediaItem.MediaType.VIDEO.value) {
                viewHolder = new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_video_item, null));
            } else if (this.viewType == MediaItem.MediaType.IMAGE.value) {
                viewHolder = new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_item_photo, null));
            }

            // Unknown view types throw here instead of handing a null holder to the adapter.
            if (viewHolder == null) {
                throw new IllegalArgumentException("viewType is invalid!");
            } else {
                // The setters run first so onViewHolderCreated sees the final singleSelect and
                // columnCount; calling it earlier would read the default values false and 0.
                viewHolder.setAdapter(adapter)
                        .setGlideRequestManager(requestManager)
                        .setSingleSelect(singleSelect)
                        .setPreviewEnable(previewEnable)
                        .setColumnCount(columnCount)
                        .setPreviewListener(previewListener)
                        .setItemClickListener(itemClickListener)
                        .setItemCheckListener(itemCheckListener)
                        .onViewHolderCreated();
                return viewHolder;
            }
        }
    }
}
