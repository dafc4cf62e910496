/*
 * Binds one local video row and turns its buttons into callbacks, shares and repair jobs. fillData
 * reads the VideoInfo from the card, loads the thumbnail and text, then sets the repair progress,
 * batch-delete and "new" badge views from that item's state. A repair starts a job in
 * VideoRepairManager with a listener that is keyed in the shared static
 * VideoAdapter.sLocalRepairItemMap. Progress therefore updates the VideoInfo itself and asks the
 * adapter to rebind its row by path, not this holder. The adapter's listener must be set through
 * setLocalVideoCallback before item, long-press, menu or promoted-URL clicks do anything.
 */
package com.zensavan.videoandsetting.videos.local.holder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.zensavan.Analytics;
import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.config.DurecConfig;
import com.zensavan.scene.share.ShareDialog;
import com.zensavan.util.FastClickChecker;
import com.zensavan.util.MegabyteFormat;
import com.zensavan.util.TimeFormat;
import com.zensavan.util.VideoActions;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.view.ToastUtil;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.local.NewDataManager;
import com.zensavan.videoandsetting.videos.local.VideoAdapter;
import com.zensavan.videoandsetting.videos.local.VideoReporter;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfoManager;
import com.zensavan.videoandsetting.videos.repair.VideoRepairManager;
import com.zensavan.videoandsetting.videos.repair.VideoRepairer;

import java.io.FileNotFoundException;

/**
 * 本地视频ViewHolder
 */
public class LocalVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context mContext;
    private VideoAdapter mAdapter;

    private View mContainer;
    private ImageView mThumbIv;
    private TextView mDurationTV;
    private TextView mNameTv;
    private TextView mSizeTv;
    private View mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private ImageView mCancelIcon;
    private ImageView mShareBtn;
    private ImageView mMenuBtn;
    private View mBtnContainer;
    private ImageView mRepairBtn;
    private ImageView mAddPromotedUrlBtn;
    //选择布局的整体
    private View mSelectLayout;
    private ImageView icon_new;

    private VideoAdapter.OnLocalVideoListener mCallback;
    private VideoInfo mLocalVideoInfo;

    /**
     * This flag is static, so it is shared by every holder. The first holder that checks it while
     * it is true clears it, which keeps the guide to one showing.
     */
    public static boolean sNeedShowRepairedAgainGuide = false;

    public LocalVideoHolder(View itemView, VideoAdapter adapter) {
        super(itemView);
        mContext = itemView.getContext();
        mAdapter = adapter;

        mContainer = itemView.findViewById(R.id.durec_video_container);
        mThumbIv = (ImageView) itemView.findViewById(R.id.video_thumb_view);
        mDurationTV = (TextView) itemView.findViewById(R.id.video_duration);
        mNameTv = (TextView) itemView.findViewById(R.id.durec_video_name);
        mSizeTv = (TextView) itemView.findViewById(R.id.durec_video_size);
        mShareBtn = (ImageView) itemView.findViewById(R.id.durec_video_share);
        mRepairBtn = (ImageView) itemView.findViewById(R.id.durec_video_repair);
        mAddPromotedUrlBtn = (ImageView) itemView.findViewById(R.id.durec_video_add_promoted_url);
        mMenuBtn = (ImageView) itemView.findViewById(R.id.durec_video_menu);
        mBtnContainer = itemView.findViewById(R.id.durec_video_button_container);
        mSelectLayout = itemView.findViewById(R.id.video_select_layout); //选择框背景
        icon_new = itemView.findViewById(R.id.durec_vider_new_icon);

        mContainer.setOnClickListener(this);
        // The long press is still reported when the callback is skipped. It returns false, so the
        // long press is not marked as handled.
        mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(mLocalVideoInfo != null && mCallback != null && !isVideoRepairing()) {
                    mCallback.onLongClickListener(getAdapterPosition(),mLocalVideoInfo);
                }
                VideoReporter.reportVideoPressClick();
                return false;
            }
        });
        mShareBtn.setOnClickListener(this);
        mRepairBtn.setOnClickListener(this);
        mAddPromotedUrlBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);

        mProgressLayout = itemView.findViewById(R.id.repair_progress_layout);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.repair_progress);
        // With a max of 100, repair progress is read as a percentage: a progress of 37 fills 37 of
        // the 100 units.
        mProgressBar.setMax(100);
        mProgressText = (TextView) itemView.findViewById(R.id.repair_text);
        mCancelIcon = (ImageView) itemView.findViewById(R.id.repair_close);
        mCancelIcon.setOnClickListener(this);
    }

    /**
     * The card's data must be a VideoInfo, or the cast throws. The item is stored before anything
     * else because every later step and every click handler reads mLocalVideoInfo.
     */
    public void fillData(CardInfo cardInfo, int position) {
        mLocalVideoInfo = (VideoInfo) cardInfo.getData();
        GlideUtils.with(mContext)
                .asBitmap()
                .load(mLocalVideoInfo.getPath())
                .signature(new ObjectKey(String.valueOf(mLocalVideoInfo.getCreateTime())))
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(mThumbIv);
        mDurationTV.setText(TimeFormat.formatDuration(mLocalVideoInfo.getDurationMs()));

        mNameTv.setText(mLocalVideoInfo.getFileTitle());
        mSizeTv.setText(mContext.getString(R.string.durec_video_size, MegabyteFormat.formatMegabytes(mLocalVideoInfo.getFileSize())));
        // This must run before updateState. When it restarts a repair it sets the state to
        // waiting, and updateState then shows the waiting layout in the same bind.
        synchronizedLastState();
        updateState();
        updateBatchDeleteState();
        icon_new.setVisibility(NewDataManager.getInstance().isNewData(mLocalVideoInfo.getFileName()) ? View.VISIBLE : View.GONE);
        // isVisibleAddPromptedUrlBtn returns false, so this button is always GONE.
        mAddPromotedUrlBtn.setVisibility(isVisibleAddPromptedUrlBtn() ? View.VISIBLE : View.GONE);
    }

    /**
     * 判断一下是否需要展示再次点击修复视频的引导，这个引导只需显示一次，一旦显示成功就标为已经显示过
     */
    private void isNeedShowRepairAgainGuide() {
        // Both the static flag and the stored config flag must be set for the guide to show. The
        // static flag is cleared even when the config flag is off.
        if (!sNeedShowRepairedAgainGuide) {
            return;
        }
        sNeedShowRepairedAgainGuide = false;
        if (!DurecConfig.getInstance(mContext).isRgce()) {
            return;
        }
        DurecConfig.getInstance(mContext).setRgce(false);
        // The guidance needs the repair button to be laid out so it can anchor to it. The listener
        // removes itself on the first layout pass, so the callback fires only once.
        mRepairBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                mRepairBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mCallback != null) {
                    mCallback.onShowRepairAgainGuidance(mRepairBtn);
                }
            }
        });
    }

    /**
     * 批量删除的状态
     */
    private void updateBatchDeleteState() {
        // A row whose repair is waiting or running keeps its normal buttons even in batch-delete
        // mode, so it is never shown with a selection box.
        if (mAdapter.isBatchDeleteMode() && !isVideoRepairing()) {
            //批量删除的模式
            mBtnContainer.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the menu button's space, so the row layout does not
            // shift when the selection box appears.
            mMenuBtn.setVisibility(View.INVISIBLE);
            // The selection background mirrors the item's own selected flag, so a rebind after
            // scrolling shows the right check state.
            mSelectLayout.setSelected(mLocalVideoInfo.isSelected());
            mSelectLayout.setVisibility(View.VISIBLE);
        } else {
            //非批量删除模式
            mMenuBtn.setVisibility(View.VISIBLE);
            mBtnContainer.setVisibility(View.VISIBLE);
            mSelectLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == mContainer) {
            onItemClick();
        } else if (v == mShareBtn) {
            onShareClick();
            Analytics.getInstance().logEvent("recoder_videolist_share_click");
        } else if (v == mMenuBtn) {
            onMenuClick();
        } else if (v == mRepairBtn) {
            onRepairClick();
        } else if (v == mAddPromotedUrlBtn) {
            onAddPromotedUrlBtnClick();
        } else if (v == mCancelIcon) {
            onCancelClick();
        }
    }

    private void onItemClick() {
        // Clicks are ignored while a repair is waiting or running, as well as before data or a
        // callback is set.
        if(mLocalVideoInfo != null && mCallback != null && !isVideoRepairing()) {
            mCallback.onItemClick(getAdapterPosition(), mLocalVideoInfo);
        }
    }

    private void onShareClick() {
        if (mLocalVideoInfo == null) {
            return;
        }
        // A rapid repeat tap inside FastClickChecker's window is dropped, so one tap opens only
        // one share flow.
        if (FastClickChecker.isFastClick()) {
            return;
        }
        shareVideo();
    }

    private void shareVideo() {
        VideoActions.loadVideo(mContext, mLocalVideoInfo, new ShareDialog.ShareCallback() {
            @Override
            public void onCancel() {}

            @Override
            public void onShareClick(String method, String name, String result) {
                // The event name joins the share method and the optional target. Method "a" with
                // name "b" gives "local_a_b", and an empty name gives "local_a".
                VideoReporter.reportLocalVideoShare("local_"+method + (TextUtils.isEmpty(name) ? "" : ("_" + name)));
            }
        });
    }

    private void onMenuClick() {
        if(mLocalVideoInfo != null && mCallback != null) {
            mCallback.onMenuClick(mMenuBtn, mLocalVideoInfo);
        }
    }

    private void onRepairClick() {
        if (mLocalVideoInfo == null) {
            return;
        }
        // With an empty path there is nothing to hand to the repair manager, so only the not-found
        // toast is shown.
        if (TextUtils.isEmpty(mLocalVideoInfo.getPath())) {
            ToastUtil.showToast(R.string.durec_video_not_found);
            return;
        }
        repairVideo();
        // repairVideo has just set the waiting state, and this call shows the waiting progress
        // layout at once instead of waiting for the next rebind.
        updateState();
        VideoReporter.reportRepairAgainClick();
    }

    private void synchronizedLastState() {
        //确认防卡住进度条的逻辑
        if (mLocalVideoInfo.isRepaired() && !isVideoRepairing()) {
            if (VideoRepairManager.getInstance(mContext).isRepairingOrWaiting(mLocalVideoInfo.getPath())) {
                //satisfy the conditions, auto repair again.
                repairVideo();
            }
        }
    }

    /**
     * The listener holds no reference to a VideoInfo. Each callback looks up its item in the
     * shared map by listener identity, so updates reach the right item even after this holder is
     * rebound to another row. The row is found again by path because its adapter position may have
     * changed, and -1 means it is no longer listed, so no rebind is asked for.
     */
    private VideoRepairManager.ProgressListener createForegroundListener() {
        return new VideoRepairManager.ProgressListener() {
            @Override
            public void onStart() {
                VideoInfo videoItem = VideoAdapter.sLocalRepairItemMap.get(this);
                if (videoItem != null) {
                    videoItem.setRepairState(CardInfoManager.REPAIR_STATE_REPAIRING);
                    int position = mAdapter.getPositionWithPath(videoItem.getPath());
                    if (position != -1) {
                        // notifyItemChanged rebinds the row, and fillData then calls updateState,
                        // which redraws the progress from the values set here.
                        mAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                VideoInfo videoItem = VideoAdapter.sLocalRepairItemMap.get(this);
                if (videoItem != null) {
                    videoItem.setRepairState(CardInfoManager.REPAIR_STATE_REPAIRING);
                    videoItem.setRepairProgress(progress);
                    int position = mAdapter.getPositionWithPath(videoItem.getPath());
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onStop(String path) {
                VideoInfo videoItem = VideoAdapter.sLocalRepairItemMap.get(this);
                if (videoItem != null) {
                    videoItem.setRepairState(CardInfoManager.REPAIR_STATE_NO_REPAIRED);
                    videoItem.setRepairProgress(0);
                    int position = mAdapter.getPositionWithPath(videoItem.getPath());
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                    Intent intent = new Intent("com.pelvalix.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", videoItem.getPath());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                VideoRecordHelper.recordVideo(mContext, path, false);
                ToastUtil.showLongToast(mContext, R.string.durec_video_repair_success);
                // Each end callback (stop, error, cancel) removes the listener's map entry, so a
                // finished job leaves no stale mapping behind.
                VideoAdapter.sLocalRepairItemMap.remove(this);
                VideoReporter.reportRepairFinishClick();
            }

            @Override
            public void onError(Exception e) {
                VideoInfo videoItem = VideoAdapter.sLocalRepairItemMap.get(this);
                if (videoItem != null) {
                    videoItem.setRepairState(CardInfoManager.REPAIR_STATE_NO_REPAIRED);
                    videoItem.setRepairProgress(0);
                    int position = mAdapter.getPositionWithPath(videoItem.getPath());
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
                // A missing file gets its own not-found message, and every other exception gets
                // the generic repair-failed toast.
                if (e instanceof FileNotFoundException) {
                    ToastUtil.showLongToast(mContext, R.string.durec_video_not_found);
                } else {
                    ToastUtil.showLongToast(mContext,R.string.durec_video_repair_failed);
                }
                VideoAdapter.sLocalRepairItemMap.remove(this);
                VideoReporter.reportRepairFailClick("local", e);
            }

            @Override
            public void onCancelled() {
                VideoInfo videoItem = VideoAdapter.sLocalRepairItemMap.get(this);
                if (videoItem != null) {
                    videoItem.setRepairState(CardInfoManager.REPAIR_STATE_NO_REPAIRED);
                    videoItem.setRepairProgress(0);
                    int position = mAdapter.getPositionWithPath(videoItem.getPath());
                    if (position != -1) {
                        mAdapter.notifyItemChanged(position);
                    }
                }
                VideoAdapter.sLocalRepairItemMap.remove(this);
            }
        };
    }

    private void repairVideo() {
        // A new listener is made for each request, and it is put in the map before repair is
        // called, so the entry exists for any callback the manager sends.
        VideoRepairManager.ProgressListener listener = createForegroundListener();
        VideoAdapter.sLocalRepairItemMap.put(listener, mLocalVideoInfo);
        mLocalVideoInfo.setRepairState(CardInfoManager.REPAIR_STATE_WAITING_REPAIRED);
        VideoRepairManager.getInstance(mContext).repair(mLocalVideoInfo.getPath(),
                true, VideoRepairer.Orientation.NONE, listener);
    }

    private boolean isVideoRepairing() {
        // Any state other than NO_REPAIRED counts, so waiting counts as repairing too. A holder
        // with no item returns false.
        return mLocalVideoInfo != null && mLocalVideoInfo.getRepairState() != CardInfoManager.REPAIR_STATE_NO_REPAIRED;
    }

    private void updateState() {
        // Only the repairing and waiting states show the progress layout. Waiting always shows 0
        // with the waiting text, whatever progress value the item holds.
        if(mLocalVideoInfo.getRepairState() == CardInfoManager.REPAIR_STATE_REPAIRING) {
            mProgressLayout.setVisibility(View.VISIBLE);
            // updates the progress of the progressBar and text.
            mProgressBar.setProgress(mLocalVideoInfo.getRepairProgress());
            mProgressText.setText(mContext.getString(R.string.durec_common_progress,mLocalVideoInfo.getRepairProgress()));
        } else if(mLocalVideoInfo.getRepairState() == CardInfoManager.REPAIR_STATE_WAITING_REPAIRED) {
            mProgressLayout.setVisibility(View.VISIBLE);
            // updates the progress of the progressBar and text.
            mProgressBar.setProgress(0);
            mProgressText.setText(R.string.durec_common_waiting);
        }else {
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    private void onAddPromotedUrlBtnClick(){
        checkLoginAndExecute(() -> {
            if(mCallback!=null){
                mCallback.onAddPromotedUrlBtnClick(mLocalVideoInfo);
            }
        });
    }

    private void checkLoginAndExecute(Runnable runnable) {
        // The action runs at once on the calling thread.
        runnable.run();
    }

    private void onCancelClick() {
        if (mLocalVideoInfo != null) {
            // This only asks the manager to cancel by path. The row state is reset by the
            // listener's onCancelled, not here. The cancel report is sent even when there is no
            // item.
            VideoRepairManager.getInstance(mContext).cancel(mLocalVideoInfo.getPath());
        }
        VideoReporter.reportRepairCancelClick();
    }

    public void setLocalVideoCallback(VideoAdapter.OnLocalVideoListener callback) {
        // A null callback turns off item, long-press, menu and promoted-URL actions, because each
        // of them checks for null first.
        mCallback = callback;
    }

    private boolean isVisibleAddPromptedUrlBtn(){
        return false;
    }
}
