/*
 * Shared base for media picker screens: reads picker options from the fragment arguments, builds a
 * MediaPickerAdapter over a directory list, and leaves data loading, the layout manager and list
 * styling to subclasses. Loading starts in onCreate through onInitData, before the view exists, so
 * an empty-state request is stored and applied when the view is created. Listener setters only
 * store values, which reach the adapter in onCreateView. The instance is retained, so the view can
 * be rebuilt while the data and adapter stay.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zensavan.R;
import com.zensavan.base.BaseFragment;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.view.LpEmptyView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择器的Fragment
 */

public abstract class PickerFragment<T extends MediaItem> extends BaseFragment {

    /**
     * Vertical scroll distance in pixels, per scroll callback, above which image loading is
     * paused.
     */
    private static final int SCROLL_THRESHOLD = 30;

    private RequestManager mGlideRequestManager;// 图像加载控制管理器
    protected List<MediaDirectory> mDirectories;
    protected MediaPickerAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    /**
     * Media chosen earlier, passed in through the arguments and handed to the adapter; never null
     * after onCreate.
     */
    private ArrayList<MediaItem> mOriginalPhotos;
    private int mColumn;

    protected OnDirsListUpdateListener mUpdateClickListener;
    private MediaPickerAdapter.OnItemClickListener mItemClickListener;
    private MediaPickerAdapter.OnItemCheckListener mItemCheckListener;
    private MediaPickerAdapter.OnPreviewListener mPreviewListener;
    private ViewStub mEmptyView;
    private boolean mShowEmpty = false;
    private int mIconRes;
    private int mMsgRes;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, which is why onDestroyView drops only view
        // references.
        setRetainInstance(true);
        mGlideRequestManager = Glide.with(this);
        mDirectories = new ArrayList<>();
        // getArguments() must be non-null here; each option falls back to a default when its key
        // is missing.
        mOriginalPhotos = getArguments().getParcelableArrayList("ORIGINAL_MEDIAS");

        if (mOriginalPhotos == null) {
            mOriginalPhotos = new ArrayList<>();
        }
        mColumn = getArguments().getInt("column", 3);
        boolean showCamera = getArguments().getBoolean("SHOW_CAMERA", true);
        boolean isSingleSelect = getArguments().getBoolean("MAX_RESTRICT", true);
        int selectCount = getArguments().getInt("MAX_COUNT");

        mAdapter = new MediaPickerAdapter(getContext(), mDirectories, mOriginalPhotos, mGlideRequestManager);
        // Single selection needs both MAX_RESTRICT and a count of at most 1: MAX_COUNT 9 gives
        // multi-select, while a missing MAX_COUNT reads as 0 and gives single select when
        // MAX_RESTRICT is true or absent.
        mAdapter.setSingleSelect(isSingleSelect && selectCount <= 1);
        mAdapter.setShowCamera(showCamera);
        mAdapter.setColumnCount(mColumn);

        boolean previewEnable = getArguments().getBoolean("PREVIEW_ENABLED", true);
        mAdapter.setPreviewEnable(previewEnable);
        // Runs before any view exists, so a toggleEmptyView call made while loading only records
        // the state.
        onInitData();
    }


    /**
     * 只保留仍在给定列表中的已选媒体
     */
    protected void updateSelectedList(List<MediaItem> data) {
        // Null or empty data leaves the selection unchanged. Kept items stay in selection order,
        // and an item equal to several entries in data is added once per match. The result is
        // built in a separate list, then the selection is cleared and refilled.
        if (data != null && data.size() > 0) {
            List<T> datas = new ArrayList<>();
            List<MediaItem> selectedMedias = mAdapter.getSelectedMedia();
            for (int index = 0; index < selectedMedias.size(); index++) {
                for (int subIndex = 0; subIndex < data.size(); subIndex++) {
                    if (data.get(subIndex).equals(selectedMedias.get(index))) {
                        datas.add((T) selectedMedias.get(index));
                    }
                }
            }
            mAdapter.getSelectedMedia().clear();
            mAdapter.getSelectedMedia().addAll(datas);
        }
    }

    protected abstract void setRecyclerViewStyle(RecyclerView recyclerView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.__picker_fragment_photo_picker, container, false);
        mRecyclerView = contentView.findViewById(R.id.rv_photos);
        // The column count, default 3, goes to the subclass's layout manager.
        mRecyclerView.setLayoutManager(createLayoutManager(getContext(), mColumn));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        setRecyclerViewStyle(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 判断大于一定值, 如果大，进行暂停
                super.onScrolled(recyclerView, dx, dy);
                // Example: a callback with dy 45 pauses requests, and one with dy 12 resumes them.
                if (Math.abs(dy) > SCROLL_THRESHOLD) {
                    mGlideRequestManager.pauseRequests();
                } else {
                    mGlideRequestManager.resumeRequests();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    // Idle always resumes, so loading restarts even when the last callback before
                    // stopping was above the threshold.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // 当进入空闲状态时才进行变化
                        mGlideRequestManager.resumeRequests();
                        break;
                    default:
                        break;
                }
            }
        });
        // Listeners reach the adapter only here, so their setters must be called before
        // onCreateView.
        mAdapter.setOnItemClickListener(mItemClickListener);
        mAdapter.setOnItemCheckListener(mItemCheckListener);
        mAdapter.setOnPreviewListener(mPreviewListener);
        return contentView;
    }

    public abstract void onInitData();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toggleEmptyView(mShowEmpty);
    }

    /**
     * Icon and message are applied only when the stub is first inflated, so they must be set
     * before the first toggleEmptyView(true) that finds a view.
     */
    protected void setEmptyViewRes(int icon, int message) {
        if (mIconRes != icon) {
            mIconRes = icon;
        }
        if (mMsgRes != message) {
            mMsgRes = message;
        }
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context, int columnsCount);

    /**
     * Same pattern as the online music screen: the request is always recorded, the stub is
     * inflated once, and later calls only toggle visibility.
     */
    protected void toggleEmptyView(boolean show) {
        mShowEmpty = show;
        if (show) {
            if (mEmptyView == null) {
                View emptyView = getView();
                if (emptyView != null) {
                    mEmptyView = (ViewStub) emptyView.findViewById(R.id.durec_empty_view);
                    LpEmptyView inflated = (LpEmptyView) mEmptyView.inflate();
                    inflated.setIcon(mIconRes);
                    inflated.setMessage(mMsgRes);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view goes away but the retained fragment does not; forgetting the stub makes the
        // next view look up its own.
        mEmptyView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every directory must still hold a non-null item list here, since getMediaItems() is
        // cleared before being set to null.
        if (mDirectories != null) {
            for (MediaDirectory directory : mDirectories) {
                directory.getMediaItems().clear();
                directory.setMediaItems(null);
            }
            mDirectories.clear();
        }
    }

    @Override
    public String getFragmentAlias() {
        return "图片预览页面Fragment";
    }

    /**
     * Stored in the protected mUpdateClickListener for subclasses to use.
     */
    public interface OnDirsListUpdateListener<T extends MediaItem> {

        void onUpdate(List<MediaDirectory<T>> dirs);
    }

    public interface OnRefreshListListener<T extends MediaItem> {

        void onRefresh(int pos, MediaDirectory<T> directory);
    }

    public MediaPickerAdapter getMediaPickerAdapter() {
        return mAdapter;
    }

    public void setOnDirsListUpdateListener(OnDirsListUpdateListener listener) {
        mUpdateClickListener = listener;
    }

    public void setOnItemCheckListener(MediaPickerAdapter.OnItemCheckListener listener) {
        mItemCheckListener = listener;
    }

    public void setOnItemClickListener(MediaPickerAdapter.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnPreviewListener(MediaPickerAdapter.OnPreviewListener listener) {
        mPreviewListener = listener;
    }
}
