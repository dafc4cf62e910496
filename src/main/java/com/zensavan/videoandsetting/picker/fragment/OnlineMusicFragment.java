/*
 * Loads a fixed set of online music categories from the bundled asset online_music.json and shows
 * them two ways: a horizontal category bar above a vertical track list. Parsing builds a combined
 * directory at position 0 holding every track, followed by one directory per recognized category,
 * and each track object appears in both. The fragment and OnlineMusicAdapter share one directory
 * list, so a category switch only changes the adapter's directory index and refreshes. Data loads
 * in onCreate before any view exists, so the empty-state choice is recorded and applied in
 * onViewCreated.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.base.BaseFragment;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.adapter.SelectableAdapter;
import com.zensavan.videoandsetting.picker.adapter.holder.OnMusicSelectedListener;
import com.zensavan.videoandsetting.picker.adapter.holder.OnlineMusicViewHolder;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
import com.zensavan.videoandsetting.picker.data.OnlineMusicCategory;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.utils.DateAddedComparator;
import com.zensavan.videoandsetting.picker.utils.OnlineMusicFileManager;
import com.zensavan.videoandsetting.view.LpEmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线音乐选择页面
 */
public class OnlineMusicFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private OnlineMusicAdapter mAdapter;
    private OnMusicSelectedListener mOnMusicSelectedListener;
    /**
     * Name of the shown directory, sent as the title; a null or empty value falls back to a
     * default string in updateTitleBar.
     */
    private String mCurrentDirectoryName;
    /**
     * Passed by reference to OnlineMusicAdapter, so changing its contents changes the adapter's
     * data; once data loads, index 0 is the combined directory.
     */
    private List<MediaDirectory> mDirectories;
    private CategoryAdapter mCategoryAdapter;
    private static final String TAG = "OnlineMusic";
    /**
     * Holds the stub once found; after inflation, setVisibility on a ViewStub is forwarded to the
     * inflated view.
     */
    private ViewStub mEmptyView;
    /**
     * Last requested empty state, kept so onViewCreated can apply it when toggleEmptyView ran
     * before the view existed.
     */
    private boolean mShowEmpty = false;
    /**
     * Written whenever a category row is bound as selected or clicked, so it follows the
     * highlighted category, with id "0" for the combined directory.
     */
    public static String sCurrentMusicCategoryId;
    /**
     * Only reset here, in onDestroy.
     */
    public static boolean sShowDownloadDialogOnMobileNet;

    /**
     * Runs from onCreate, before the view and the category adapter exist. A null asset text, an
     * empty JSON array or text that is not a JSON array all end in the empty state, because
     * parseData then returns null or an empty list. If entries exist but none is usable, the
     * result still holds the empty combined directory, so no empty view is shown. On success the
     * adapter is pointed back at position 0 and the title is taken from that directory.
     */
    public void onInitData() {
        if (getActivity() != null) {
            String musicString = FileUtils.readAssetText(getActivity(), "online_music.json");
            RecorderLog.logInfo(TAG, "online music json:" + musicString);
            List<MediaDirectory> data = parseData(musicString);
            if (data != null && data.size() > 0) {
                RecorderLog.logInfo(TAG, "online music category size:" + data.size());
                toggleEmptyView(false);

                // Cleared and refilled rather than reassigned, because the adapter holds this same
                // list object.
                mDirectories.clear();
                mDirectories.addAll(data);
                mAdapter.setCurrentDirectoryIndex(0);
                mAdapter.notifyDataSetChanged();
                mCurrentDirectoryName = data.get(0).getName();
                updateTitleBar();
            } else {
                toggleEmptyView(true);
            }
        }
    }

    /**
     * 更新标题
     */
    public void updateTitleBar() {
        // Sent through LocalBroadcastManager, so only receivers in this app process see it; the
        // title travels in EXTRA_TITLE.
        Intent intent = new Intent("com.duapps.recorder.action.SET_TITLE");
        String temp = mCurrentDirectoryName;
        // The fallback string needs the fragment attached to read resources; when not attached,
        // the empty or null name is sent as is.
        if (isAdded() && TextUtils.isEmpty(temp)) {
            temp = getString(R.string.durec_add_music);
        }
        intent.putExtra(Intent.EXTRA_TITLE, temp);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Returns null for null text or an empty JSON array, an empty list when the text is not a JSON
     * array, and otherwise the combined directory followed by each recognized category that
     * produced at least one track, in file order. Category entries without cId or music, or whose
     * cId is not a key of OnlineMusicCategory.getCategories(), are skipped.
     */
    private List<MediaDirectory> parseData(String data) {

        if (data == null) {
            return null;
        }

        List<MediaDirectory> musicList = new ArrayList<>();

        //添加默认分类
        MediaDirectory allDirectory = new MediaDirectory();
        List<MediaItem> allMusic = new ArrayList<>();
        // The combined directory uses id 0 and the name resource for category 0.
        allDirectory.setId(String.valueOf(0));
        allDirectory.setName(getString(OnlineMusicCategory.getCategoryResId(0)));

        JSONArray categoryArray;
        try {
            categoryArray = new JSONArray(data);
        } catch (JSONException e) {
            return musicList;
        }

        if (categoryArray.length() <= 0) {
            return null;
        }

        int categoryIndex = 0;
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject jsonObject;
            int categoryId;
            try {
                jsonObject = categoryArray.getJSONObject(i);
                categoryId = jsonObject.getInt("cId");
            } catch (JSONException e) {
                continue;
            }

            if (OnlineMusicCategory.getCategories().containsKey(categoryId)) {
                // A missing priority reads as 0.
                int priority = jsonObject.optInt("priority");

                JSONArray audioArray;
                try {
                    audioArray = jsonObject.getJSONArray("music");
                } catch (JSONException e) {
                    continue;
                }

                if (audioArray != null && audioArray.length() > 0) {
                    // Position the next added category will take, starting at 1
                    // because position 0 is taken by the combined directory.
                    // indexOfAudioInfoInChildDir uses it as a position in mDirectories.
                    categoryIndex = musicList.size() + 1;
                }

                // Example: the first category kept gets categoryIndex 1 and the second 2, since
                // musicList grows by one per kept category. When the music array is empty,
                // categoryIndex keeps its previous value, but no track is parsed, so no track
                // carries it.
                List<AudioInfo> audioInfoList = parseAudioInfoList(categoryId, categoryIndex, audioArray);
                if (audioInfoList.size() > 0) {
                    MediaDirectory safeDirectory = new MediaDirectory();
                    safeDirectory.setId(String.valueOf(categoryId));
                    safeDirectory.setName(getString(OnlineMusicCategory.getCategoryResId(categoryId)));
                    safeDirectory.setPriority(priority);
                    // Tracks join the combined list before the category's own sort; both lists
                    // hold the same AudioInfo objects, which lets indexOf find a track in either.
                    allMusic.addAll(audioInfoList);

                    Collections.sort(audioInfoList, new DateAddedComparator());
                    safeDirectory.setMediaItems(audioInfoList);
                    musicList.add(safeDirectory);
                }
            }
        }
        // Sorted separately from each category, so a track's position in the combined list can
        // differ from its position in its own category.
        Collections.sort(allMusic, new DateAddedComparator());
        allDirectory.setMediaItems(allMusic);
        RecorderLog.logInfo(TAG, "online all music category size:" + allDirectory.getMediaItems().size());

        // Inserted at position 0 last, shifting every category up by one, which matches the
        // categoryIndex values already assigned.
        musicList.add(0, allDirectory);
        return musicList;
    }

    /**
     * Builds one AudioInfo per entry with a non-empty link; entries that are not objects or lack a
     * link are skipped. The category id is stored as the album id, and categoryIndex is the
     * directory position that indexOfAudioInfoInChildDir later reads.
     */
    private List<AudioInfo> parseAudioInfoList(int id, int categoryIndex, JSONArray musicArray) {
        List<AudioInfo> musicList = new ArrayList<>();

        for (int i = 0; i < musicArray.length(); i++) {
            AudioInfo musicInfo = new AudioInfo();
            JSONObject music;
            String link;

            try {
                music = musicArray.getJSONObject(i);
                link = music.getString("link");
            } catch (JSONException e) {
                continue;
            }

            RecorderLog.logInfo(TAG, "music link:" + link);
            if (!TextUtils.isEmpty(link)) {
                String musicName = music.optString("name");
                // Looked up by track name; a non-null result means a local copy exists.
                String audioLocalPath = OnlineMusicFileManager.getInstance().getAudioLocalPath(musicName);

                if (audioLocalPath != null) {
                    // A local copy replaces the link as the path and supplies a date and duration;
                    // otherwise the path is the remote link, the date is 0 and no duration is set.
                    musicInfo.setIsDownload(true);
                    musicInfo.setPath(audioLocalPath);
                    musicInfo.setDateAdded(OnlineMusicFileManager.getInstance().getSelectedTime(audioLocalPath));
                    musicInfo.setDuration(FileUtils.getVideoDuration(audioLocalPath));
                } else {
                    musicInfo.setIsDownload(false);
                    musicInfo.setPath(link);
                    musicInfo.setDateAdded(0L);
                }

                musicInfo.setName(musicName);

                // optLong and optInt give 0 when size, mId or priority is absent.
                musicInfo.setSize(music.optLong("size"));

                musicInfo.setId(music.optInt("mId"));

                musicInfo.setType(MediaItem.MediaType.AUDIO);
                musicInfo.setPriority(music.optInt("priority"));
                musicInfo.setAlbumId(id);

                musicInfo.setCategoryIndex(categoryIndex);

                musicList.add(musicInfo);
            }
        }

        return musicList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list and adapter must exist before onInitData fills them. The listener is read only
        // here, so setOnMusicSelectedListener must be called before onCreate for the adapter to
        // receive it.
        mDirectories = new ArrayList<>();
        mAdapter = new OnlineMusicAdapter(mDirectories, mOnMusicSelectedListener);
        onInitData();
    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.durec_video_edit_music_list_layout, container, false);
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(createLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.durec_picker_recyclerview_pb));

        // The header frame gets a vertical stack: the horizontal category bar, then a one-pixel
        // divider line.
        FrameLayout layoutFrame = (FrameLayout) contentView.findViewById(R.id.header_view);

        LinearLayout headerLayout = new LinearLayout(getContext());
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        // initCategoryView creates mCategoryAdapter, which category clicks rely on; mDirectories
        // was already filled in onCreate, so the bar shows the loaded categories.
        headerLayout.addView(initCategoryView());

        View lineView = new View(getContext());
        lineView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        lineView.setBackgroundColor(Color.parseColor("#e3e2e2"));
        headerLayout.addView(lineView);

        layoutFrame.addView(headerLayout);
        mRecyclerView.setPadding(0, 0, 0, 0);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A stub reference from an earlier view would belong to a discarded hierarchy, so it is
        // dropped and the stored empty state is applied to the new view.
        mEmptyView = null;
        toggleEmptyView(mShowEmpty);
    }

    private View initCategoryView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        mCategoryAdapter = new CategoryAdapter();
        recyclerView.setAdapter(mCategoryAdapter);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    /**
     * Always records the request in mShowEmpty, but changes nothing on screen until a view exists.
     * A ViewStub can be inflated only once, so it is inflated and filled on the first show, and
     * later calls only toggle visibility.
     */
    protected void toggleEmptyView(boolean show) {
        mShowEmpty = show;
        if (show) {
            if (mEmptyView == null) {
                View emptyView = getView();
                if (emptyView != null) {
                    mEmptyView = (ViewStub) emptyView.findViewById(R.id.durec_empty_view);
                    LpEmptyView inflated = (LpEmptyView) mEmptyView.inflate();
                    inflated.setIcon(R.drawable.durec_no_music);
                    inflated.setMessage(R.string.durec_no_available_music);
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

    public void setOnMusicSelectedListener(OnMusicSelectedListener listener) {
        mOnMusicSelectedListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears state kept in OnlineMusicFileManager and the static dialog flag, which would
        // otherwise outlive this fragment.
        OnlineMusicFileManager.getInstance().clearSavedMap();
        sShowDownloadDialogOnMobileNet = false;
    }

    public OnlineMusicAdapter getAdapter() {
        return mAdapter;
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Position of the bound row, kept so a click can switch to that directory.
         */
        private int mPos;
        private TextView categoryName;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryName = (TextView) itemView.findViewById(R.id.music_category_name);
        }

        /**
         * The row matching currentPos is marked selected and publishes its directory id to
         * sCurrentMusicCategoryId.
         */
        public void bindData(int pos, int currentPos) {
            mPos = pos;
            String name = mDirectories.get(pos).getName();
            categoryName.setText(name);
            if (pos == currentPos) {
                sCurrentMusicCategoryId = mDirectories.get(pos).getId();
                categoryName.setSelected(true);
            } else {
                categoryName.setSelected(false);
            }
            itemView.setOnClickListener(this);
        }

        /**
         * Keeps the bar highlight, the list's directory index and the title in step. The list gets
         * a full refresh because its item count changes with the directory.
         */
        @Override
        public void onClick(View v) {
            mCategoryAdapter.setCurrentSelectPosition(mPos);

            mAdapter.setCurrentDirectoryIndex(mPos);
            mAdapter.notifyDataSetChanged();
            mCurrentDirectoryName = mDirectories.get(mPos).getName();
            updateTitleBar();

            sCurrentMusicCategoryId = mDirectories.get(mPos).getId();

            String position = mPos + "_" + sCurrentMusicCategoryId;
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        /**
         * Defaults to 0, matching the combined directory that onInitData selects.
         */
        private int mCurrentSelectPos;

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_video_edit_music_category_item, null));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.bindData(position, mCurrentSelectPos);
        }

        @Override
        public int getItemCount() {
            return mDirectories.size();
        }

        /**
         * Rebinds every row so the previous highlight clears.
         */
        public void setCurrentSelectPosition(int position) {
            mCurrentSelectPos = position;
            notifyDataSetChanged();
        }
    }


    @Override
    public String getFragmentAlias() {
        return "在线音乐选择页面";
    }

    /**
     * Works from the inherited mMediaDirectories and currentDirectoryIndex. Because the list is
     * the fragment's own, setCurrentDirectoryIndex followed by a refresh is enough to switch
     * category.
     */
    public static class OnlineMusicAdapter extends SelectableAdapter<OnlineMusicViewHolder> {

        private OnMusicSelectedListener mOnMusicSelectedListener;

        public OnlineMusicAdapter(List<MediaDirectory> mediaItems, OnMusicSelectedListener listener) {
            this.mMediaDirectories = mediaItems;
            mOnMusicSelectedListener = listener;
        }

        @Override
        public OnlineMusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OnlineMusicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(OnlineMusicViewHolder holder, int position) {
            // Binds the item at this position in the current directory and passes the directory
            // index along.
            holder.onBindViewHolder((MediaItem) mMediaDirectories.get(currentDirectoryIndex).getMediaItems().get(position), position, currentDirectoryIndex);
            holder.setOnMusicSelectedListener(mOnMusicSelectedListener);
        }

        @Override
        public int getItemCount() {
            // Zero while no directories are loaded, so the directory lookup is never made on an
            // empty list.
            return mMediaDirectories != null && mMediaDirectories.size() > 0 ?
                    mMediaDirectories.get(currentDirectoryIndex).getMediaItems().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((AudioInfo) mMediaDirectories.get(currentDirectoryIndex).getMediaItems().get(position)).getType().value;
        }

        /**
         * Refreshes allDirPos while the combined directory is shown and childDirPos otherwise;
         * indexOfAudioInfoInAllDir and indexOfAudioInfoInChildDir give the two positions.
         */
        public void notifyItemChanged(int allDirPos, int childDirPos) {
            if (currentDirectoryIndex == 0) {
                notifyItemChanged(allDirPos);
            } else {

                notifyItemChanged(childDirPos);
            }
        }

        public int indexOfAudioInfoInAllDir(AudioInfo audioInfo) {
            return mMediaDirectories.get(0).getMediaItems().indexOf(audioInfo);
        }

        /**
         * Uses the categoryIndex set during parsing: for a track of the second kept category it is
         * 2, so the lookup reads mMediaDirectories.get(2). Returns -1 when the track is absent, as
         * List.indexOf does.
         */
        public int indexOfAudioInfoInChildDir(AudioInfo audioInfo) {

            return mMediaDirectories.get(audioInfo.getCategoryIndex()).getMediaItems().indexOf(audioInfo);
        }
    }
}
