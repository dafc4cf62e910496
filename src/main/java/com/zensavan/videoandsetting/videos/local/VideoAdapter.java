/*
 * Shows one mixed list of local recordings, repair cards, publish cards, native ads and a classify
 * header, and turns taps on those rows into playback, batch selection and a popup menu for delete,
 * edit, rename and share. Each row's view type comes from its CardInfo's getType(), which picks
 * both the layout built in onCreateViewHolder and the fillData branch in onBindViewHolder. The
 * local-video and repair listeners share mBatchDeleteMode and mBatchDeleteList: a long press turns
 * batch mode on, later taps toggle paths in and out, and exitBatchDeleteMode resets it all. The
 * host must call setVideoAdapterCallback first, because without a callback isAdded() is false and
 * no row is ever bound.
 */
package com.zensavan.videoandsetting.videos.local;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.andpermission.Permissions;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.permission.PermissionRequester;
import com.zensavan.scene.share.ShareDialog;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.FastClickChecker;
import com.zensavan.util.VideoActions;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.VideoDeleteDialog;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfoManager;
import com.zensavan.videoandsetting.videos.local.data.RepairVideoCard;
import com.zensavan.videoandsetting.videos.local.data.VideoClassifyInfo;
import com.zensavan.videoandsetting.videos.local.holder.AdItemHolder;
import com.zensavan.videoandsetting.videos.local.holder.LocalVideoHolder;
import com.zensavan.videoandsetting.videos.local.holder.PublishVideoHolder;
import com.zensavan.videoandsetting.videos.local.holder.RepairVideoHolder;
import com.zensavan.videoandsetting.videos.local.holder.VideoClassifyHolder;
import com.zensavan.videoandsetting.videos.repair.VideoRepairManager;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoAdapter extends RecyclerView.Adapter {


    /**
     * Static, so shared by every adapter instance; within this class the maps are only emptied, in
     * release().
     */
    public static Map<VideoRepairManager.ProgressListener, RepairVideoCard.RepairVideoInfo> sRepairItemMap = new HashMap<>();

    public static Map<VideoRepairManager.ProgressListener, VideoInfo> sLocalRepairItemMap = new HashMap<>();

    private static final String LOCAL_SOURCE = "local_video";
    Context mContext;
    private LayoutInflater mLayoutInflater;
    VideoAdapterCallback mCallback;
    /**
     * The rows currently shown, such as the classify-filtered subset; position arguments
     * throughout index into this list, not into mAllCardInfoList.
     */
    ArrayList<CardInfo> mCardInfoList;
    /**
     * Every card regardless of filter; exitBatchDeleteMode walks this list so that selections
     * hidden by the current filter are cleared too.
     */
    private ArrayList<CardInfo> mAllCardInfoList;
    private ArrayList<VideoClassifyInfo> mClassifyInfos;
    private RecyclerView mRecyclerView;

    View mMenuContentView;

    /**
     * Built lazily on the first menu click and then reused, so mMenuContentView and the menu item
     * listeners are set up only once.
     */
    PopupWindow mMenuPopupWindow;

    boolean mBatchDeleteMode;
    /**
     * Paths of the selected rows; a path is added or removed only when the matching selected flag
     * flips, which keeps the list in step with the flags.
     */
    ArrayList<String> mBatchDeleteList = new ArrayList<>();
    private int mCurClassify = VideoInfo.VIDEO_CLASSIFY_ALL;

    public VideoAdapter(Context context, RecyclerView recyclerView, ArrayList<CardInfo> allCardInfoList, ArrayList<CardInfo> cardInfoList, ArrayList<VideoClassifyInfo> classifyInfos) {
        this.mContext = context;
        mRecyclerView = recyclerView;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.mAllCardInfoList = allCardInfoList;
        this.mCardInfoList = cardInfoList;
        this.mClassifyInfos = classifyInfos;
    }

    public List<CardInfo> getCardInfoList() {
        return mCardInfoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Any type not matched below, including plain video cards, falls through to the
        // LocalVideoHolder branch.
        if (viewType == CardInfoManager.DATA_TYPE_CLASSIFY) {
            View view = mLayoutInflater.inflate(R.layout.durec_list_head_item, parent, false);
            viewHolder = new VideoClassifyHolder(view, this, mClassifyInfos);
            ((VideoClassifyHolder) viewHolder).setOnClassifyItemClickListener(mClassifyItemClickListener);
        } else if (viewType == CardInfoManager.DATA_TYPE_REPAIR_VIDEO) {
            View view = mLayoutInflater.inflate(R.layout.durec_repair_video_item, parent, false);
            viewHolder = new RepairVideoHolder(view, this);
            ((RepairVideoHolder) viewHolder).setRepairVideoCallback(mRepairVideoListener);
        } else if (viewType == CardInfoManager.DATA_TYPE_NATIVE_AD) {
            View view = mLayoutInflater.inflate(R.layout.recoder_ad_list_item, parent, false);
            viewHolder = new AdItemHolder(mContext, view);
        } else if (viewType == CardInfoManager.DATA_TYPE_PUBLISH_CARD) {
            View view = mLayoutInflater.inflate(R.layout.durec_video_item_publish, parent, false);
            viewHolder = new PublishVideoHolder(view, this);
        } else {
            View view = mLayoutInflater.inflate(R.layout.local_video_item, parent, false);
            viewHolder = new LocalVideoHolder(view, this);
            ((LocalVideoHolder) viewHolder).setLocalVideoCallback(mLocalVideoListener);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are left unbound when there is no callback or the host reports it is not added, so
        // a holder keeps whatever it last showed.
        if (!isAdded()) {
            return;
        }

        int type = getItemViewType(position);

        if (type == CardInfoManager.DATA_TYPE_CLASSIFY) {
            VideoClassifyHolder videoClassifyHolder = (VideoClassifyHolder) holder;
            videoClassifyHolder.fillData(mClassifyInfos);
        } else if (type == CardInfoManager.DATA_TYPE_REPAIR_VIDEO) {
            RepairVideoHolder repairHolder = (RepairVideoHolder) holder;
            repairHolder.fillData(mCardInfoList.get(position), position);
        } else if (type == CardInfoManager.DATA_TYPE_PUBLISH_CARD) {
            PublishVideoHolder publishHolder = (PublishVideoHolder) holder;
            publishHolder.fillData(mCardInfoList.get(position), position);
        } else if (type == CardInfoManager.DATA_TYPE_NATIVE_AD) {
            AdItemHolder adItem = (AdItemHolder) holder;
            adItem.setAdapter(this);
            adItem.onBind(position, mCardInfoList.get(position));
        } else {
            LocalVideoHolder localHolder = (LocalVideoHolder) holder;
            localHolder.fillData(mCardInfoList.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mCardInfoList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mCardInfoList.size();
    }

    /**
     * Records the chosen classify before forwarding it, so getCurClassify() already returns the
     * new value while the callback runs.
     */
    private OnClassifyItemClickListener mClassifyItemClickListener = new OnClassifyItemClickListener() {
        @Override
        public void onItemClick(int viewId) {
            mCurClassify = viewId;
            if (mCallback != null) {
                mCallback.onClassifyItemClick(viewId);
            }
        }
    };

    private OnLocalVideoListener mLocalVideoListener = new OnLocalVideoListener() {
        private View mDeleteItem;

        private View mEditItem;

        private View mShareItem;

        private View mRenameTextView;

        VideoInfo mMenuInfo;

        @Override
        public void onItemClick(int position, VideoInfo videoInfo) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (mBatchDeleteMode) {
                onBatchModeItemClick(position, videoInfo);
            } else {
                // Clears the new-data marker and redraws the row before playback starts, so the
                // row no longer shows as new when the user comes back.
                if (NewDataManager.getInstance().isNewData(videoInfo.getFileName())) {
                    NewDataManager.getInstance().clearNewData(videoInfo.getFileName());
                    VideoAdapter.this.notifyItemChanged(position);
                }
                VideoActions.playVideo(mContext, videoInfo.getPath(), "localVideo");
                Analytics.getInstance().report("recoder_video_listitem_click");
            }
        }

        @Override
        public void onLongClickListener(int position, VideoInfo videoInfo) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The first long press only: it switches every row to batch mode with a full refresh
            // and then selects the pressed row; long presses while already in batch mode do
            // nothing.
            if (!mBatchDeleteMode) {
                mBatchDeleteMode = true;
                Analytics.getInstance().report("recoder_videolist_edit");
                VideoAdapter.this.notifyDataSetChanged();
                onBatchModeItemClick(position, videoInfo);
                if (mCallback != null) {
                    mCallback.enterBatchDeleteMode();
                }
            }
        }

        @Override
        public void onAddPromotedUrlBtnClick(VideoInfo videoInfo) {
        }

        @Override
        public void onMenuClick(View anchor, VideoInfo info) {
            mMenuInfo = info;
            if (mMenuPopupWindow == null) {
                mMenuContentView = LayoutInflater.from(mContext).inflate(R.layout.durec_local_video_menu_item, null);
                initMenuContentView(mMenuContentView);
                mMenuPopupWindow = new PopupWindow(mMenuContentView, DisplayUtils.dpToPx(90), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mMenuPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.durec_local_video_menu_bg));
                float elevation = mContext.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_elevation);
                mMenuPopupWindow.setElevation(elevation);
            }

            // The helper's x is the screen width minus the popup width, which right-aligns the
            // menu; the offset below moves it inward from the edge.
            int[] offXY = (VideoAdapter.this.calculatePopWindowPos(anchor, mMenuContentView));
            int xOffset = mContext.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_x_offset);
            offXY[0] -= xOffset;
            mMenuPopupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP, offXY[0], offXY[1]);
        }

        private void initMenuContentView(View view) {
            mDeleteItem = view.findViewById(R.id.durec_menu_delete_layout);
            mEditItem = view.findViewById(R.id.durec_menu_edit_layout);
            mRenameTextView = view.findViewById(R.id.durec_menu_rename_layout);
            mShareItem = view.findViewById(R.id.durec_menu_share_layout);

            mDeleteItem.setOnClickListener(v -> {
                Analytics.getInstance().report("recoder_videomore_delete_click");
                VideoAdapter.this.mMenuPopupWindow.dismiss();
                if (mMenuInfo == null) {
                    return;
                }
                // Deletion is handed to VideoActions with empty success and failure handlers, so
                // this adapter does nothing itself after a delete.
                VideoActions.deleteVideo(mContext, mMenuInfo.getPath(), new VideoDeleteDialog.OnVideoDeleteListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail() {

                    }
                });
            });

            mEditItem.setOnClickListener(v -> {
                Analytics.getInstance().report("recoder_videomore_edit_click");
                VideoAdapter.this.mMenuPopupWindow.dismiss();
                if (mMenuInfo == null) {
                    return;
                }
                if (!VideoActions.fileExists(mMenuInfo.getPath())) {
                    ToastUtil.showToast(R.string.durec_video_not_found);
                    return;
                }
                // The merge runs only if the storage permission group is granted; a refusal ends
                // the action silently.
                PermissionRequester.requestPermissions(mContext, success -> {
                    if (success) {
                        VideoActions.mergeVideo(mContext, mMenuInfo.getPath());
                    }
                }, LOCAL_SOURCE, Permissions.PermissionGroups.storage);
            });

            mRenameTextView.setOnClickListener(v -> {
                Analytics.getInstance().report("recoder_videomore_rename_click");
                VideoAdapter.this.mMenuPopupWindow.dismiss();
                if (mMenuInfo == null) {
                    return;
                }
                if (!VideoActions.fileExists(mMenuInfo.getPath())) {
                    ToastUtil.showToast(R.string.durec_video_not_found);
                    return;
                }
                // The rename manager receives the shown list and reports the changed row index,
                // which is redrawn alone rather than the whole list.
                VideoRenameManager.renameVideo(mContext, mMenuInfo, mCardInfoList, index -> {
                    notifyItemChanged(index);
                });
            });

            mShareItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().report("recoder_videomore_share_click");
                    VideoAdapter.this.mMenuPopupWindow.dismiss();
                    if (!VideoActions.fileExists(mMenuInfo.getPath())) {
                        ToastUtil.showToast(R.string.durec_video_not_found);
                        return;
                    }
                    onShareClick(mMenuInfo);
                }
            });
        }

        @Override
        public void onShowRepairAgainGuidance(View view) {
            // Dismisses any earlier bubble first, so only one repair-again hint is on screen and
            // the field always holds the latest one.
            if (mGuideBubbleWindow != null) {
                mGuideBubbleWindow.dismiss();
            }
            mGuideBubbleWindow = new DismissNotifier(mContext);
            DismissNotifier.BubbleConfig bubbleConfig = new DismissNotifier.BubbleConfig.BubbleConfigBuilder().setText(mContext.getResources().getString(R.string.durec_guide_repair_again)).setGravity(Gravity.TOP).setAnchorView(view).build();
            mGuideBubbleWindow.setBubbleConfig(bubbleConfig);
            mGuideBubbleWindow.show();
        }

        // Toggles one row: for example, tapping a selected row clears its flag, drops its path and
        // sends the smaller count to the host.
        private void onBatchModeItemClick(int position, VideoInfo videoInfo) {
            if (videoInfo.isSelected()) {
                videoInfo.setSelected(false);
                mBatchDeleteList.remove(videoInfo.getPath());
            } else {
                videoInfo.setSelected(true);
                mBatchDeleteList.add(videoInfo.getPath());
            }
            VideoAdapter.this.notifyItemChanged(position);
            if (mCallback != null) {
                mCallback.refreshBatchDeleteCount(mBatchDeleteList.size());
            }
        }
    };

    /**
     * Returns early on a null video or a too-rapid repeat tap, so a double tap does not open two
     * share dialogs.
     */
    final void onShareClick(VideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        if (FastClickChecker.isFastClick()) {
            return;
        }
        shareVideo(videoInfo);
    }

    private void shareVideo(VideoInfo videoInfo) {
        VideoActions.loadVideo(mContext, videoInfo, new ShareDialog.ShareCallback() {
            @Override
            public void onShareClick(String platform, String platFormPkg, String subItem) {
                // The reported key joins the platform and, if present, the package: platform "abc"
                // with package "p" gives "local_abc_p", and with an empty package just
                // "local_abc".
                VideoReporter.reportLocalVideoShare("local_" + platform + (TextUtils.isEmpty(platFormPkg) ? "" : "_" + platFormPkg));
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // Places the popup below the anchor, or above it when there is not enough room below.
    final int[] calculatePopWindowPos(View anchorView, View popView) {
        final int[] pos = new int[2];
        final int[] anchorLoc = new int[2];
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();

        final int screenHeight = DeviceInfo.getScreenHeight(anchorView.getContext());
        final int screenwidth = DeviceInfo.getScreenWidth(anchorView.getContext());

        // The popup has no parent yet, so it is measured unconstrained to learn its natural size
        // before the position is chosen.
        popView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = popView.getMeasuredHeight();
        int width = popView.getMeasuredWidth();

        // With screen height 2000, anchor top 1800, anchor height 100 and popup height 300, only
        // 100 px remain below, so the popup goes above at y = 1800 - 300 = 1500.
        boolean notEnoughSpace = (screenHeight - anchorLoc[1] - anchorHeight < height);
        if (notEnoughSpace) {
            pos[0] = screenwidth - width;
            pos[1] = anchorLoc[1] - height;
        } else {
            pos[0] = screenwidth - width;
            pos[1] = anchorLoc[1] + anchorHeight;
        }
        return pos;
    }

    /**
     * Repair cards follow the same batch-selection rules as local videos, but a tap outside batch
     * mode does nothing.
     */
    private OnRepairVideoListener mRepairVideoListener = new OnRepairVideoListener() {

        @Override
        public void onItemClick(int position, RepairVideoCard.RepairVideoInfo videoInfo) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (mBatchDeleteMode) {
                onBatchModeItemClick(position, videoInfo);
            }
        }

        @Override
        public void onLongClickListener(int position, RepairVideoCard.RepairVideoInfo videoInfo) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (!mBatchDeleteMode) {
                mBatchDeleteMode = true;
                VideoAdapter.this.notifyDataSetChanged();
                onBatchModeItemClick(position, videoInfo);
                if (mCallback != null) {
                    mCallback.enterBatchDeleteMode();
                }
            }
        }

        private void onBatchModeItemClick(int position, RepairVideoCard.RepairVideoInfo videoInfo) {
            // Repair entries keep their selection in the public isSelected and path fields instead
            // of through accessors.
            if (videoInfo.isSelected) {
                videoInfo.isSelected = false;
                mBatchDeleteList.remove(videoInfo.path);
            } else {
                videoInfo.isSelected = true;
                mBatchDeleteList.add(videoInfo.path);
            }
            VideoAdapter.this.notifyItemChanged(position);
            if (mCallback != null) {
                mCallback.refreshBatchDeleteCount(mBatchDeleteList.size());
            }
        }
    };

    public interface OnClassifyItemClickListener {
        void onItemClick(int viewId);
    }

    /**
     * Delegates to the host; with no callback yet it returns RecyclerView.NO_POSITION.
     */
    public int getPositionWithPath(String path) {
        if (mCallback != null) {
            return mCallback.getPositionWithPath(path);
        }
        return RecyclerView.NO_POSITION;
    }

    public boolean isBatchDeleteMode() {
        return mBatchDeleteMode;
    }

    public interface VideoAdapterCallback {
        void enterBatchDeleteMode();

        void refreshBatchDeleteCount(int count);

        void onDeleteCloudCard(int position);

        int getPositionWithPath(String path);

        void onClassifyItemClick(int position);

        boolean isAdded();
    }

    public interface OnLocalVideoListener {
        void onItemClick(int position, VideoInfo videoInfo);

        void onLongClickListener(int position, VideoInfo videoInfo);

        void onAddPromotedUrlBtnClick(VideoInfo videoInfo);

        void onMenuClick(View view, VideoInfo videoInfo);

        void onShowRepairAgainGuidance(View view);
    }


    public interface OnRepairVideoListener {
        void onItemClick(int position, RepairVideoCard.RepairVideoInfo videoInfo);

        void onLongClickListener(int position, RepairVideoCard.RepairVideoInfo videoInfo);
    }

    public boolean isAdded() {
        return mCallback != null && mCallback.isAdded();
    }

    public interface OnCloudCardListener {
        void onDeleteItem(int position);
    }

    /**
     * Each selected path is compared with every card, so the cost grows with selections times
     * cards; only video and repair cards carry a selected flag.
     */
    public void exitBatchDeleteMode() {
        mBatchDeleteMode = false;
        for (String path : mBatchDeleteList) {
            for (CardInfo cardInfo : mAllCardInfoList) {
                if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                    VideoInfo videoInfo = (VideoInfo) cardInfo.getData();
                    if (TextUtils.equals(path, videoInfo.getPath())) {
                        videoInfo.setSelected(false);
                    }
                } else if (cardInfo.getType() == CardInfoManager.DATA_TYPE_REPAIR_VIDEO) {
                    RepairVideoCard.RepairVideoInfo videoInfo = (RepairVideoCard.RepairVideoInfo) cardInfo.getData();
                    if (TextUtils.equals(path, videoInfo.path)) {
                        videoInfo.isSelected = false;
                    }
                }
            }
        }
        // The list is cleared only after the flags are reset, because the loop above reads the
        // paths from it.
        mBatchDeleteList.clear();
        VideoAdapter.this.notifyDataSetChanged();
    }

    public ArrayList<String> getBatchDeleteList() {
        return mBatchDeleteList;
    }

    /**
     * Keeps the batch list and the host's counter right when a selected video is deleted; paths
     * that are not selected are ignored.
     */
    public void onDeleteVideo(String path) {
        if (mBatchDeleteList.contains(path)) {
            mBatchDeleteList.remove(path);
            if (mCallback != null) {
                mCallback.refreshBatchDeleteCount(mBatchDeleteList.size());
            }
        }
    }


    public int getCurClassify() {
        return mCurClassify;
    }

    public void setVideoAdapterCallback(VideoAdapterCallback callback) {
        this.mCallback = callback;
    }

    DismissNotifier mGuideBubbleWindow;

    public void dismissRepairGuidanceWindow() {
        if (mGuideBubbleWindow != null) {
            mGuideBubbleWindow.dismiss();
        }
    }

    /**
     * RecyclerView throws if adapter change notifications are sent during layout, so this lets
     * callers check before notifying.
     */
    public boolean isComputingLayout() {
        return mRecyclerView.isComputingLayout();
    }

    /**
     * Dismisses the hint bubble and empties both static maps, which otherwise outlive this
     * adapter.
     */
    public void release() {
        dismissRepairGuidanceWindow();
        sRepairItemMap.clear();
        sLocalRepairItemMap.clear();
    }
}
