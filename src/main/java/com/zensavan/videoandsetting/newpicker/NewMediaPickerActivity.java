/*
 * Shows media items of one type, picked by the launching intent, in a three-column grid, lets the
 * user narrow the grid by folder from a popup list, and reports the selection through static
 * listeners. onCreate reads the intent, builds the views and asks MediaPickerDateProvider for
 * items; its callback fills the lists, builds the folder entries and creates the adapter.
 * mAllPickerInfos keeps every loaded item, while mPickerInfos is the subset on screen and is the
 * same list object the grid adapter holds, so switching folders only refills it and notifies. The
 * static setters must run before each launch, because finishing clears them.
 */
package com.zensavan.videoandsetting.newpicker;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.GlideUtils;
import com.zensavan.base.BaseActivity;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.newpicker.adapter.NewMediaPickerAdapter;
import com.zensavan.videoandsetting.newpicker.data.MediaPickerDateProvider;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.view.LpEmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewMediaPickerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "NewMediaPickerActivity";

    private static final int GRID_SPAN_COUNT = 3;

    /**
     * Media type from the "data_type" extra: 0, 1 or 2 choose the title, the provider call and
     * whether a videos-only folder entry exists.
     */
    private int mDataType;
    /**
     * Value of the "function" extra; only 2 selects a count text for the done button.
     */
    private int mFunction;

    /**
     * Both default to -1 when the extra is absent; mMinCount -1 leaves the done button enabled for
     * any count.
     */
    private int mMaxCount;
    private int mMinCount;

    private boolean mSingleSelected;
    private boolean mMultiSelected;

    private View mToolbarBack;
    private TextView mToolbarTitle;
    private TextView mDoneView;

    private View mFilterView;
    private TextView mFolderText;
    private View mCoverView;

    private RecyclerView mRecyclerView;

    /**
     * Pixel height of one folder row, used to size the popup.
     */
    private int mFolderItemHeight;

    /**
     * Maximum number of folder rows the popup shows without scrolling.
     */
    private static final int MAX_FOLDER_COUNT = 5;
    private ListPopupWindow mFolderFilterPopupWindow;
    /**
     * Every item from the provider, the source that folder switches filter from.
     */
    private ArrayList<NewPickerInfo> mAllPickerInfos = new ArrayList<>();
    private ArrayList<NewPickerInfo> mPickerInfos = new ArrayList<>();
    /**
     * One entry per folder plus the leading synthetic entries; the popup adapter holds this same
     * list object.
     */
    private ArrayList<NewPickerInfo> mFolderFilterInfos = new ArrayList<>();

    private NewMediaPickerAdapter mMediaPickerAdapter;

    /**
     * These are static so the caller can set them before starting the activity. onDestroy clears
     * them when the picker is finishing, so each launch must set them again.
     */
    private static NewMediaPicker.OnSingleItemClickListener sSingleItemClickListener;
    private static NewMediaPicker.OnMultipleItemClickListener sMultipleItemClickListener;
    private static NewMediaPicker.IMediaPickerCallback sCallback;

    private LpEmptyView mEmptyView;


    public static void setOnSingleItemClickListener(NewMediaPicker.OnSingleItemClickListener listener) {
        sSingleItemClickListener = listener;
    }

    public static void setOnMultipleItemClickListener(NewMediaPicker.OnMultipleItemClickListener listener) {
        sMultipleItemClickListener = listener;
    }

    public static void setCallback(NewMediaPicker.IMediaPickerCallback listener) {
        sCallback = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without both required extras the activity finishes before any layout is set, so no view
        // fields are initialized.
        if (!handleIntent()) {
            finish();
        } else {
            setContentView(R.layout.durec_new_media_picker_layout);
            initView();
            initData();
        }
    }

    /**
     * Returns false for a missing intent or a missing "data_type" or "function"; the counts and
     * selection flags are optional.
     */
    private boolean handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        mDataType = intent.getIntExtra("data_type", -1);
        mFunction = intent.getIntExtra("function", -1);
        if (mDataType == -1 || mFunction == -1) {
            return false;
        }

        mMaxCount = intent.getIntExtra("max_count", -1);
        mMinCount = intent.getIntExtra("min_count", -1);

        mSingleSelected = intent.getBooleanExtra("single_select", false);
        mMultiSelected = intent.getBooleanExtra("multi_select", false);

        return true;
    }

    private void initView() {
        mToolbarBack = findViewById(R.id.new_picker_toolbar_back);
        mToolbarBack.setOnClickListener(this);

        mToolbarTitle = findViewById(R.id.new_picker_toolbar_title);
        mToolbarTitle.setText(getTitleWithType());
        mCoverView = findViewById(R.id.new_media_picker_cover);

        mDoneView = findViewById(R.id.new_picker_toolbar_done_btn);
        // The done button is only shown and wired in multi-select mode; otherwise it keeps the
        // visibility the layout gives it.
        if (mMultiSelected) {
            mDoneView.setVisibility(View.VISIBLE);
            mDoneView.setOnClickListener(this);
            setDoneViewText(0);
        }

        mRecyclerView = findViewById(R.id.new_media_picker_content);
        GridLayoutManager layoutManager = new GridLayoutManager(this, GRID_SPAN_COUNT);
        mRecyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The margin is applied on all four sides of every cell, so adjacent cells are
                // separated by twice this value.
                int margin = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
                outRect.set(margin, margin, margin, margin);
            }
        };
        mRecyclerView.addItemDecoration(itemDecoration);

        initFolderFilter();
    }

    private String getTitleWithType() {
        if (mDataType == 0) {
            return getString(R.string.durec_all_videos);
        } else if (mDataType == 1) {
            return getString(R.string.durec_all_images);
        } else if (mDataType == 2) {
            return getString(R.string.durec_videos_and_images);
        }
        // An unknown data type gives an empty title.
        return "";
    }

    private String getDefaultFolderTitleWithType() {
        return getTitleWithType();
    }

    /**
     * Returns -1 when the done button is gone and 0 when no text applies to this type and
     * function; setDoneViewText ignores both.
     */
    private int getDoneViewTextResId() {
        if (mDoneView.getVisibility() == View.GONE) {
            return -1;
        }

        if (mDataType == 0) {
            if (mFunction == 2) {
                return R.string.durec_merge_media_done_count_title;
            }
        } else if (mDataType == 1) {
            if (mFunction == 2) {
                return R.string.durec_media_picker_done_with_count;
            }
        } else if (mDataType == 2) {
            if (mFunction == 2) {
                return R.string.durec_merge_media_done_count_title;
            }
        }

        return 0;
    }

    private void initFolderFilter() {
        mFilterView = findViewById(R.id.new_media_picker_filter_layout);
        mFolderText = findViewById(R.id.new_media_picker_filter_text);
        mFolderText.setText(getDefaultFolderTitleWithType());
        mFilterView.setOnClickListener(this);

        // Read once here so adjustHeight can multiply it without going back to resources.
        mFolderItemHeight = getResources().getDimensionPixelOffset(R.dimen.durec_picker_item_folder_height);
    }

    /**
     * Any data type other than 0, 1 or 2 loads nothing, leaving an empty grid and no empty view.
     */
    private void initData() {
        if (mDataType == 0) {
            MediaPickerDateProvider.getAllVideo(this, infos -> onResultCallback(infos));
        } else if (mDataType == 1) {
            MediaPickerDateProvider.getAllImage(this, infos -> onResultCallback(infos));
        } else if (mDataType == 2) {
            MediaPickerDateProvider.getAllVideoAndImage(this, infos -> onResultCallback(infos));
        }
    }

    private void onResultCallback(ArrayList<NewPickerInfo> infos) {
        // On a null or empty result the previous lists and adapter are left as they were and only
        // the empty view is shown.
        if (infos == null || infos.isEmpty()) {
            showEmptyView();
            return;
        }

        if(mEmptyView != null){
            mEmptyView.setVisibility(View.GONE);
        }

        // Both lists are refilled in place rather than replaced, since the grid adapter and later
        // folder switches keep these same references.
        mAllPickerInfos.clear();
        mAllPickerInfos.addAll(infos);

        mPickerInfos.clear();
        mPickerInfos.addAll(infos);

        // Must follow the refill, and relies on the non-empty check above because the synthetic
        // entries read the first item's path.
        readyFolderFilterInfos();
        initAdapter();
        mMediaPickerAdapter.notifyDataSetChanged();
    }

    private void showEmptyView(){
        if (mEmptyView == null) {
            // The ViewStub inflates only once; later calls reuse the stored view.
            mEmptyView = (LpEmptyView) ((ViewStub) findViewById(R.id.durec_empty_view)).inflate();
            mEmptyView.setIcon(R.drawable.durec_no_video_icon);
            mEmptyView.setMessage(R.string.durec_no_available_video);
        }
        mEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Groups items by folder name with a linear scan, so two items with a null name fall into one
     * group. For example, items in folders A, B, A give entries A with 2 and B with 1, each
     * showing the path of its folder's first item.
     */
    private void readyFolderFilterInfos() {
        mFolderFilterInfos.clear();

        for (NewPickerInfo info : mAllPickerInfos) {
            boolean isAdd = false;
            for (NewPickerInfo folderFilterInfo : mFolderFilterInfos) {
                if (TextUtils.equals(folderFilterInfo.getFolderName(), info.getFolderName())) {
                    folderFilterInfo.setFolderFileSize(folderFilterInfo.getFolderFileSize() + 1);
                    isAdd = true;
                    break;
                }
            }

            if (!isAdd) {
                NewPickerInfo folderFilterInfo = new NewPickerInfo();
                folderFilterInfo.setPath(info.getPath());
                folderFilterInfo.setFolderName(info.getFolderName());
                folderFilterInfo.setFolderFileSize(1);
                mFolderFilterInfos.add(folderFilterInfo);
            }
        }

        // Ordered by getFolderOrder; Collections.sort is stable, so entries with equal order keep
        // first-seen order.
        Collections.sort(mFolderFilterInfos, (first, second) -> Integer.compare(first.getFolderOrder(), second.getFolderOrder()));

        // The overall entry goes in first at index 0, then the videos entry at index 1, pushing
        // real folders down; for A and B with data type 2 the popup reads all (3), videos, A, B.
        addAllVideoAndImageItem();
        addAllVideoItem();
    }

    private void addAllVideoAndImageItem() {
        NewPickerInfo allPickerInfo = new NewPickerInfo();
        // The entry's cover is the first loaded item's path and its count is the size of the whole
        // list.
        allPickerInfo.setPath(mAllPickerInfos.get(0).getPath());
        allPickerInfo.setFolderName(getDefaultFolderTitleWithType());
        allPickerInfo.setFolderFileSize(mAllPickerInfos.size());
        mFolderFilterInfos.add(0, allPickerInfo);
    }

    private void addAllVideoItem() {
        // Only types 0 and 2 get this entry, which is why switchFolder treats index 1 specially
        // only for those types.
        if (mDataType == 0 || mDataType == 2) {
            int size = 0;
            for (NewPickerInfo info : mAllPickerInfos) {
                if (info.isVideo()) {
                    size++;
                }
            }
            NewPickerInfo allPickerInfo = new NewPickerInfo();
            allPickerInfo.setPath(mAllPickerInfos.get(0).getPath());
            allPickerInfo.setFolderName(getString(R.string.durec_all_videos));
            allPickerInfo.setFolderFileSize(size);
            // Inserted at index 1, after the overall entry already placed at 0.
            mFolderFilterInfos.add(1, allPickerInfo);
        }
    }

    private void initAdapter() {
        // The adapter is created once; later results only refill mPickerInfos and notify.
        if (mMediaPickerAdapter == null) {
            mMediaPickerAdapter = new NewMediaPickerAdapter(this, mPickerInfos, calculateThumbSize(), mSingleSelected, mMaxCount);
            mMediaPickerAdapter.setIPickerMediaCallback((ArrayList<NewPickerInfo> infos, NewPickerInfo pickerInfo, boolean isChecked) -> onPickerSelectedImpl(infos, pickerInfo, isChecked));
            mRecyclerView.setAdapter(mMediaPickerAdapter);
        }
    }

    /**
     * Routes a tap to the single or multiple handler; with neither flag set it returns true
     * without doing anything else.
     */
    private boolean onPickerSelectedImpl(ArrayList<NewPickerInfo> infos, NewPickerInfo pickerInfo, boolean isChecked) {
        if (mSingleSelected) {
            return onSingleSelect(infos, pickerInfo, isChecked);
        } else if (mMultiSelected) {
            return onMultipleSelect(infos, pickerInfo, isChecked);
        }
        return true;
    }

    private boolean onSingleSelect(ArrayList<NewPickerInfo> infos, NewPickerInfo pickerInfo, boolean isChecked) {
        // A listener that returns true consumes the tap, and false is returned to the adapter;
        // otherwise the tapped item is appended to the passed list and delivered at once,
        // finishing the activity.
        if (sSingleItemClickListener != null && sSingleItemClickListener.onItemClick(infos, pickerInfo, isChecked)) {
            return false;
        } else {
            infos.add(pickerInfo);
            onDoneViewClickImpl(infos);
            return true;
        }
    }

    private boolean onMultipleSelect(ArrayList<NewPickerInfo> infos, NewPickerInfo pickerInfo, boolean isChecked) {
        if (sMultipleItemClickListener != null && sMultipleItemClickListener.onItemClick(infos, pickerInfo, isChecked)) {
            return false;
        } else {
            // The count is the list size adjusted by this toggle: with 2 in the list, checking a
            // third gives 3, and with mMinCount 3 that enables the done button.
            int size = infos.size();
            if (isChecked) {
                size += 1;
            } else {
                size -= 1;
            }

            mDoneView.setEnabled(size >= mMinCount);
            setDoneViewText(size);

            return true;
        }
    }

    private void setDoneViewText(int size) {
        int resId = getDoneViewTextResId();
        // Only a positive resource id is formatted, with the current count and mMaxCount as the
        // two arguments.
        if (resId > 0) {
            mDoneView.setText(getString(resId, size, mMaxCount));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mToolbarBack) {
            onBackPressed();
        } else if (v == mDoneView) {
            // Passing null makes the done handler fetch the selection from the adapter.
            onDoneViewClickImpl(null);
        } else if (v == mFilterView) {
            onFilterViewClickImpl();
        }
    }

    /**
     * Sends the given list, or the adapter's selection when null, to the callback and then
     * finishes; with no adapter yet the callback gets null.
     */
    private void onDoneViewClickImpl(ArrayList<NewPickerInfo> infos) {
        if (infos == null) {
            infos = getSelectedInfos();
        }

        if (sCallback != null) {
            sCallback.onResult(infos);
        }
        finish();
    }

    private void onFilterViewClickImpl() {
        // The popup is built lazily on first use, so it must exist before isShowing is checked.
        initPopupWindow();
        if (mFolderFilterPopupWindow.isShowing()) {
            mFolderFilterPopupWindow.dismiss();
        } else {
            adjustHeight();
            // The cover is shown with the popup and hidden again by the popup's dismiss listener.
            mCoverView.setVisibility(View.VISIBLE);
            mFolderFilterPopupWindow.show();
        }
    }

    /**
     * Caps the popup at MAX_FOLDER_COUNT rows: 8 entries give 5 row heights, 3 entries give 3.
     */
    public void adjustHeight() {
        int count = mFolderFilterInfos.size();
        count = count >= MAX_FOLDER_COUNT ? MAX_FOLDER_COUNT : count;
        mFolderFilterPopupWindow.setHeight(count * mFolderItemHeight);
    }

    private void initPopupWindow() {
        if (mFolderFilterPopupWindow == null) {
            mFolderFilterPopupWindow = new ListPopupWindow(this);
            mFolderFilterPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            mFolderFilterPopupWindow.setAnchorView(mFilterView);
            // The adapter wraps mFolderFilterInfos itself, so the popup lists whatever that list
            // holds when it is shown.
            mFolderFilterPopupWindow.setAdapter(new FolderFilterAdapter(mFolderFilterInfos));
            mFolderFilterPopupWindow.setModal(true);
            mFolderFilterPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mFolderFilterPopupWindow.setDropDownGravity(Gravity.BOTTOM);
            mFolderFilterPopupWindow.setOnItemClickListener((adapterView, view, i, l) -> {
                // The clicked position indexes straight into mFolderFilterInfos, matching the
                // order built in readyFolderFilterInfos.
                switchFolder(i, mFolderFilterInfos.get(i).getFolderName());
                mFolderFilterPopupWindow.dismiss();
            });

            mFolderFilterPopupWindow.setOnDismissListener(() -> mCoverView.setVisibility(View.GONE));
        }
    }

    /**
     * Index 0 shows every item, index 1 shows videos for types 0 and 2, and any other index
     * matches items by folder name; each branch then refreshes the grid and both titles.
     */
    private void switchFolder(int index, String folderName) {
        mPickerInfos.clear();

        // For data type 1, index 1 is a real folder and is handled by name matching below.
        if (index == 0) {
            mPickerInfos.addAll(mAllPickerInfos);
        } else if (index == 1 && (mDataType == 0 || mDataType == 2)) {
            for (NewPickerInfo info : mAllPickerInfos) {
                if (info.isVideo()) {
                    mPickerInfos.add(info);
                }
            }

            mMediaPickerAdapter.notifyDataSetChanged();
            mToolbarTitle.setText(folderName);
            mFolderText.setText(folderName);

            return;
        } else {
            for (NewPickerInfo info : mAllPickerInfos) {
                if (TextUtils.equals(info.getFolderName(), folderName)) {
                    mPickerInfos.add(info);
                }
            }
        }

        mMediaPickerAdapter.notifyDataSetChanged();
        mToolbarTitle.setText(folderName);
        mFolderText.setText(folderName);
    }

    private Size calculateThumbSize() {
        // Fits three cells across the screen: with a screen width of 1080 and a margin of 6, the
        // width is (1080 - 24) / 3 = 352.
        int requestWidth = DeviceInfo.getScreenWidth(this);

        int originWidth = getResources().getDimensionPixelSize(R.dimen.durec_picker_video_item_width);
        // Only type 0 uses the separate video item height; other types use square cells.
        int originHeight = mDataType == 0 ? getResources().getDimensionPixelSize(R.dimen.durec_picker_video_item_height) : originWidth;
        int thumbWidth = (requestWidth - getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin) * 4) / GRID_SPAN_COUNT;
        // keep the original item aspect ratio
        int thumbHeight = originHeight * thumbWidth / originWidth;

        return new Size(thumbWidth, thumbHeight);
    }

    public ArrayList<NewPickerInfo> getSelectedInfos() {
        // Null until the first non-empty result has created the adapter.
        return mMediaPickerAdapter != null ? mMediaPickerAdapter.getSelectedInfos() : null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The selection is read after the default back handling; the callback gets null only when
        // nothing is selected, and gets no call otherwise.
        ArrayList<NewPickerInfo> infos = getSelectedInfos();
        if (infos == null || infos.isEmpty()) {
            if (sCallback != null) {
                sCallback.onResult(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listeners survive a destroy that is not a finish, such as a configuration change,
        // and are cleared only when the picker actually closes.
        if (isFinishing()) {
            sSingleItemClickListener = null;
            sMultipleItemClickListener = null;
            sCallback = null;
        }
    }

    @Override
    public String getActivityAlias() {
        return TAG;
    }

    /**
     * Lists folder entries in the popup, each row showing a cover, the folder name and its item
     * count.
     */
    class FolderFilterAdapter extends BaseAdapter {
        private List<NewPickerInfo> filterInfos;

        FolderFilterAdapter(List<NewPickerInfo> infos) {
            this.filterInfos = infos;
        }

        @Override
        public int getCount() {
            return filterInfos.size();
        }

        @Override
        public NewPickerInfo getItem(int i) {
            return filterInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids come from getId of each entry, including the synthetic entries built by
            // readyFolderFilterInfos.
            return filterInfos.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled; the holder is stored in the view's tag so finding child views
            // happens only on inflation.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.__picker_item_directory, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.bindData(filterInfos.get(i));
            return view;
        }

        class ViewHolder {
            private ImageView ivCover;
            private TextView tvName;
            private TextView tvCount;

            public ViewHolder(View rootView) {
                ivCover = rootView.findViewById(R.id.iv_dir_cover);
                tvName = rootView.findViewById(R.id.tv_dir_name);
                tvCount = rootView.findViewById(R.id.tv_dir_count);
            }

            public void bindData(NewPickerInfo info) {
                // Glide loads the entry's path into the cover, first with a thumbnail at one tenth
                // of the size, showing the placeholder until an image arrives.
                GlideUtils.with(NewMediaPickerActivity.this)
                        .load(info.getPath())
                        .placeholder(R.drawable.durec_local_video_placeholder)
                        .thumbnail(0.1f)
                        .into(ivCover);

                tvName.setText(info.getFolderName());
                tvCount.setText(String.valueOf(info.getFolderFileSize()));
            }
        }
    }
}
