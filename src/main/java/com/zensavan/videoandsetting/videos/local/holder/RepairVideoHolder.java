/*
 * Shows one corrupted recording as a list row with a generated name, its size, repair and delete
 * buttons, and a progress overlay, and drives its repair through VideoRepairManager. A repair
 * click goes through onRepairClick, optionally an orientation dialog, and repairVideo. repairVideo
 * registers a listener in the shared VideoAdapter.sRepairItemMap, keyed by the listener, against
 * the bound RepairVideoInfo. The listener's callbacks update that info object and refresh its row
 * by path, so progress follows the item rather than this recycled holder. fillData must run before
 * any click is handled, because every handler reads mRepairVideoInfo.
 */
package com.zensavan.videoandsetting.videos.local.holder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.MegabyteFormat;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.util.VideoActions;
import com.zensavan.videoandsetting.videos.VideoDeleteDialog;
import com.zensavan.videoandsetting.videos.local.VideoAdapter;
import com.zensavan.videoandsetting.videos.local.VideoReporter;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfoManager;
import com.zensavan.videoandsetting.videos.local.data.RepairVideoCard;
import com.zensavan.videoandsetting.videos.repair.VideoRepairManager;
import com.zensavan.videoandsetting.videos.repair.VideoRepairer;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

public class RepairVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context mContext;
    private VideoAdapter mAdapter;
    private VideoAdapter.OnRepairVideoListener mCallback;
    private View mContainer;
    private TextView mNameTv;
    private TextView mSizeTv;
    private TextView mRepairedBtn;
    private TextView mDeleteBtn;
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * The item bound by fillData. Its state and progress are changed in place both here and by
     * repair callbacks, and the adapter reads them back when it rebinds the row.
     */
    private RepairVideoCard.RepairVideoInfo mRepairVideoInfo;
    private View mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private ImageView mCancelIcon;
    private View mSelectLayout;

    public RepairVideoHolder(View itemView, VideoAdapter adapter) {
        super(itemView);
        mContext = itemView.getContext();
        mAdapter = adapter;
        mContainer = itemView.findViewById(R.id.durec_video_container);
        mNameTv = (TextView) itemView.findViewById(R.id.repair_video_name);
        mSizeTv = (TextView) itemView.findViewById(R.id.repair_video_size);
        mRepairedBtn = (TextView) itemView.findViewById(R.id.repair_video_btn);
        mDeleteBtn = (TextView) itemView.findViewById(R.id.delete_repair_video_btn);
        mRepairedBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        mContainer.setOnClickListener(this);
        mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press reaches the callback only for an idle item with a callback set, but
                // the press is reported in every case.
                if (mRepairVideoInfo != null && mCallback != null && !isVideoRepairing()) {
                    mCallback.onLongClickListener(getAdapterPosition(), mRepairVideoInfo);
                }
                VideoReporter.reportVideoPressClick();
                // Returning false leaves the long press unconsumed, so the container's click
                // listener can still run when the finger is lifted.
                return false;
            }
        });

        mSelectLayout = itemView.findViewById(R.id.video_select_layout);
        mProgressLayout = itemView.findViewById(R.id.repair_progress_layout);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.repair_progress);
        // Repair progress is treated as a percentage from 0 to 100; the same integer is shown in
        // the progress text.
        mProgressBar.setMax(100);
        mProgressText = (TextView) itemView.findViewById(R.id.repair_text);
        mCancelIcon = (ImageView) itemView.findViewById(R.id.repair_close);
        mCancelIcon.setOnClickListener(this);

        // Produces digits only, as year-month-day, then an underscore, then hour-minute-second on
        // a 24-hour clock.
        mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    public void fillData(CardInfo cardInfo, int position) {
        mRepairVideoInfo = (RepairVideoCard.RepairVideoInfo) cardInfo.getData();

        // The displayed name is never read from the file; it is rebuilt from the stored date,
        // giving "Corrupted_" followed by the formatted timestamp.
        String name = "Corrupted" + '_' + mSimpleDateFormat.format(mRepairVideoInfo.date);
        mNameTv.setText(name);
        String netDiskSize = MegabyteFormat.formatMegabytes(mRepairVideoInfo.size);
        mSizeTv.setText(mContext.getString(R.string.durec_video_size, netDiskSize));
        // The order matters: synchronizedLastState may switch the item to waiting, and updateState
        // and updateBatchDeleteState must see that new state to show the overlay and to hide the
        // selection box.
        synchronizedLastState();
        updateState();
        updateBatchDeleteState();
    }

    private void updateBatchDeleteState() {
        // In batch-delete mode only idle rows turn into selectable rows; rows in any repair state
        // keep their buttons and cannot be selected.
        if (!isVideoRepairing() && mAdapter.isBatchDeleteMode()) {
            mRepairedBtn.setVisibility(View.GONE);
            // keep the space
            mDeleteBtn.setVisibility(View.INVISIBLE);
            mSelectLayout.setSelected(mRepairVideoInfo.isSelected);
            mSelectLayout.setVisibility(View.VISIBLE);
        } else {
            mRepairedBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.VISIBLE);
            mSelectLayout.setVisibility(View.GONE);
        }
    }

    private void synchronizedLastState() {
        // If the manager still holds this path as repairing or waiting but the item says it is
        // idle, repairVideo(null) attaches a fresh listener so that later callbacks update this
        // item again.
        if (!isVideoRepairing()) {
            if (VideoRepairManager.getInstance(mContext).isRepairingOrWaiting(mRepairVideoInfo.path)) {
                repairVideo(null);
            }
        }
    }

    // state: 0 normal, 1 repairing, 2 waiting, 3 repaired
    private void updateState() {
        if (mRepairVideoInfo.state == CardInfoManager.REPAIR_STATE_REPAIRING) {
            mProgressLayout.setVisibility(View.VISIBLE);
            // The bar and the text both show info.progress, which is set by onProgress and reset
            // to 0 on stop, cancel or error.
            mProgressBar.setProgress(mRepairVideoInfo.progress);
            mProgressText.setText(mContext.getString(R.string.durec_common_progress, mRepairVideoInfo.progress));
        } else if (mRepairVideoInfo.state == CardInfoManager.REPAIR_STATE_WAITING_REPAIRED) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressText.setText(R.string.durec_common_waiting);
            mProgressBar.setProgress(0);
        } else {
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mContainer) {
            onItemClick();
        } else if (v == mRepairedBtn) {
            onRepairClick();
        } else if (v == mDeleteBtn) {
            onDeleteClick();
        } else if (v == mCancelIcon) {
            onCancelClick();
        }
    }

    private void onItemClick() {
        // A row tap only matters in batch-delete mode, where it toggles selection through the
        // callback. A row in any repair state ignores it.
        if (mCallback != null && mRepairVideoInfo != null && mAdapter != null && mAdapter.isBatchDeleteMode()) {
            if (!isVideoRepairing()) {
                mCallback.onItemClick(getAdapterPosition(), mRepairVideoInfo);
            }
        }
    }

    private void onRepairClick() {
        // An item that is waiting, repairing or repaired ignores further repair clicks.
        if (mRepairVideoInfo == null || isVideoRepairing()) {
            return;
        }
        if (TextUtils.isEmpty(mRepairVideoInfo.path)) {
            ToastUtil.showToast(R.string.durec_video_not_found);
            return;
        }

        // With a known resolution the orientation is passed as NONE; otherwise the user must first
        // choose vertical or horizontal in a dialog.
        if (mRepairVideoInfo.isKnowResolution) {
            repairVideo(null);
        } else {
            selectResolution();
        }
        // Reported for both branches, even when the dialog is later dismissed without a choice; it
        // is not reported for an empty path.
        VideoReporter.reportRepairClick();
    }

    private void repairVideo(final Boolean isVertical) {
        // The state is set to waiting before anything else, so the updateState call at the end
        // shows the waiting overlay and isVideoRepairing blocks repeat clicks right away.
        mRepairVideoInfo.state = CardInfoManager.REPAIR_STATE_WAITING_REPAIRED;
        // null maps to NONE, true to Vertical and false to Horizontal.
        VideoRepairer.Orientation orientation = isVertical == null ? VideoRepairer.Orientation.NONE
                : isVertical ? VideoRepairer.Orientation.Vertical : VideoRepairer.Orientation.Horizontal;
        VideoRepairManager.ProgressListener listener = new VideoRepairManager.ProgressListener() {
            @Override
            public void onStart() {
                // The info is looked up through the map instead of mRepairVideoInfo, because
                // fillData may have rebound this holder to another item before the callback
                // arrives.
                RepairVideoCard.RepairVideoInfo info = VideoAdapter.sRepairItemMap.get(this);
                if (info != null) {
                    info.state = CardInfoManager.REPAIR_STATE_REPAIRING;
                    int position = mAdapter.getPositionWithPath(info.path);
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                RepairVideoCard.RepairVideoInfo info = VideoAdapter.sRepairItemMap.get(this);
                if (info != null) {
                    info.state = CardInfoManager.REPAIR_STATE_REPAIRING;
                    info.progress = progress;
                    int position = mAdapter.getPositionWithPath(info.path);
                    // Notifying during a layout pass makes RecyclerView throw, so a progress tick
                    // that arrives then only updates the model and is drawn on a later refresh.
                    if (position != -1 && !mAdapter.isComputingLayout()) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onStop(String destPath) {
                RepairVideoCard.RepairVideoInfo info = VideoAdapter.sRepairItemMap.get(this);
                if (info != null) {
                    info.state = CardInfoManager.REPAIR_STATE_REPAIRED;
                    info.progress = 0;
                    int position = mAdapter.getPositionWithPath(info.path);
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }

                    // After a successful repair, a local broadcast carrying the source path is
                    // sent to request deletion of the corrupted original.
                    Intent intent = new Intent("com.pelvalix.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", info.path);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                LocalVideoHolder.sNeedShowRepairedAgainGuide = true;
                // The repaired output at destPath is registered as a new recording. This step runs
                // even if the map entry was already gone.
                VideoRecordHelper.recordVideo(mContext, destPath, false);
                ToastUtil.showLongToast(mContext, R.string.durec_video_repair_success);
                // Removing the entry ends tracking for this repair; later callbacks from the same
                // listener would find no info and change no row.
                VideoAdapter.sRepairItemMap.remove(this);
                VideoReporter.reportRepairFinishClick();
            }

            @Override
            public void onCancelled() {
                RepairVideoCard.RepairVideoInfo info = VideoAdapter.sRepairItemMap.get(this);
                if (info != null) {
                    // A cancelled repair returns the item to the idle state with progress 0, so
                    // the repair button works again.
                    info.state = CardInfoManager.REPAIR_STATE_NO_REPAIRED;
                    info.progress = 0;
                    int position = mAdapter.getPositionWithPath(info.path);
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
                VideoAdapter.sRepairItemMap.remove(this);
            }

            @Override
            public void onError(Exception e) {
                RepairVideoCard.RepairVideoInfo info = VideoAdapter.sRepairItemMap.get(this);
                if (info != null) {
                    info.state = CardInfoManager.REPAIR_STATE_NO_REPAIRED;
                    info.progress = 0;
                    int position = mAdapter.getPositionWithPath(info.path);
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
                // A missing source file gets the not-found message; every other exception gets the
                // generic failure message.
                if (e instanceof FileNotFoundException) {
                    ToastUtil.showLongToast(mContext, R.string.durec_video_not_found);
                } else {
                    ToastUtil.showLongToast(mContext, R.string.durec_video_repair_failed);
                }
                VideoAdapter.sRepairItemMap.remove(this);
                VideoReporter.reportRepairFailClick("repair", e);
            }
        };

        // The entry is put in before repair() is called, so callbacks fired during that call can
        // already find the item.
        VideoAdapter.sRepairItemMap.put(listener, mRepairVideoInfo);
        VideoRepairManager.getInstance(mContext).repair(mRepairVideoInfo.path, false, orientation, listener);
        // Shows the waiting overlay set above; later states arrive through notifyItemChanged and a
        // rebind.
        updateState();
    }

    private void selectResolution() {
        // The dialog starts a repair only when one of the two orientation options is tapped.
        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.showTitle(false);
        dialog.showCloseButton(false);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.durec_select_resolution_dialog_layout, null);
        contentView.findViewById(R.id.vertical_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repairVideo(true);
                dialog.dismiss();
                VideoReporter.reportRepairVerticalClick();
            }
        });
        contentView.findViewById(R.id.horizontal_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repairVideo(false);
                dialog.dismiss();
                VideoReporter.reportRepairHorizontalClick();
            }
        });
        dialog.setView(contentView);
        // Dismissing by touching outside starts no repair and leaves the item idle.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onDeleteClick() {
        if (mRepairVideoInfo == null) {
            return;
        }
        // Both the deletion itself and any confirmation are left to VideoActions; this listener
        // only reports the outcome.
        VideoActions.deleteVideo(mContext, mRepairVideoInfo.path, new VideoDeleteDialog.OnVideoDeleteListener() {
            @Override
            public void onSuccess() {
                VideoReporter.reportLocalVideoDeleteSuccess();
            }

            @Override
            public void onFail() {
                VideoReporter.reportLocalVideoDeleteFail();
            }
        });
        // These click reports are sent right away, before the deletion result is known.
        VideoReporter.reportLocalVideoDeleteClick();
        VideoReporter.reportRepairDeleteClick();
    }

    private void onCancelClick() {
        if (mRepairVideoInfo == null) {
            return;
        }
        // Only asks the manager to cancel; the item's state is reset later in the listener's
        // onCancelled.
        VideoRepairManager.getInstance(mContext).cancel(mRepairVideoInfo.path);
        VideoReporter.reportRepairCancelClick();
    }

    private boolean isVideoRepairing() {
        // True for every state except not-repaired, so a repaired item also counts as busy: it
        // ignores repair clicks, long presses and batch selection.
        return mRepairVideoInfo != null && mRepairVideoInfo.state != CardInfoManager.REPAIR_STATE_NO_REPAIRED;
    }

    /**
     * Until this is set, long presses and batch-mode row taps do nothing.
     */
    public void setRepairVideoCallback(VideoAdapter.OnRepairVideoListener callback) {
        mCallback = callback;
    }
}
