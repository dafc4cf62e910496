/*
 * Shows the user's locally stored videos in a RecyclerView list, with a classify bar, a publish
 * card, a free-space label, a batch delete mode and a storage-permission screen. On its first view
 * creation, initView binds the widgets and initData asks CardInfoManager for cards. The data
 * callback fills the full card list, counts the classify tabs, builds the displayed list and then
 * creates or refreshes the adapter on the main thread. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, then applies single changes (new, deleted or updated
 * video, save location, permission granted) to both lists with targeted adapter notifications.
 * Entering or leaving batch delete mode is also sent as local broadcasts.
 */
package com.zensavan.videoandsetting.videos.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavia.ad.sdk.AdLoadListener;
import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.ads.NoPermissionAdController;
import com.zensavan.andpermission.AndPermission;
import com.zensavan.andpermission.Permissions;
import com.zensavan.base.BaseFragment;
import com.zensavan.permission.PermissionRequester;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.VideoActions;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.provider.MediaEntityProvider;
import com.zensavan.videoandsetting.provider.VideoInfoProvider;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.VideoDeleteDialog;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfoManager;
import com.zensavan.videoandsetting.videos.local.data.RepairVideoCard;
import com.zensavan.videoandsetting.videos.local.data.VideoClassifyInfo;
import com.zensavan.videoandsetting.view.LpEmptyView;
import com.zensavan.view.NoPermissionView;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalVideosFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LocalVideosFragment";
    /**
     * Adapter datasource item 0
     * 分类选项卡
     */
    private static final int POSITION_CLASSIFY_ITEM = 0;
    /**
     * Adapter datasource item 1
     * 上传视频
     */
    private static final int POSITION_PUBLISH_ITEM = 1;
    /**
     * Adapter datasource item 2
     * 视频列表广告的位置
     */
    private static final int POSITION_VIDEOLIST_AD = 2;

    /**
     * Holds every loaded card whatever tab is selected, including non-video cards. Tab counts and
     * each rebuild of the displayed list are derived from it.
     */
    private ArrayList<CardInfo> mAllCardInfoList = new ArrayList<>();// 加载到的所有视频集合
    /**
     * Adapter positions index this list directly. It holds the cards that match the current tab,
     * after the classify bar and the publish card.
     */
    private ArrayList<CardInfo> mCardInfoList = new ArrayList<>();// 显示到界面的集合
    /**
     * Holds three entries (all, origin, edit), rebuilt by initClassifyInfos after every change to
     * mAllCardInfoList.
     */
    private ArrayList<VideoClassifyInfo> mClassifyInfos = new ArrayList<>();

    /**
     * Set once either the card data or the no-permission result arrives. mReceiver drops every
     * broadcast until then.
     */
    private boolean mIsInitialized;// 页面是否初始化完成

    /**
     * Inflated once and reused across later onCreateView calls, so widget fields and list state
     * survive view recreation.
     */
    private View mEntireView;
    private View mLoadingView;// 加载中
    private RecyclerView mRecyclerView;
    private LpEmptyView mEmptyView;
    private VideoAdapter mVideoAdapter;
    private TextView mStoreSpace, mBatchSelectCount;
    private ImageView mBatchDeleteIcon, mBatchRevokeIcon;
    private NoPermissionView mNoPermissionView;

    private LinearLayout bottomView;

    /**
     * showUI turns each state into the visibility of the loading view, the list, the empty view
     * and the no-permission view.
     */
    private enum UIState {
        LOADING,
        NORMAL,
        HALF_EMPTY,//部分为空，表示分类标签整体可见，仅视频列表为空
        NO_PERMISSION,
    }

    public static LocalVideosFragment create() {
        return new LocalVideosFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        RecorderLog.logDebug("localVideoFragment", "onResume is run");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null mEntireView means this is the first view creation. Later calls return the cached
        // view without reloading data.
        if (mEntireView == null) {
            mEntireView = inflater.inflate(R.layout.durec_local_video_fragment, null);
            initView();
            initData();
        }
        // The cached view can still be attached to the container of an earlier view. Android
        // throws when a view that already has a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mEntireView.getParent();
        if (parent != null) {
            parent.removeView(mEntireView);
        }

        return mEntireView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Analytics.getInstance().sendEvent("recoder_video_page_show");
        }

        // The hint can be delivered before the fragment is attached, when getContext() is null,
        // and the permission check needs a context.
        if (getContext() != null && isVisibleToUser) {
            if (!AndPermission.hasPermission(getContext(), Permissions.PermissionGroups.storage)) {
                Analytics.getInstance().sendEvent("sys_sdcard_perssion_guide_page");
            } else {
                Analytics.getInstance().sendEvent("key_video_list_show");
            }
        }
        RecorderLog.logDebug("homefragment", "localVideoFragment visible is == " + isVisibleToUser);
    }

    private void initView() {
        mLoadingView = mEntireView.findViewById(R.id.durec_local_video_loading_view);
        mRecyclerView = mEntireView.findViewById(R.id.durec_local_video_recycle_view);
        // A change duration of zero makes the frequent notifyItemChanged calls on the classify bar
        // redraw without a cross-fade.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.getItemAnimator().setChangeDuration(0L);
        mStoreSpace = mEntireView.findViewById(R.id.durec_local_space);
        mBatchSelectCount = mEntireView.findViewById(R.id.durec_local_batch_select_count);
        mBatchDeleteIcon = mEntireView.findViewById(R.id.durec_local_batch_select_icon);
        mBatchDeleteIcon.setOnClickListener(this);
        mBatchRevokeIcon = mEntireView.findViewById(R.id.durec_local_batch_revoke_icon);
        mBatchRevokeIcon.setOnClickListener(this);
        bottomView = (LinearLayout) mEntireView.findViewById(R.id.bottomView);
    }

    @Override
    public void onClick(View v) {
        if (v == mBatchDeleteIcon) {
            if (mVideoAdapter == null) {
                return;
            }
            ArrayList<String> batchDeleteList = mVideoAdapter.getBatchDeleteList();
            if (batchDeleteList.size() > 0) {
                VideoActions.deleteVideos(getContext(), batchDeleteList, new VideoDeleteDialog.OnBatchDeleteListener() {
                    @Override
                    public void onStart() {
                        if (mLoadingView != null) {
                            mLoadingView.setVisibility(View.VISIBLE);
                        }
                        mBatchDeleteIcon.setEnabled(false);
                    }

                    @Override
                    public void onComplete(boolean success) {
                        exitBatchDeleteMode();
                        if (mLoadingView != null) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                        mBatchDeleteIcon.setEnabled(true);
                    }
                });
            }
        } else if (v == mBatchRevokeIcon) {
            exitBatchDeleteMode();
        }
    }

    /**
     * Public entry for the same deletion the delete icon starts. It does nothing when the adapter
     * has not been created yet or nothing is selected.
     */
    public void deleteVideo() {
        if (mVideoAdapter == null) {
            return;
        }
        ArrayList<String> batchDeleteList = mVideoAdapter.getBatchDeleteList();
        if (batchDeleteList.size() > 0) {
            VideoActions.deleteVideos(getContext(), batchDeleteList, new VideoDeleteDialog.OnBatchDeleteListener() {
                @Override
                public void onStart() {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.VISIBLE);
                    }
                    mBatchDeleteIcon.setEnabled(false);
                }

                @Override
                public void onComplete(boolean success) {
                    exitBatchDeleteMode();
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    mBatchDeleteIcon.setEnabled(true);
                }
            });
        }

    }

    private void initData() {
        // The loading view shows until the callback moves the page to NORMAL, HALF_EMPTY or
        // NO_PERMISSION. The storage label is filled at once without waiting for the data.
        showUI(UIState.LOADING);
        CardInfoManager.getData(getContext(), new CardInfoManager.ICloudInfoCallback() {
            @Override
            public void onDataReady(ArrayList<CardInfo> cardInfoList) {
                // The adapter is handed these same list objects, so lists must be filled and
                // cleared in place and never reassigned. The list is cleared first, so a second call
                // replaces the cards already held.
                mAllCardInfoList.clear();
                mAllCardInfoList.addAll(cardInfoList);
                // Counts are built before initAdapterData because that call ends in an adapter
                // refresh that draws the classify bar from mClassifyInfos.
                initClassifyInfos();
                //初始化数据，默认为全部
                initAdapterData(0);
                // Set only after the lists are built, so the receiver never changes the lists
                // while they are half filled.
                mIsInitialized = true;

                reportState(true);
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The reported size counts every card the manager returned, of any type, not
                    // only videos.
                    jsonObject.put("size", cardInfoList.size());
                    Analytics.getInstance().sendEventWithData("KEY_RECODE_PAGE_HAS_VIDEO", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNoStoragePermission() {
                // Posted from a worker; the page may be gone by then, and the ad below needs its activity.
                if (!LocalVideosFragment.this.isAdded()) {
                    return;
                }
                showUI(UIState.NO_PERMISSION);
                showNoPermissionView(true);
                mIsInitialized = true;

                reportState(false);
            }
        });
        updateStoreView();
    }

    /**
     * Sends the permission state at most once per 12 hours, tracked by the "storeLast" MMKV key,
     * and sends the guide or list event on every call. 12 * 3600 * 1000 = 43,200,000 ms, which
     * fits in an int. If the last send was at T, a call at T+11h sends nothing and a call at T+13h
     * sends and stores the current time. A stored 0 means the state has never been sent.
     */
    private void reportState(boolean hasPermission) {
        // 上报权限状态 每12小时上报一次
        long now = System.currentTimeMillis();
        long storeLast = MMKV.defaultMMKV().getLong("storeLast", 0);
        if (storeLast == 0 || (now - storeLast) > 12 * 3600 * 1000) {
            String stateValue = hasPermission + "";
            Analytics.getInstance().sendEventWithValue("sys_sdcard_perssion_state", stateValue);
            MMKV.defaultMMKV().putLong("storeLast", System.currentTimeMillis());
        }

        if (!hasPermission) {
            Analytics.getInstance().sendEvent("sys_sdcard_perssion_guide_page");
        } else {
            Analytics.getInstance().sendEvent("key_video_list_show");
        }
    }

    /**
     * Counts video cards by classify across the full list. The "all" count is origin plus edit, so
     * a video with any other classify value, or any non-video card, adds to no tab. For example, 3
     * origin and 2 edit videos give counts 5, 3 and 2. The list is cleared first, so repeated
     * calls replace the entries instead of appending.
     */
    private void initClassifyInfos() {
        mClassifyInfos.clear();
        int originCount = 0, editCount = 0;
        if (mAllCardInfoList != null) {
            for (CardInfo cardInfo : mAllCardInfoList) {
                if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                    VideoInfo videoInfo = (VideoInfo) cardInfo.getData();
                    if (videoInfo.getClassify() == VideoInfo.VIDEO_CLASSIFY_ORIGIN) {
                        originCount++;
                    } else if (videoInfo.getClassify() == VideoInfo.VIDEO_CLASSIFY_EDIT) {
                        editCount++;
                    }
                }
            }
        }

        // 全部
        VideoClassifyInfo infoAll = new VideoClassifyInfo();
        infoAll.classify = VideoInfo.VIDEO_CLASSIFY_ALL;
        infoAll.count = originCount + editCount;
        infoAll.order = 1;
        mClassifyInfos.add(infoAll);
        VideoClassifyInfo infoOrigin = new VideoClassifyInfo();
        infoOrigin.classify = VideoInfo.VIDEO_CLASSIFY_ORIGIN;
        infoOrigin.count = originCount;
        infoOrigin.order = 2;
        mClassifyInfos.add(infoOrigin);
        VideoClassifyInfo infoEdit = new VideoClassifyInfo();
        infoEdit.classify = VideoInfo.VIDEO_CLASSIFY_EDIT;
        infoEdit.count = editCount;
        infoEdit.order = 3;
        mClassifyInfos.add(infoEdit);
    }

    // classify: 分类
    private void initAdapterData(int classify) {
        mCardInfoList.clear();

        for (CardInfo cardInfo : mAllCardInfoList) {
            // 全部
            if (classify == VideoInfo.VIDEO_CLASSIFY_ALL) {
                mCardInfoList.add(cardInfo);
                continue;
            }
            if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                VideoInfo videoInfo = (VideoInfo) cardInfo.getData();
                if (videoInfo.getClassify() == classify) {
                    mCardInfoList.add(cardInfo);
                }
            }
        }

        // 分类栏
        CardInfo cardInfo = new CardInfo();
        cardInfo.setType(CardInfoManager.DATA_TYPE_CLASSIFY);
        mCardInfoList.add(POSITION_CLASSIFY_ITEM, cardInfo);

        // 上传视频
        CardInfo infoPublish = new CardInfo();
        infoPublish.setType(CardInfoManager.DATA_TYPE_PUBLISH_CARD);
        mCardInfoList.add(POSITION_PUBLISH_ITEM, infoPublish);

        notifyDataSetChanged();
    }

    /**
     * HALF_EMPTY shows both the list and the empty view, so the classify bar stays usable above
     * the empty message. The first call always inflates the no-permission stub, even when only
     * hiding it.
     */
    private void showUI(UIState uiState) {
        mLoadingView.setVisibility(uiState == UIState.LOADING ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(uiState == UIState.NORMAL || uiState == UIState.HALF_EMPTY ? View.VISIBLE : View.GONE);
        showEmpty(uiState == UIState.HALF_EMPTY);
        showNoPermissionView(uiState == UIState.NO_PERMISSION);
    }

    /**
     * The empty view stub is inflated on first show and is visible straight after inflating. A
     * hide request before that first inflation does nothing.
     */
    private void showEmpty(boolean showEmpty) {
        if (showEmpty) {
            if (mEmptyView == null) {
                ViewStub viewStub = mEntireView.findViewById(R.id.durec_local_video_empty_view);
                mEmptyView = (LpEmptyView) viewStub.inflate();
                mEmptyView.setIcon(R.drawable.durec_no_video_icon);
                mEmptyView.setMessage(R.string.durec_local_video_empty_prompt);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts to the main thread so it can be called from any thread. The adapter and the item
     * decoration are created only on the first run, so the decoration is never added twice. Later
     * runs do a full refresh. The page state is then chosen from whether any video card is shown,
     * so the header cards alone give HALF_EMPTY.
     */
    private void notifyDataSetChanged() {
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!LocalVideosFragment.this.isAdded()) {
                    return;
                }
                if (mVideoAdapter == null) {
                    Context context = getContext();
                    int margin = getResources().getDimensionPixelSize(R.dimen.durec_local_video_item_margin);
                    mRecyclerView.addItemDecoration(new VideoSpaceItemDecoration(margin));
                    mVideoAdapter = new VideoAdapter(context, mRecyclerView, mAllCardInfoList, mCardInfoList, mClassifyInfos);
                    mVideoAdapter.setVideoAdapterCallback(mVideoAdapterCallback);
                    mRecyclerView.setAdapter(mVideoAdapter);
                } else {
                    mVideoAdapter.notifyDataSetChanged();
                }

                if (isDataEmpty(mCardInfoList)) {
                    showUI(UIState.HALF_EMPTY);
                } else {
                    showUI(UIState.NORMAL);
                }
            }
        });
    }

    /**
     * Inflates its stub once. The button sends the granted broadcast itself when the permission is
     * already held, so mReceiver reloads the data. Otherwise it asks for the storage permission.
     * Each call with show true starts a new ad load. The ad view is shown only if the loaded
     * callback finds it present.
     */
    private void showNoPermissionView(boolean show) {
        if (mNoPermissionView == null) {
            ViewStub viewStub = mEntireView.findViewById(R.id.durec_local_video_no_permission_view);
            mNoPermissionView = (NoPermissionView) viewStub.inflate();
            mNoPermissionView.setButtonClickListener(view -> {
                Analytics.getInstance().sendEvent("sys_sdcard_perssion_guide_open_click");
                if (AndPermission.hasPermission(getContext(), Permissions.PermissionGroups.storage)) {
                    PermissionRequester.sendStorageGrantedBroadcast(getContext());
                } else {
                    PermissionRequester.requestPermissions(getContext(), null, "local_video", Permissions.PermissionGroups.storage);
                }
            });
        }
        mNoPermissionView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            NoPermissionAdController.loadAd(getActivity(), new AdLoadListener() {
                @Override
                public void onError(String error) {

                }

                @Override
                public void onAdLoaded(String adName) {
                    if (mNoPermissionView.getFunAdView() != null) {
                        mNoPermissionView.getFunAdView().setVisibility(View.VISIBLE);
                        NoPermissionAdController.showAd(getActivity(), mNoPermissionView.getFunAdView());
                    }
                }
            });
        }
    }

    /**
     * Picks the dialog event only for the "guide_dialog" type. A null, empty or other type sends
     * the guide page event. initData then reloads everything from the start.
     */
    private void storagePermissionGranted(String type) {
        RecorderLog.logInfo(TAG, "dypm storagePermissionGranted");
        if (!TextUtils.isEmpty(type) && type.equals("guide_dialog")) {
            Analytics.getInstance().sendEvent("sys_sdcard_perssion_dialog_open_suc");
        } else {
            Analytics.getInstance().sendEvent("sys_sdcard_perssion_guide_open_suc");
        }
        initData();
    }

    /**
     * Counts only DATA_TYPE_VIDEO cards. A list holding only header or repair cards counts as
     * empty.
     */
    private boolean isDataEmpty(ArrayList<CardInfo> cardList) {
        boolean isVideoEmpty = true;
        int i = 0;
        for (CardInfo info : cardList) {
            if (info.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                i++;
            }
        }
        isVideoEmpty = i == 0;
        return isVideoEmpty;
    }

    /**
     * Converts usable and total bytes to GiB (dividing by 1024 three times) with two decimals. For
     * example, 5,368,709,120 bytes free and 16,106,127,360 total give "5.00" and "15.00". A null
     * root path shows "0" for both. The isAdded guard is there because getString needs an attached
     * fragment.
     */
    private void updateStoreView() {
        if (!isAdded()) {
            return;
        }
        String ss = RecordSpace.VideoEditSpace.getRootPath();
        if (ss == null) {
            mStoreSpace.setText(getString(R.string.durec_store_space, "0", "0"));
            return;
        }
        File file = new File(ss);
        double freeSpace = StoragePaths.getUsableSpace(file);
        double totalSpace = StoragePaths.getTotalSpace(file);
        freeSpace = freeSpace / 1024d / 1024d / 1024d;
        totalSpace = totalSpace / 1024d / 1024d / 1024d;
        RecorderLog.logInfo(TAG, "free space:" + freeSpace + ",total space:" + totalSpace);
        DecimalFormat df = new DecimalFormat("0.00");
        mStoreSpace.setText(getString(R.string.durec_store_space, df.format(freeSpace), df.format(totalSpace)));
    }

    /**
     * Lets the adapter reach fragment state: position lookups, mode changes, the selected count,
     * cloud card removal and tab switches.
     */
    private VideoAdapter.VideoAdapterCallback mVideoAdapterCallback = new VideoAdapter.VideoAdapterCallback() {
        @Override
        public int getPositionWithPath(String videoPath) {
            return LocalVideosFragment.this.getPositionWithPath(videoPath);
        }

        @Override
        public void enterBatchDeleteMode() {
            enterBatchDeleteModeImpl();
        }

        @Override
        public void refreshBatchDeleteCount(int count) {
            // Tells other screens the current selection count and keeps their record control
            // hidden while selecting.
            Intent recVisibilityIntent = new Intent("com.duapps.rec.homepage.rec");
            recVisibilityIntent.putExtra("rec_visible", false);
            recVisibilityIntent.putExtra("extra_batch_count", count);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(recVisibilityIntent);

            mBatchSelectCount.setText(getString(R.string.durec_selected_count, String.valueOf(count)));
        }

        @Override
        public void onDeleteCloudCard(int position) {
            CardInfo cardInfo = mCardInfoList.get(position);
            mAllCardInfoList.remove(cardInfo);
            mCardInfoList.remove(position);
            mVideoAdapter.notifyItemRemoved(position);

            // remove 云控提示卡 后刷新分类列表
            initClassifyInfos();
            mVideoAdapter.notifyItemChanged(0);
        }

        @Override
        public void onClassifyItemClick(int classify) {
            // Switching tabs rebuilds the displayed list from the full list and does a full
            // refresh.
            initAdapterData(classify);
        }

        @Override
        public boolean isAdded() {
            return LocalVideosFragment.this.isAdded();
        }
    };

    /**
     * Returns false before the adapter exists, for example in the no-permission state.
     */
    public boolean isBatchDeleteMode() {
        return mVideoAdapter != null && mVideoAdapter.isBatchDeleteMode();
    }

    /**
     * Hides the storage label and bottom bar, then tells other screens that batch mode is on and
     * that the record control should be hidden.
     */
    private void enterBatchDeleteModeImpl() {
        mStoreSpace.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);

        Intent batchModeIntent = new Intent("com.duapps.rec.batch.delete.mode");
        batchModeIntent.putExtra("batchDeleteMode", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(batchModeIntent);

        Intent recVisibilityIntent = new Intent("com.duapps.rec.homepage.rec");
        recVisibilityIntent.putExtra("rec_visible", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(recVisibilityIntent);
    }

    /**
     * The view restore runs only when the widgets are bound, because they are null before the
     * first onCreateView. Both broadcasts are still sent. This also runs after every batch
     * deletion completes.
     */
    public void exitBatchDeleteMode() {
        if (mStoreSpace != null && mBatchSelectCount != null && mBatchDeleteIcon != null && mBatchRevokeIcon != null) {
            mStoreSpace.setVisibility(View.VISIBLE);
            mBatchSelectCount.setVisibility(View.GONE);
            mBatchDeleteIcon.setVisibility(View.GONE);
            mBatchRevokeIcon.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
        }
        if (mVideoAdapter != null) {
            mVideoAdapter.exitBatchDeleteMode();
        }

        Intent batchModeIntent = new Intent("com.duapps.rec.batch.delete.mode");
        batchModeIntent.putExtra("batchDeleteMode", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(batchModeIntent);

        Intent recVisibilityIntent = new Intent("com.duapps.rec.homepage.rec");
        recVisibilityIntent.putExtra("rec_visible", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(recVisibilityIntent);
    }

    /**
     * Applies incremental changes. A null or empty path is ignored. Delete and update broadcasts
     * are dropped while the displayed list is still empty, which is only before it was first
     * built, as in the no-permission state where the list stays empty. A created-video broadcast
     * is then stopped by newVideoComing because no adapter exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsInitialized) {
                return;
            }
            String action = intent.getAction();
            if ("com.pelvalix.recorder.action.VIDEO_CREATED".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                RecorderLog.logInfo(TAG, "onReceive action=" + action + " videoPath=" + videoPath);
                if (!TextUtils.isEmpty(videoPath)) {
                    newVideoComing(videoPath);
                }
            } else if ("com.pelvalix.recorder.action.DELETE_VIDEO".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                RecorderLog.logInfo(TAG, "onReceive action=" + action + " videoPath=" + videoPath);
                if (!TextUtils.isEmpty(videoPath)) {
                    if (mCardInfoList == null || mCardInfoList.size() <= 0) {
                        return;
                    }
                    onDeleteClick(videoPath);
                }
            } else if ("com.pelvalix.recorder.action.ACTION_UPDATE_VIDEO".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                boolean submittedPromoteUrl = intent.getBooleanExtra("key_video_submitted_promote_url", false);
                if (!TextUtils.isEmpty(videoPath)) {
                    if (mCardInfoList == null || mCardInfoList.size() <= 0) {
                        return;
                    }
                    onUpdateVideo(videoPath, submittedPromoteUrl);
                }
            } else if ("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED".equals(action)) {
                updateStoreView();
            } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                String type = intent.getStringExtra("type");
                storagePermissionGranted(type);
            }
        }
    };

    /**
     * Needs a created adapter and bound views. Paths already held as video cards are skipped. The
     * media entity is read on a worker thread, and the lists are only changed back on the main
     * thread. The new card goes into the full list and, when the current tab shows its classify,
     * into the displayed list at the first video index. For example, [classify bar, publish, V1]
     * gives index 2, and [classify bar, publish] with no videos also gives 2. The list then
     * scrolls there so the thumbnail loads.
     */
    private void newVideoComing(final String videoPath) {
        if (mVideoAdapter == null
                || mRecyclerView == null
                || mLoadingView == null
                || mStoreSpace == null) {
            return;
        }

        if (isRepeatVideoPath(videoPath)) {
            RecorderLog.logInfo(TAG, "已存在此地址视频:" + videoPath);
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(videoPath);
                MediaEntity media = MediaEntityProvider.getVideoEntity(getContext(), file);
                if (media != null) {
                    VideoInfo videoInfo = VideoInfoProvider.getVideoInfo(media);
                    if (videoInfo == null) {
                        return;
                    }
                    ThreadHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!LocalVideosFragment.this.isAdded()) {
                                return;
                            }
                            CardInfo cardInfo = new CardInfo();
                            cardInfo.setType(CardInfoManager.DATA_TYPE_VIDEO);
                            cardInfo.setData(videoInfo);
                            // Putting the new video at the first video index places it before the
                            // older videos, while non-video cards already ahead of them stay
                            // first.
                            int index = getNewVideoPosition(mAllCardInfoList);
                            mAllCardInfoList.add(index, cardInfo);

                            // 刷新分类栏的数量 position0
                            initClassifyInfos();
                            mVideoAdapter.notifyItemChanged(0);

                            int curClassify = mVideoAdapter.getCurClassify();
                            if (curClassify == VideoInfo.VIDEO_CLASSIFY_ALL || curClassify == videoInfo.getClassify()) {
                                // 0 或者与当前一致
                                int cardIndex = getNewVideoPosition(mCardInfoList);
                                mCardInfoList.add(cardIndex, cardInfo);
                                mVideoAdapter.notifyItemInserted(cardIndex);
                                // Moves out of HALF_EMPTY when this is the first video shown.
                                showUI(UIState.NORMAL);
                                //滚动RecyclerView确保新视频缩略图能够被加载
                                int scrollToPosition = cardIndex;
                                mRecyclerView.scrollToPosition(scrollToPosition);

                            }
                            updateStoreView();
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the first video or repair card with this path from the full list, then separately
     * finds its displayed index, since filtering and the two header cards make the two indices
     * differ. In batch mode the adapter is also told, so its selection can drop the path.
     */
    private synchronized void onDeleteClick(String videoPath) {
        if (!isAdded() || mVideoAdapter == null || mRecyclerView == null || mLoadingView == null || mStoreSpace == null) {
            return;
        }
        // 1.移除AllInfoList
        CardInfo aboutDeleteCard = null;
        for (CardInfo cardInfo : mAllCardInfoList) {
            if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                VideoInfo videoInfo = (VideoInfo) cardInfo.getData();
                if (TextUtils.equals(videoPath, videoInfo.getPath())) {
                    aboutDeleteCard = cardInfo;
                    break;
                }
            } else if (cardInfo.getType() == CardInfoManager.DATA_TYPE_REPAIR_VIDEO) {
                RepairVideoCard.RepairVideoInfo repairVideoInfo = (RepairVideoCard.RepairVideoInfo) cardInfo.getData();
                if (TextUtils.equals(videoPath, repairVideoInfo.path)) {
                    aboutDeleteCard = cardInfo;
                    break;
                }
            }
        }
        // The tab counts are rebuilt only when a card was found in the full list.
        if (aboutDeleteCard != null) {
            mAllCardInfoList.remove(aboutDeleteCard);
            initClassifyInfos();
            mVideoAdapter.notifyItemChanged(0);
        }

        // 2.移除显示到界面的list
        int position = getPositionWithPath(videoPath);
        if (position != -1) {
            mCardInfoList.remove(position);
            mVideoAdapter.notifyItemRemoved(position);
            // 刷新分类栏的数量 position0
            initClassifyInfos();
            mVideoAdapter.notifyItemChanged(0);

            if (mVideoAdapter.isBatchDeleteMode()) {
                mVideoAdapter.onDeleteVideo(videoPath);
            }
        }

        // This only moves to HALF_EMPTY when the last video goes. It never moves back to NORMAL.
        if (isDataEmpty(mCardInfoList)) {
            showUI(UIState.HALF_EMPTY);
        }
        updateStoreView();
    }

    /**
     * Resolves the file on a worker thread and stops if no media entity or VideoInfo comes back.
     * On the main thread it sets the promote flag on the matching card and redraws only that
     * displayed row.
     */
    private synchronized void onUpdateVideo(final String videoPath, boolean submittedPromoteUrl) {
        if (mVideoAdapter == null || mRecyclerView == null) {
            return;
        }
        ThreadHelper.execute(() -> {
            File file = new File(videoPath);
            MediaEntity media = MediaEntityProvider.getVideoEntity(getContext(), file);
            if (media != null) {
                VideoInfo videoInfo = VideoInfoProvider.getVideoInfo(media);
                if (videoInfo == null) {
                    return;
                }
                ThreadHelper.runOnMain(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    // The full list is scanned too, so the flag is set even when the current tab
                    // hides the video and is still there after a later tab rebuild. Displayed
                    // cards are the same objects, so the second loop mainly finds the row to
                    // refresh.
                    for (CardInfo cardInfo : mAllCardInfoList) {
                        if (cardInfo.getType() != CardInfoManager.DATA_TYPE_VIDEO) {
                            continue;
                        }
                        VideoInfo video = (VideoInfo) cardInfo.getData();
                        if (TextUtils.equals(videoPath, video.getPath())) {
                            video.setSubmittedPromoteUrl(submittedPromoteUrl);
                            break;
                        }
                    }

                    int index = -1;
                    for (int i = 0; i < mCardInfoList.size(); i++) {
                        CardInfo cardInfo = mCardInfoList.get(i);
                        if (cardInfo.getType() != CardInfoManager.DATA_TYPE_VIDEO) {
                            continue;
                        }
                        VideoInfo video = (VideoInfo) cardInfo.getData();
                        if (TextUtils.equals(videoPath, video.getPath())) {
                            index = i;
                            video.setSubmittedPromoteUrl(submittedPromoteUrl);
                            break;
                        }
                    }

                    if (index != -1) {
                        mVideoAdapter.notifyItemChanged(index);
                    }
                });
            }
        });
    }


    /**
     * Returns the first displayed index whose video or repair card has this path, or -1. A header
     * card never matches.
     */
    private int getPositionWithPath(String videoPath) {
        for (int i = 0; i < mCardInfoList.size(); i++) {
            CardInfo info = mCardInfoList.get(i);
            if (info.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                VideoInfo videoInfo = (VideoInfo) info.getData();
                if (TextUtils.equals(videoPath, videoInfo.getPath())) {
                    return i;
                }
            } else if (info.getType() == CardInfoManager.DATA_TYPE_REPAIR_VIDEO) {
                RepairVideoCard.RepairVideoInfo repairVideoInfo = (RepairVideoCard.RepairVideoInfo) info.getData();
                if (TextUtils.equals(videoPath, repairVideoInfo.path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the smallest index holding a video card, or the list size when there is none, which
     * appends the card. The loop does not stop early, but the minimum equals the first match. For
     * example, [classify bar, publish, cloud card, V1] gives 3.
     */
    private int getNewVideoPosition(ArrayList<CardInfo> cardInfos) {
        int position = cardInfos.size();
        for (int i = 0; i < cardInfos.size(); i++) {
            CardInfo cardInfo = cardInfos.get(i);
            if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                position = Math.min(position, i);
            }
        }
        return position;
    }

    /**
     * Only video cards are checked, so a repair card with the same path does not block the new
     * video.
     */
    private boolean isRepeatVideoPath(String videoPath) {
        boolean repeat = false;
        for (int i = 0; i < mAllCardInfoList.size(); i++) {
            CardInfo cardInfo = mAllCardInfoList.get(i);
            if (cardInfo.getType() == CardInfoManager.DATA_TYPE_VIDEO) {
                VideoInfo videoInfo = (VideoInfo) cardInfo.getData();
                if (TextUtils.equals(videoPath, videoInfo.getPath())) {
                    repeat = true;
                    break;
                }
            }
        }
        return repeat;
    }

    /**
     * Registering in onCreate means broadcasts can arrive while no view exists. mIsInitialized and
     * the null checks in the handlers cover that case. This is paired with unregistering in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvalix.recorder.action.VIDEO_CREATED");
        intentFilter.addAction("com.pelvalix.recorder.action.DELETE_VIDEO");
        intentFilter.addAction("com.pelvalix.recorder.action.ACTION_UPDATE_VIDEO");
        intentFilter.addAction("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED");
        intentFilter.addAction("action_storage_permission_granted");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onInvisible() {
        if (mVideoAdapter != null) {
            // The repair guidance window is closed whenever the page is hidden or paused, so it
            // does not stay over another page.
            mVideoAdapter.dismissRepairGuidanceWindow();
        }
        super.onInvisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoAdapter != null) {
            mVideoAdapter.dismissRepairGuidanceWindow();
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the adapter is released, so no broadcast reaches an
        // adapter that has already been released.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        if (mVideoAdapter != null) {
            mVideoAdapter.release();
        }
        super.onDestroy();
    }

    /**
     * Gives each row vertical spacing so two neighbours add up to one full margin between them.
     * The classify bar at position 0 gets none. Position 1 gets a full top and a half bottom, the
     * last row gets a half top and a full bottom, and other rows get half on each side. With a
     * margin of 16, rows are 8 + 8 = 16 apart. With two items, position 1 takes the position-1
     * branch. An odd margin such as 15 halves to 7, leaving 14 between rows.
     */
    private class VideoSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int mMargin;

        VideoSpaceItemDecoration(int margin) {
            mMargin = margin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // hide the first divider
            if (position == 0 || position == RecyclerView.NO_POSITION) {
                return;
            }
            int itemCount = parent.getAdapter().getItemCount();
            if (position == 1) {
                outRect.top = mMargin;
                outRect.bottom = mMargin / 2;
            } else if (position == itemCount - 1) {
                outRect.top = mMargin / 2;
                outRect.bottom = mMargin;
            } else {
                outRect.top = mMargin / 2;
                outRect.bottom = mMargin / 2;
            }

            outRect.left = outRect.right = mMargin;
        }
    }

    @Override
    public String getFragmentAlias() {
        return "本地视屏页面";
    }
}
