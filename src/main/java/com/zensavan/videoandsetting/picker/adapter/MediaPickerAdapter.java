/*
 * Drives the picker grid for one directory at a time: the one at currentDirectoryIndex inherited
 * from SelectableAdapter. When the camera cell is shown, it takes position 0 and every media item
 * moves down one slot, so getItemCount, getItemViewType and onBindViewHolder all allow for that
 * slot before indexing the directory. Each media cell's view type is its item's type value. Media
 * holders come from MediaViewHolderFactory, fed with this adapter's flags and listeners. Selection
 * lives in the inherited list, which the second constructor replaces with the caller's own list.
 */
package com.zensavan.videoandsetting.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zensavan.R;
import com.zensavan.videoandsetting.picker.adapter.holder.CameraViewHolder;
import com.zensavan.videoandsetting.picker.adapter.holder.MediaViewHolder;
import com.zensavan.videoandsetting.picker.adapter.holder.MediaViewHolderFactory;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

import java.util.List;

public class MediaPickerAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * View type of the camera cell at position 0; media cells use their item's type value instead.
     */
    public static final int TYPE_CAMERA = -1;

    private RequestManager mRequestManager;

    private boolean mShowCamera;
    private boolean mPreviewEnable;
    private boolean mSingleSelect;
    private int mColumnCount;

    private OnItemClickListener mItemClickListener;
    private OnItemCheckListener mItemCheckListener;
    private OnCameraClickListener mCameraClickListener;
    private OnPreviewListener mPreviewListener;

    public MediaPickerAdapter(Context context,List<MediaDirectory> mediaDirectories,
                              RequestManager requestManager) {
        // The directory list is kept by reference, so later changes the caller makes to it show up
        // in counts and binding.
        this.mMediaDirectories = mediaDirectories;
        this.mRequestManager = requestManager;
    }

    public MediaPickerAdapter(Context context,List<MediaDirectory> mediaDirectories,
                              List<MediaItem> selectedMedia , RequestManager requestManager) {
        this(context, mediaDirectories, requestManager);
        // The caller's list is shared, so selections made through this adapter appear in it
        // directly.
        mSelectedMedia = selectedMedia;
    }

    public void setShowCamera(boolean showCamera) {
        // Read on every count, type lookup and bind, so changing it shifts all media positions by
        // one; the adapter does not notify the RecyclerView itself.
        this.mShowCamera = showCamera;
    }

    public void setPreviewEnable(boolean previewEnable) {
        this.mPreviewEnable = previewEnable;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.mSingleSelect = singleSelect;
    }

    public void setColumnCount(int columnCount) {
        this.mColumnCount = columnCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_CAMERA) {
            holder = new CameraViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_item_photo, null),
                    mCameraClickListener);

        } else {
            // Flags and listeners are read when each holder is created and passed to the factory
            // along with this adapter and the view type.
            holder = new MediaViewHolderFactory.Builder()
                    .setAdapter(this)
                    .setRequestManager(mRequestManager)
                    .setParent(parent)
                    .setViewType(viewType)
                    .setColumnCount(mColumnCount)
                    .setSingleSelect(mSingleSelect)
                    .setPreviewEnable(mPreviewEnable)
                    .setPreviewListener(mPreviewListener)
                    .setItemCheckListener(mItemCheckListener)
                    .setItemClickListener(mItemClickListener)
                    .build();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Camera cells are not bound here. For media cells with the camera shown, adapter position
        // 3 maps to item 2 of the current directory, and the holder receives that shifted index.
        if (getItemViewType(position) != TYPE_CAMERA) {
            if (mShowCamera) {
                position=position-1;
            }
            MediaItem media = (MediaItem) mMediaDirectories.get(currentDirectoryIndex).
                    getMediaItems().get(position);
            ((MediaViewHolder) holder).onBindViewHolder(media , position );
        }
    }

    @Override
    public int getItemCount() {
        // An empty directory list gives 0 media items, so the count is 1 with the camera shown and
        // 0 without.
        int size = 0;
        if (mMediaDirectories != null && mMediaDirectories.size() > 0) {
            size = mMediaDirectories.get(currentDirectoryIndex).getMediaItems().size();
        }
        return mShowCamera ? size + 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // if use camera
        if (mShowCamera && position == 0) {
            return TYPE_CAMERA;
        }

        // Uses the same one-slot shift as binding. The item's type value serves as the view type
        // that onCreateViewHolder hands to the factory.
        int pos = mShowCamera ? position - 1 : position;
        return ((MediaItem) mMediaDirectories.get(currentDirectoryIndex).getMediaItems().get(pos)).getType().value;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    public void setOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.mItemCheckListener = onItemCheckListener;
    }

    public void setOnCameraClickListener(OnCameraClickListener onCameraClickListener) {
        this.mCameraClickListener = onCameraClickListener;
    }

    public void setOnPreviewListener(OnPreviewListener onPreviewListener) {
        mPreviewListener = onPreviewListener;
    }

    public interface OnItemClickListener {
        boolean onItemClick(int pos , MediaItem item);
    }

    public interface OnItemCheckListener {
        // when the media select be checked or unchecked
        boolean onItemCheck(String path, boolean isChecked, @NonNull List<MediaItem> selectedMedia);
    }

    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnPreviewListener {
        void onPreview(View itemView, int position);
    }
}
