/*
 * A horizontal strip of background picture choices, shown in a RecyclerView with a small centered
 * spinner while the list is being built. setVideoInfo hands the building to ThreadHelper.execute,
 * where initData fills mLoadingList under mLoadLock in a fixed order: add button, "no background"
 * entry, up to ten newest local .jpg files, the video's frame, then the recommended drawables.
 * ThreadHelper.runOnMain then swaps that list into mPictureList and refreshes the adapter.
 * Selection is an isSelected flag on each PictureInfo. A click clears every flag, sets the clicked
 * one, tells the listener, redraws and scrolls to it, while the add entry opens a media picker
 * instead.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.toolview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zensavan.R;
import com.zensavan.util.MediaCacheKey;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.picker.MediaPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PicturesShowView extends FrameLayout {
    /**
     * PictureInfo.type holds one of these values, and both fillData and onItemClicked branch on
     * it; LOCAL_SELECT entries show an in-memory bitmap, and initData never creates one.
     */
    public static final int PICTURE_TYPE_ADD = 0;
    public static final int PICTURE_TYPE_FIRST_FRAME = 1;
    public static final int PICTURE_TYPE_RECOMMENDED = 2;
    public static final int PICTURE_TYPE_LOCAL = 3;
    public static final int PICTURE_TYPE_LOCAL_SELECT = 4;
    public static final int PICTURE_TYPE_UNSELECT = 5; // 增加一个类型，不选择，
    /**
     * Caps how many local pictures enter the list; the sort in addLocalImage makes these the
     * newest ones.
     */
    private static final int LOCAL_PICTURE_MAX_COUNT = 10;
    private static final int PRE_LOCAL_PICTURE_COUNT = 2;
    /**
     * Side of the square spinner in dp, turned into pixels by dp2px.
     */
    private static final int PROGRESS_BAR_SIZE = 20;
    /**
     * The list the adapter reads; setVideoInfo replaces it only inside its main-thread callback.
     */
    private ArrayList<PictureInfo> mPictureList = new ArrayList<>();
    /**
     * Scratch list that initData rebuilds; reading it under mLoadLock keeps one load from picking
     * up a list another load is still filling.
     */
    private ArrayList<PictureInfo> mLoadingList;
    private final Object mLoadLock = new Object();
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private OnSelectedListener mListener;
    private PictureAdapter mAdapter;

    /**
     * Recommended drawables in display order; a chosen recommended picture is matched against
     * these by resId.
     */
    private int[] mRecommendedArray = {R.drawable.dure_background_picture_1,
            R.drawable.dure_background_picture_2,
            R.drawable.dure_background_picture_3,
            R.drawable.dure_background_picture_4,
            R.drawable.dure_background_picture_5,
            R.drawable.dure_background_picture_6,
            R.drawable.dure_background_picture_7,
            R.drawable.dure_background_picture_8,
            R.drawable.dure_background_picture_9, R.drawable.dure_background_picture_10};
    private Context mContext;
    /**
     * Number of local .jpg files found, counted before the ten-item cap.
     */
    private int mLocalBGCount;

    public PicturesShowView(Context context) {
        this(context, null);
    }

    public PicturesShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicturesShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * The spinner is added after the recycler so it draws on top of it, centered; it stays hidden
     * until a load starts.
     */
    private void initView() {
        mRecyclerView = new RecyclerView(mContext);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false));
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setVisibility(View.GONE);
        addView(mRecyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutParams params = new LayoutParams(dp2px(PROGRESS_BAR_SIZE),
                dp2px(PROGRESS_BAR_SIZE));
        params.gravity = Gravity.CENTER;
        addView(mProgressBar, params);
    }

    /**
     * The adapter is created lazily, so the recycler has none until the first load finishes; later
     * loads only refresh it.
     */
    private void notifyDataSetChanged() {
        if (mAdapter == null) {
            mAdapter = new PictureAdapter();
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Touches the progress bar directly, so it must be called on the main thread like any Android
     * view update.
     */
    public void setVideoInfo(String path, long position, PictureInfo chosen) {
        mProgressBar.setVisibility(View.VISIBLE);
        ThreadHelper.execute(() -> {
            ArrayList<PictureInfo> list;
            // initData and the read of mLoadingList happen as one step, so a second load cannot
            // reset the field between them.
            synchronized (mLoadLock) {
                initData(path, position, chosen);
                // Captured into a local so the main-thread callback uses this load's list, not
                // whatever the field holds later.
                list = mLoadingList;
            }
            ThreadHelper.runOnMain(() -> {
                mPictureList = list;
                mProgressBar.setVisibility(View.GONE);
                notifyDataSetChanged();
            });
        });
    }

    /**
     * The call order fixes the positions: with three local files, add is at 0, unselect at 1,
     * locals at 2 to 4, the frame at 5 and recommended at 6 to 15, sixteen entries in all.
     */
    private void initData(String path, long position, PictureInfo chosen) {
        mLoadingList = new ArrayList<>();
        addAddButton();
        addUnSelectButton(chosen); // 添加一个不选择的按钮
        addLocalImage(chosen);
        addFirstFrameBitmap(path, position, chosen);
        addRecommendImage(chosen);
    }

    private void addFirstFrameBitmap(String path, long position, PictureInfo chosen) {
        PictureInfo pictureInfo = new PictureInfo();
        pictureInfo.type = PICTURE_TYPE_FIRST_FRAME;
        pictureInfo.path = path;
        pictureInfo.position = position;
        // The frame entry counts as chosen whenever the chosen type is FIRST_FRAME; path and
        // position are not compared.
        if (chosen != null && chosen.type == PICTURE_TYPE_FIRST_FRAME) {
            pictureInfo.isSelected = true;
        }
        mLoadingList.add(pictureInfo);
    }

    private void addRecommendImage(PictureInfo chosen) {
        for (int resId : mRecommendedArray) {
            PictureInfo pictureInfo = new PictureInfo();
            pictureInfo.type = PICTURE_TYPE_RECOMMENDED;
            pictureInfo.resId = resId;
            if (chosen != null && chosen.type == PICTURE_TYPE_RECOMMENDED
                    && chosen.resId == resId) {
                pictureInfo.isSelected = true;
            }
            mLoadingList.add(pictureInfo);
        }
    }

    private void addLocalImage(PictureInfo chosen) {
        ArrayList<PictureInfo> localList = new ArrayList<>();
        // Empty directory entries are skipped, and listFiles returns null when the path is not a
        // readable directory, so those are skipped too.
        List<String> dirList = RecordSpace.BackgroundPictureSpace.getPaths();
        for (String dirPath : dirList) {
            if (TextUtils.isEmpty(dirPath)) {
                continue;
            }
            File dir = new File(dirPath);
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) {
                continue;
            }
            for (File file : files) {
                String path = file.getAbsolutePath();
                // endsWith is case sensitive, so only regular files ending in lowercase ".jpg" are
                // kept; "a.JPG" or "a.png" are skipped.
                if (!file.isFile() || !path.endsWith(".jpg")) {
                    continue;
                }
                PictureInfo pictureInfo = new PictureInfo();
                pictureInfo.type = PICTURE_TYPE_LOCAL;
                pictureInfo.path = path;
                pictureInfo.lastModified = new File(path).lastModified();
                if (chosen != null && chosen.type == PICTURE_TYPE_LOCAL && TextUtils.equals(chosen.path, path)) {
                    pictureInfo.isSelected = true;
                }
                localList.add(pictureInfo);
            }
        }
        // Newest first: the long difference is clamped to -1..1 before the int cast. For example,
        // o2 modified 5000 ms after o1 gives 5000, clamped to 1, so o2 sorts ahead.
        Collections.sort(localList, (o1, o2) -> {
            long result = o2.lastModified - o1.lastModified;
            return (int)Math.max(Math.min(result, 1), -1);
        });

        // i and count advance together, so this takes the first ten sorted entries, the ten
        // newest.
        for (int i = 0, count = 0; i < localList.size() && count < LOCAL_PICTURE_MAX_COUNT; i++, count++) {
            PictureInfo info = localList.get(i);
            mLoadingList.add(info);
        }
        mLocalBGCount = localList.size();
        localList.clear();
    }

    private void addAddButton() {
        PictureInfo pictureInfo = new PictureInfo();
        pictureInfo.type = PICTURE_TYPE_ADD;
        mLoadingList.add(pictureInfo);
    }

    private void addUnSelectButton(PictureInfo chosen) {
        PictureInfo unSelect = new PictureInfo();
        unSelect.type = PICTURE_TYPE_UNSELECT;
        // The "no background" entry is marked selected exactly when no chosen picture was passed.
        unSelect.isSelected = chosen == null;
        mLoadingList.add(unSelect);
    }

    /**
     * Returns early until the first load has created the adapter; passing false lets a caller set
     * a new flag and refresh once.
     */
    public void unSelectAllItem(boolean needNotify) {
        if (mPictureList == null || mAdapter == null) {
            return;
        }
        for (PictureInfo info : mPictureList) {
            info.isSelected = false;
        }
        if (needNotify) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds mPictureList entries by position with a single view type for every kind of entry.
     */
    private class PictureAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_video_edit_bg_recycler_item, parent, false);
            return new PictureHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PictureHolder pH = (PictureHolder) holder;
            pH.fillData(mPictureList.get(position));
        }

        @Override
        public int getItemCount() {
            return mPictureList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * One thumbnail cell; info keeps the entry last bound so the click handler acts on what is
     * shown.
     */
    class PictureHolder extends RecyclerView.ViewHolder {
        private View mContainer;
        private ImageView picture;
        private View mMask;
        private ImageView dynamicIcon;
        private PictureInfo info;

        PictureHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.durec_bg_picture_show_item_container);
            picture = itemView.findViewById(R.id.durec_bg_picture_show_item_picture);
            mMask = itemView.findViewById(R.id.durec_bg_picture_show_item_mask);
            dynamicIcon = itemView.findViewById(R.id.durec_bg_picture_show_item_dynamic_icon);
            mContainer.setOnClickListener(v -> {
                // NO_POSITION appears while the holder is being removed or laid out, and such
                // clicks are ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (info == null) {
                    return;
                }
                onItemClicked(info, position);
            });
        }

        /**
         * The add entry leaves selection as it is. Clicking the entry already selected returns at
         * once, so the listener is not told twice about the same choice. For any other entry,
         * flags are cleared without a refresh, the new flag is set, and one notifyDataSetChanged
         * redraws every mask.
         */
        private void onItemClicked(PictureInfo info, int position) {
            if (info.type == PICTURE_TYPE_ADD) {
                startPicturePickerActivity();
                if (mListener != null) {
                    mListener.onAddBtnClick();
                }
            } else {
                if (info.isSelected) {
                    return;
                }
                unSelectAllItem(false);
                info.isSelected = true;
                // The "no background" entry is flagged too, so its mask shows like any other
                // choice.
                if (info.type == PICTURE_TYPE_UNSELECT) { // 说明当前背景选择的是不选
                    if (mListener != null) {
                        mListener.onUnSelected(PicturesShowView.this);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onSelected(PicturesShowView.this, info);
                    }
                }
                mAdapter.notifyDataSetChanged();
                // Keeps the clicked cell in view after the full refresh.
                mRecyclerView.scrollToPosition(position);
            }
        }

        /**
         * Holders are recycled, so the frame icon is hidden and the mask is set from the flag on
         * every bind; otherwise a cell would keep the previous entry's state.
         */
        void fillData(PictureInfo info) {
            this.info = info;
            dynamicIcon.setVisibility(View.GONE);
            if (info.type == PICTURE_TYPE_FIRST_FRAME) {
                loadFirstFrame(info.path, info.position);
                dynamicIcon.setVisibility(View.VISIBLE);
            } else if (info.type == PICTURE_TYPE_RECOMMENDED) {
                Glide.with(getContext()).load(info.resId).into(picture);
            } else if (info.type == PICTURE_TYPE_LOCAL) {
                Glide.with(getContext()).load(info.path).into(picture);
            } else if (info.type == PICTURE_TYPE_LOCAL_SELECT) {
                picture.setImageBitmap(info.bitmap);
            } else if (info.type == PICTURE_TYPE_ADD){
                picture.setImageResource(R.drawable.durec_merge_bg_add_icon);
            } else if (info.type == PICTURE_TYPE_UNSELECT) { // 设置不选择的图片
                picture.setImageResource(R.drawable.durec_merge_bg_unselect_icon);
            }
            mMask.setVisibility(info.isSelected ? View.VISIBLE : View.GONE);
        }

        /**
         * Glide reads frameOf's value as microseconds. The signature joins path and position, so
         * "/a.mp4" at 2000000 caches under "/a.mp42000000" and each frame gets its own cache
         * entry.
         */
        private void loadFirstFrame(String path, long position) {
            RequestOptions opt = RequestOptions.frameOf(position).centerCrop()
                    .signature(new MediaCacheKey(path + position));
            Glide.with(mContext).load(path).apply(opt).into(picture);
        }

        /**
         * Asks for one image with no camera, GIF or preview, using request code 1000; the view's
         * context must be an Activity or the cast throws.
         */
        private void startPicturePickerActivity() {
            MediaPicker.builder().setPreviewEnabled(false).setDataType(2).setShowGif(false)
                    .setShowCamera(false).setMaxCount(1).start((Activity) getContext(), 1000);
        }
    }


    /**
     * One strip entry. Which fields matter depends on type: path for local pictures and the frame,
     * position for the frame, resId for recommended, bitmap for LOCAL_SELECT, and lastModified
     * only for sorting.
     */
    public static class PictureInfo {
        public int type;
        public boolean isSelected = false;
        public String path;
        public Bitmap bitmap;
        public long position;
        public int resId;
        public long lastModified;

    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Click callbacks: onSelected for any entry except add and "no background", onUnSelected for
     * "no background", and onAddBtnClick after the picker is started.
     */
    public interface OnSelectedListener {
        void onSelected(PicturesShowView view, PictureInfo info);

        void onUnSelected(PicturesShowView picturesShowView);

        void onAddBtnClick();

        void onSelectPartConfirmClick();
    }

    /**
     * Rounds to whole pixels; for example, 20 dp at density 2.0 gives 40 px.
     */
    private int dp2px(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }
}
