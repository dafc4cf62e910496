/*
 * A RecyclerView adapter for the strip of merge items, backed by the caller's list with an
 * optional trailing add tile. As the OnItemMoveCallback for the drag helper, it swaps entries in
 * that list in place and notifies the moves. The add tile and intro or outro items are locked
 * against dragging. Media rows load a thumbnail frame with Glide and highlight the item whose
 * unique id equals mCurMergeItemId. They send thumbnail taps, confirmed deletes and drag ends to
 * IAdapterCallback. checkSizeExceed estimates the bytes a merge would need and blocks it with a
 * toast when it passes the size cap or the free storage.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zensavan.R;
import com.zensavan.util.MediaCacheKey;
import com.zensavan.util.TimeFormat;
import com.zensavan.util.RecorderLog;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeDataAdapter extends RecyclerView.Adapter implements OnItemMoveCallback {

    public static final int ITEM_ADD = 1;

    public static final int ITEM_NORMAL = 2;

    /**
     * The caller's list is kept by reference, so the swaps made while dragging change the caller's
     * list as well.
     */
    private List<MergeItem> mMergeItems;

    private Context mContext;

    /**
     * Unique id of the highlighted item; it stays 0 until setCurItemId is called.
     */
    private long mCurMergeItemId;

    private IAdapterCallback mCallback;

    /**
     * When true, one extra position after the last item shows the add tile.
     */
    private boolean isHasAddIcon = true;

    private final static String TAG = "MergeVideoAndImageAdapter";

    public MergeDataAdapter(Context context, List<MergeItem> mergeItems) {
        mContext = context;
        mMergeItems = mergeItems;
    }

    public void setPlusIconEnable(boolean hasPlusIcon) {
        isHasAddIcon = hasPlusIcon;
    }

    /**
     * A full rebind is needed because both the old and the new highlighted rows must redraw.
     */
    public void setCurItemId(long itemId) {
        mCurMergeItemId = itemId;
        notifyDataSetChanged();
    }

    public void setAdapterCallback(IAdapterCallback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_ADD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_mege_video_and_image_add_item_layout, parent, false);
            return new AddHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_mege_video_and_image_item_layout, parent, false);
            return new MediaHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add tile has nothing to bind, and normal positions always fall inside mMergeItems
        // because the tile only takes index size.
        if (getItemViewType(position) == ITEM_NORMAL) {
            ((MediaHolder) holder).onBindView(mMergeItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 items with the add icon give 4 positions, and index 3 is the add tile.
        return mMergeItems.size() + (isHasAddIcon ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHasAddIcon && position == mMergeItems.size()) {
            return ITEM_ADD;
        } else {
            return ITEM_NORMAL;
        }
    }

    /**
     * 添加按钮以及片头片尾不能拖动
     */
    @Override
    public boolean enabledMove(int position) {
        // The range check comes first because the drag helper may pass NO_POSITION (-1), and the
        // add tile's index equals the list size; with 3 items, position 3 returns false.
        return position >= 0 && position < mMergeItems.size()
                && getItemViewType(position) != ITEM_ADD && !mMergeItems.get(position).isIntroOrOutro();
    }

    @Override
    public void onStartMove(int sourceId) {
        if (sourceId == RecyclerView.NO_POSITION) {
            return;
        }
        if (mCallback != null) {
            mCallback.onPausePlayer();
        }
    }

    @Override
    public boolean onItemMove(int sid, int tid) {
        if (sid == RecyclerView.NO_POSITION || tid == RecyclerView.NO_POSITION) {
            return false;
        }
        // The source must be a real item and the target must not be an intro or outro, so an intro
        // at index 0 keeps other items from being swapped into the first slot.
        if (sid < 0 || sid >= mMergeItems.size() || tid < 0 || tid >= mMergeItems.size() || getItemViewType(sid) == ITEM_ADD
                || mMergeItems.get(tid).isIntroOrOutro()) {
            return false;
        }
        // The drag helper calls this once per hop, so repeated swaps of neighbours walk the item
        // to where the finger is while the list and the views stay in step.
        Collections.swap(mMergeItems, sid, tid);
        notifyItemMoved(sid, tid);
        return true;
    }

    @Override
    public void onEndMove(int targetId) {
        if (targetId == RecyclerView.NO_POSITION) {
            return;
        }
        // The target is the last hop the drag callback recorded, so the item now at that index is
        // the one that was dragged.
        if (targetId >= 0 && targetId < mMergeItems.size()) {
            if (mCallback != null) {
                mCallback.onMoveItem(mMergeItems.get(targetId));
            }
        }
    }

    class AddHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View addBtn;

        AddHolder(@NonNull View itemView) {
            super(itemView);
            addBtn = itemView.findViewById(R.id.merge_media_add_icon);
            addBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                mCallback.onPausePlayer();
            }
        }

        /**
         * 视频合成中能够选择的最小个数：已有片头片尾以外的素材时为1，否则为2
         */
        private int canPickerMinCount() {
            int minCount = 0;

            for (MergeItem mergeItem : mMergeItems) {
                if (!mergeItem.isIntroOrOutro()) {
                    minCount++;
                }
            }

            return minCount > 0 ? 1 : 2;
        }
    }

    public class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnViewHolderCallback {

        private ImageView mediaThumb;

        private View mediaThumbSelectedView;

        private View thumbDraggableBg;

        private ImageView mediaIcon;

        private TextView mediaDuration;

        private ImageView mediaDelete;

        private MergeItem info;

        private MediaHolder(View itemView) {
            super(itemView);
            mediaThumb = itemView.findViewById(R.id.merge_media_thumb);
            mediaThumb.setOnClickListener(this);
            mediaThumbSelectedView = itemView.findViewById(R.id.merge_media_thumb_selected_view);
            thumbDraggableBg = itemView.findViewById(R.id.merge_media_thumb_draggable_bg);
            mediaIcon = itemView.findViewById(R.id.merge_media_icon);
            mediaDelete = itemView.findViewById(R.id.merge_media_delete);
            mediaDelete.setOnClickListener(this);
            mediaDuration = itemView.findViewById(R.id.merge_media_duration);
        }

        /**
         * Template intros and outros use the vertical or horizontal template path by orientation;
         * the others use the user-selected bitmap path; a null info gives a null path.
         */
        private String getIntroOutroThumbPath(IntroOutroInfo introOutroInfo) {
            if (introOutroInfo == null) {
                return null;
            }
            if (introOutroInfo.pictureType == IntroOutroInfo.PICTURE_TYPE_TEMPLATE) {
                return introOutroInfo.isVertical ? introOutroInfo.vTemplatePath : introOutroInfo.hTemplatePath;
            }
            return introOutroInfo.localSelectedBitmapPath;
        }

        @Override
        public void onItemSelected() {
            thumbDraggableBg.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClear() {
            thumbDraggableBg.setVisibility(View.GONE);
        }

        private void onBindView(MergeItem info) {
            this.info = info;
            String thumbPath = info.getPath();
            if (info.isIntroOrOutro()) {
                thumbPath = getIntroOutroThumbPath(info.introOutroInfo);
            }

            long startTimeMs = 0L;
            if (info.trimInfo != null) {
                // The trim start is scaled by 1000 for Glide's frameOf, which takes a frame time
                // in microseconds; for example, a startTime of 1500 becomes 1500000.
                startTimeMs = info.trimInfo.startTime * 1000L;
            }

            // The signature joins the path and the frame time, so two trims of the same file with
            // different starts are cached as separate thumbnails.
            RequestOptions options = RequestOptions.frameOf(startTimeMs).centerCrop().signature(new MediaCacheKey(thumbPath + startTimeMs)); //并且将缓存的key和操作放到了一起

            Glide.with(mContext)
                    .load(thumbPath)
                    .apply(options)
                    .into(mediaThumb);
            if (mCurMergeItemId == info.getUniqueId()) {
                mediaThumbSelectedView.setVisibility(View.VISIBLE);
            } else {
                mediaThumbSelectedView.setVisibility(View.GONE);
            }
            long duration = 0L;
            if (info.isVideo()) {
                mediaIcon.setImageResource(R.drawable.durec_video_white_icon);
                //此处要去除掉剪辑中不要的部分
                duration = MergeTimeTranslation.translateDurationToMaxProgress(0, info);
            } else if (info.isImage()) {
                mediaIcon.setImageResource(R.drawable.durec_image_white_icon);
                duration = info.getDuration();
            } else if (info.isIntroOrOutro()) {
                mediaIcon.setImageResource(R.drawable.durec_merge_icon_intro_and_outro);
                duration = info.getDuration();
            }
            // An item that is none of video, image or intro/outro shows a duration of 0.
            mediaDuration.setText(TimeFormat.formatDuration(duration));
        }

        @Override
        public void onClick(View v) {
            if (v == mediaThumb) {
                //氛围黄色光感的变换
                setCurItemId(info.getUniqueId());
                if (mCallback != null) {
                    mCallback.onItemClick(info);
                }
            } else if (v == mediaDelete) {
                onDeleteItemClick();
            }
        }

        private void onDeleteItemClick() {
            //删除前先暂停播放
            if (mCallback != null) {
                mCallback.onPausePlayer();
            }
            // The dialog body is inflated without a parent because CustomDialog hosts it.
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
            ImageView iconImageView = contentView.findViewById(R.id.emoji_icon);
            iconImageView.setImageResource(R.drawable.durec_delete_dialog_icon);
            TextView messageTextView = contentView.findViewById(R.id.emoji_message);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            messageTextView.setText(R.string.durec_dialog_delete_title);
            new CustomDialog.Builder(mContext)
                    .setTitle(null)
                    .setView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_common_delete, (dialog, which) -> {
                        dialog.dismiss();
                        if (mCallback != null) {
                            // The first argument tells the callback whether the deleted item is
                            // the currently highlighted one.
                            mCallback.onDeleteItem(info != null && info.uniqueId == mCurMergeItemId, info);
                        }
                    })
                    .setNegativeButton(R.string.durec_common_cancel, null)
                    .createAndShow();
        }
    }

    /**
     * Returns true when the merge must be blocked; with checkMaxSize false or a null actualItem it
     * returns false before reading any file.
     */
    public boolean checkSizeExceed(List<NewPickerInfo> actualItem, NewPickerInfo previewItem, boolean checkMaxSize) {
        if (!checkMaxSize) {
            return false;
        }
        if (actualItem == null) {
            return false;
        }
        // The estimate adds the preview file, every current merge item and every picked item;
        // File.length gives 0 for a file that does not exist.
        long totalSize = new File(previewItem.getPath()).length();
        for (MergeItem info : mMergeItems) {
            if (!TextUtils.isEmpty(info.getPath())) {
                totalSize += new File(info.getPath()).length();
            }
        }
        for (NewPickerInfo info : actualItem) {
            if (!TextUtils.isEmpty(info.getPath())) {
                totalSize += new File(info.getPath()).length();
            }
        }

        // 20 * 1024 * 1024 adds 20971520 bytes of headroom on top of the summed file sizes.
        totalSize = totalSize + 20 * 1024 * 1024;//这个是视频的buffer,暂定20M
        RecorderLog.logInfo(TAG, "select merge video and size (KB):" + totalSize / (1024));
        // For example, files totalling 4290000000 bytes plus the 20971520 headroom exceed the
        // 4294967295-byte cap and show the size toast.
        if (totalSize > MAX_FILE_SIZE_LIMIT_BYTES) {
            ToastUtil.showLongToast(R.string.durec_cut_video_max_file_size_tip);
            return true;
        }

        long storageSpace = RecordSpace.getTotalSpace();
        long  chromeEquivalenceChromeSpace = RecordSpace.getUsableSpace();
        // A total space of 0 is treated as no usable storage; otherwise the usable space must
        // cover the whole estimate.
        if (storageSpace == 0L || chromeEquivalenceChromeSpace < totalSize) {
            ToastUtil.showLongToast(R.string.durec_cut_video_no_space);
            return true;
        }

        return false;
    }

    public interface IAdapterCallback {

        void onPausePlayer();

        void onAddItems(ArrayList<NewPickerInfo> newItems);

        void onItemClick(MergeItem data);

        void onDeleteItem(boolean isIdentical, MergeItem data);

        void onMoveItem(MergeItem data);
    }

    /**
     * 0xffffffffL equals 4294967295 bytes.
     */
    private static final long MAX_FILE_SIZE_LIMIT_BYTES = 0xffffffffL;
}
