/*
 * Lists the device's audio files grouped into directories, lets the user switch directory from a
 * popup, and returns one chosen file to the hosting activity. Data comes from MediaStoreHelper
 * into the shared mDirectories list. LocalMusicAdapter reads that list through
 * currentDirectoryIndex, and the popup's MediaDirectoryListAdapter is built over it too; choosing
 * a popup entry changes that index and broadcasts a new title. Each list ends with a "no music
 * found" row that, like the empty-state option, launches the system file picker. The picker's
 * result is checked by extension, resolved to an AudioInfo through MediaStore queries, and passed
 * back through setResult before the activity finishes.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.base.BaseFragment;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.UriUtils;
import com.zensavan.videoandsetting.picker.adapter.MediaDirectoryListAdapter;
import com.zensavan.videoandsetting.picker.adapter.SelectableAdapter;
import com.zensavan.videoandsetting.picker.adapter.holder.LocalMusicViewHolder;
import com.zensavan.videoandsetting.picker.adapter.holder.OnMusicSelectedListener;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.utils.DateAddedComparator;
import com.zensavan.videoandsetting.picker.utils.MediaStoreHelper;
import com.zensavan.videoandsetting.view.LpEmptyView;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocalMusicFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "LocalMusicFragment";
    /**
     * Upper bound on rows the directory popup shows at once; adjustHeight sizes the popup to
     * min(directory count, 5) rows.
     */
    public static final int COUNT_MAX = 5;
    /**
     * Request code that openPicker passes to startActivityForResult.
     */
    public static final int REQUEST_FILE = 153;
    /**
     * Compared against getItemViewType results in onCreateViewHolder and onBindViewHolder to tell
     * the trailing row from audio rows.
     */
    private static final int TYPE_NO_MUSIC = 153;
    private LocalMusicAdapter mAdapter;
    /**
     * The same list object is handed to LocalMusicAdapter in onCreate. pollData clears and refills
     * it in place rather than replacing it, so the adapter sees the new data after
     * notifyDataSetChanged.
     */
    protected List<MediaDirectory> mDirectories;

    private RecyclerView mRecyclerView;

    private View mSwitchDireBtn;
    private ViewStub mEmptyView;
    private View mShadowCoverView;
    private ListPopupWindow mListPopupWindow;
    private TextView mDirTextView;
    private MediaDirectoryListAdapter mListAdapter;
    private OnMusicSelectedListener mOnMusicSelectedListener;
    /**
     * Remembers the last toggleEmptyView request so onViewCreated can reapply it when the data
     * arrived before the view existed.
     */
    private boolean mShowEmpty = false;
    /**
     * True when the trailing no-music row is on screen, meaning the list does not fill the
     * viewport; set by reportMusicNotFindMessageShow.
     */
    private boolean mMusicNoFullScreen = false;
    private String mCurrentDirectoryName;
    /**
     * These two flags let reportMusicNotFindMessageShow run once both the data callback and
     * onCreateView have happened, in whichever order they finish.
     */
    private boolean mHasDataInitialed = false;
    private boolean mHasViewInitialed = false;

    public static LocalMusicFragment newInstance(@Nullable Bundle args) {
        LocalMusicFragment fragment = new LocalMusicFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance does not rerun onCreate, and so does not repeat the single pollData
        // call, on configuration changes; the view is rebuilt through onCreateView.
        setRetainInstance(true);
        mDirectories = new ArrayList<>();
        // The listener is read here, once, so setOnMusicSelectedListener must be called before
        // onCreate for the adapter's rows to receive it. Clicks on the trailing row open the
        // system picker.
        mAdapter = new LocalMusicAdapter(mDirectories, mOnMusicSelectedListener, v -> openPicker());
        mListAdapter = new MediaDirectoryListAdapter(getContext(), mDirectories,
                R.string.__picker_video_one_count, R.string.__picker_video_count, R.drawable.durec_dir_no_video);
        pollData();
    }

    /**
     * Gives each AudioInfo the ordinal of its directory, counting only non-empty directories;
     * indexOfAudioInfoInChildDir later uses that number as a directory index. Example: A with 3
     * items, B empty and C with 2 items give A's items 0 and C's items 1, while B takes no number.
     * If one item object sits in several directories, the last directory's number is kept.
     */
    private void setDirectoryIndex(List<MediaDirectory> list) {
        int currentIndex = 0;
        for (int i = 0; i < list.size(); ++i) {
            MediaDirectory mediaDirectory = list.get(i);
            if (mediaDirectory.getMediaItems() != null && mediaDirectory.getMediaItems().size() > 0) {
                for (int j = 0; j < mediaDirectory.getMediaItems().size(); j++) {
                    // The cast is unchecked, so an item that is not an AudioInfo throws
                    // ClassCastException here.
                    AudioInfo audioInfo = (AudioInfo) mediaDirectory.getMediaItems().get(j);
                    audioInfo.setCategoryIndex(currentIndex);
                }
                currentIndex++;
            }
        }
    }

    private void pollData() {
        if (getActivity() == null) {
            return;
        }
        MediaStoreHelper.getAllAudioFiles(getActivity(), list -> {
            // The callback returns early once the fragment is no longer added, because the later
            // steps need its views, resources and context.
            if (!isAdded()) {
                return;
            }
            if (list != null && list.size() > 0) {
                toggleEmptyView(false);
                // Order matters here. Items are sorted first, then the shared list is cleared and
                // refilled, and the current index is reset to 0 before notifying. That way
                // getItemCount never reads a leftover directory position that may exceed the new
                // list's size.
                sortBySelectedTime(list);
                mDirectories.clear();
                setDirectoryIndex(list);
                mDirectories.addAll(list);
                mAdapter.setCurrentDirectoryIndex(0);
                mAdapter.notifyDataSetChanged();
                onUpdate(mDirectories);
            } else {
                // A null or empty result shows the empty view, and onUpdate(null) hides the
                // directory switch button.
                toggleEmptyView(true);
                onUpdate(null);
            }
            mHasDataInitialed = true;
            if (mHasViewInitialed) {
                reportMusicNotFindMessageShow();
            }
        });
    }

    /**
     * Sorts each directory's items in place with DateAddedComparator, which alone defines the
     * order. Null or empty input is left untouched. A directory whose item list is null would make
     * Collections.sort throw.
     */
    private void sortBySelectedTime(List<MediaDirectory> mediaDirectories) {
        if (mediaDirectories == null || mediaDirectories.size() <= 0) {
            return;
        }

        for (MediaDirectory mediaDirectory : mediaDirectories) {
            // handle audios
            List audioInfos = mediaDirectory.getMediaItems();
            Collections.sort(audioInfos, new DateAddedComparator());
            mediaDirectory.setMediaItems(audioInfos);
        }
    }


    /**
     * Reports whether the last adapter row, the trailing no-music row, is also the last visible
     * one, that is, whether the whole list fits on screen. Example: 3 songs plus the trailing row
     * give 4 items, and a last visible position of 3 gives true. Returns false before the view
     * exists.
     */
    private boolean isNoMusicItemVisible() {
        if (mRecyclerView == null) {
            return false;
        }
        // The cast holds because createLayoutManager always supplies a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int lastPos = layoutManager.findLastVisibleItemPosition();
        return lastPos == layoutManager.getItemCount() - 1;
    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.durec_video_edit_music_list_layout, container, false);
        mRecyclerView = view.findViewById(R.id.rv_list);
        mShadowCoverView = view.findViewById(R.id.shadow_cover);

        mRecyclerView.setLayoutManager(createLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        int nvgHeight = getResources().getDimensionPixelOffset(R.dimen.durec_picker_recyclerview_pb);
        mRecyclerView.setPadding(0, 0, 0, nvgHeight);
        setupDirsSwitchLayout(view);
        mRecyclerView.addOnScrollListener(mScrollListener);
        mHasViewInitialed = true;
        // If the data has already arrived, the visibility check runs now; otherwise the data
        // callback runs it.
        if (mHasDataInitialed) {
            reportMusicNotFindMessageShow();
        }
        return view;
    }

    /**
     * Stores in mMusicNoFullScreen whether the list currently fits on screen; the scroll listener
     * repeats its check only while this flag is false.
     */
    private void reportMusicNotFindMessageShow() {
        boolean musicVisible = isNoMusicItemVisible();
        if (musicVisible) {
            mMusicNoFullScreen = true;
        } else {
            mMusicNoFullScreen = false;
        }
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Checks again only when scrolling stops, and only while the list has not yet been
            // found to fit.
            if (!mMusicNoFullScreen && newState == RecyclerView.SCROLL_STATE_IDLE) {
                isNoMusicItemVisible();
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies the empty state recorded before this view existed, because toggleEmptyView can
        // only inflate into an attached view.
        toggleEmptyView(mShowEmpty);
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.removeOnScrollListener(mScrollListener);
        // The stub belongs to the destroyed view. Clearing it makes the next toggleEmptyView look
        // up and inflate the stub of the new view.
        mEmptyView = null;
        super.onDestroyView();
    }

    /**
     * The stub is inflated at most once per view. The first show inflates it, sets the icon and
     * message and appends the picker option; later calls only change visibility, which a ViewStub
     * forwards to its inflated view. When no view exists yet, only mShowEmpty is updated.
     */
    private void toggleEmptyView(boolean show) {
        mShowEmpty = show;
        if (show) {
            if (mEmptyView == null) {
                View view = getView();
                if (view != null) {
                    mEmptyView = (ViewStub) view.findViewById(R.id.durec_empty_view);
                    LpEmptyView emptyView = (LpEmptyView) mEmptyView.inflate();
                    emptyView.setIcon(R.drawable.durec_no_music);
                    emptyView.setMessage(R.string.durec_no_available_music);
                    addNoMusicOptionViewInEmptyView(emptyView);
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

    /**
     * Adds the same "no music found" layout used for the list's trailing row beneath the
     * empty-state message, with a click that opens the system picker. The message view's parent
     * must be a LinearLayout.
     */
    private void addNoMusicOptionViewInEmptyView(View emptyView) {
        View messageView = emptyView.findViewById(R.id.durec_empty_message);
        LinearLayout parent = (LinearLayout) messageView.getParent();
        View optionView = LayoutInflater.from(getActivity()).inflate(R.layout.durec_video_edit_no_find_music_layout, null, false);
        optionView.setBackgroundResource(R.color.durec_background);
        optionView.setOnClickListener(v -> openPicker());
        parent.addView(optionView);
    }

    /**
     * Null means no audio was found and only hides the switch button. Otherwise the title becomes
     * the first directory's name, or the "all music" string for an empty list, and the popup
     * height is recalculated for the new directory count.
     */
    public void onUpdate(List<MediaDirectory> directories) {
        if (directories != null) {
            // The views from setupDirsSwitchLayout may not exist yet, so each use checks for them.
            if (mSwitchDireBtn != null) {
                mSwitchDireBtn.setVisibility(View.VISIBLE);
            }
            mListAdapter.notifyDataSetChanged();
            if (directories.size() > 0) {
                MediaDirectory firstDirPath = directories.get(0);
                if (mDirTextView != null) {
                    mDirTextView.setText(firstDirPath.getName());
                }
                mCurrentDirectoryName = firstDirPath.getName();
                updateTitleBar();
            } else {
                if (mDirTextView != null) {
                    mDirTextView.setText(R.string.durec_all_music);
                }
                mCurrentDirectoryName = getString(R.string.durec_all_music);
                updateTitleBar();
            }
            adjustHeight();
        } else {
            if (mSwitchDireBtn != null) {
                mSwitchDireBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the directory popup: anchored to the switch button, full width and modal, shown over
     * a shadow cover that the dismiss listener hides again.
     */
    private void setupDirsSwitchLayout(View view) {
        mSwitchDireBtn = view.findViewById(R.id.dir_select_btn);
        mSwitchDireBtn.setVisibility(View.VISIBLE);
        mDirTextView = (TextView) mSwitchDireBtn.findViewById(R.id.file_dir);
        mDirTextView.setText(R.string.durec_all_music);
        mListPopupWindow = new ListPopupWindow(getActivity());
        mListPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mListPopupWindow.setAnchorView(mSwitchDireBtn);
        mListPopupWindow.setAdapter(mListAdapter);
        mListPopupWindow.setModal(true);
        mListPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mListPopupWindow.setDropDownGravity(Gravity.BOTTOM);
        mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListPopupWindow.dismiss();
                // The popup position maps directly onto mDirectories, so the popup adapter's rows
                // must follow that list's order. Changing currentDirectoryIndex then swaps the
                // whole list's content.
                MediaDirectory directoryItem = mDirectories.get(position);
                mDirTextView.setText(directoryItem.getName());
                mCurrentDirectoryName = directoryItem.getName();
                updateTitleBar();
                mAdapter.setCurrentDirectoryIndex(position);
                mAdapter.notifyDataSetChanged();
            }
        });
        mSwitchDireBtn.setOnClickListener(this);
        mListPopupWindow.setOnDismissListener(() -> showCover(false));
    }

    /**
     * Sends the directory name as a title in a local broadcast. An empty or null name becomes the
     * "add music" string, but only while the fragment is added, because getString needs an
     * attached context.
     */
    public void updateTitleBar() {
        Intent intent = new Intent("com.duapps.recorder.action.SET_TITLE");
        String directoryName = mCurrentDirectoryName;
        if (isAdded() && TextUtils.isEmpty(mCurrentDirectoryName)) {
            directoryName = getString(R.string.durec_add_music);
        }
        intent.putExtra("android.intent.extra.TITLE", directoryName);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void showCover(boolean show) {
        mShadowCoverView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: 8 directories give 5 rows of the folder item height, 3 directories give 3 rows, and
     * 0 give a height of 0.
     */
    public void adjustHeight() {
        if (mListAdapter == null) {
            return;
        }
        int count = mListAdapter.getCount();
        count = count < COUNT_MAX ? count : COUNT_MAX;
        if (mListPopupWindow != null) {
            mListPopupWindow.setHeight(count * getResources().getDimensionPixelOffset(R.dimen.durec_picker_item_folder_height));
        }
    }

    @Override
    public void onClick(View v) {
        // A second tap on the button closes an open popup. Opening is skipped while the activity
        // is finishing, so no window is shown on it.
        if (v == mSwitchDireBtn) {
            if (mListPopupWindow.isShowing()) {
                mListPopupWindow.dismiss();
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                adjustHeight();
                showCover(true);
                mListPopupWindow.show();
            }
        }
    }

    private void openPicker() {
        try {
            // Asks any app that can open audio content to return one file; the choice arrives in
            // onActivityResult. If no activity can be started, the exception becomes a toast
            // instead of a crash.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            String mimeStr = "audio/*"; // 资源数据类型
            intent.setType(mimeStr); // 设置类型
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            Intent intentFile = Intent.createChooser(intent, "");
            startActivityForResult(intentFile, REQUEST_FILE);
        } catch (Exception e) {
            ToastUtil.showToast(R.string.durec_fail_to_open_system_file_system);
        }
    }

    public void setOnMusicSelectedListener(OnMusicSelectedListener onMusicSelectedListener) {
        mOnMusicSelectedListener = onMusicSelectedListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultIntent stays null unless a supported file resolves to an AudioInfo; in that case
        // the activity still finishes, but with no result set here. Unsupported or unresolvable
        // paths return early with a toast and leave the activity open.
        Intent resultIntent = null;
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            RecorderLog.logInfo(TAG, "uri=" + uri);
            String musicPath = UriUtils.getPathFromUri(getActivity(), uri);
            RecorderLog.logInfo(TAG, "path=" + musicPath);
            if (TextUtils.isEmpty(musicPath)) {
                ToastUtil.showToast(R.string.durec_nonsupport_music);
                return;
            }
            // The extension is whatever follows the last dot in the whole path. Example:
            // "/a/b.song.mp3" gives "mp3", "/a/song" has no dot and is rejected, and "/a.dir/song"
            // gives "dir/song", which fails the list.
            int lastDotIndex = musicPath.lastIndexOf(".");
            if (lastDotIndex == -1) {
                ToastUtil.showToast(R.string.durec_nonsupport_music);
                return;
            }
            String type = musicPath.substring(lastDotIndex + 1);
            if (isInvalideType(type)) {
                ToastUtil.showToast(R.string.durec_nonsupport_music);
                return;
            }
            // A lookup by file path in MediaStore comes first. If it finds nothing, the path is
            // turned into a media Uri and queried directly.
            AudioInfo audioInfo = findAudioInfoInMediaStore(musicPath);
            if (audioInfo == null) {
                Uri audioUri = UriUtils.getMediaUriFromPath(musicPath);
                RecorderLog.logInfo(TAG, "audio uri=" + audioUri);
                audioInfo = parseAudioInfoFromUri(audioUri);
            }
            if (audioInfo != null) {
                resultIntent = getResultIntent(audioInfo);
            }
        } else {
            RecorderLog.logInfo(TAG, "result code=" + resultCode);
        }
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (resultIntent != null) {
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
            }
            getActivity().finish();
        }
    }

    /**
     * Returns true when the extension is not in the accepted list of audio and container types.
     */
    private boolean isInvalideType(String type) {
        List<String> validTypes = Arrays.asList(
                "aac",
                "mp3",
                "mp4",
                "m4a",
                "3gp",
                "wav",
                "ogg",
                "wma",
                "webm",
                "mkv");
        // The match ignores case, so "song.MP3" gives "MP3", which matches "mp3".
        return !validTypes.contains(type.toLowerCase(Locale.ROOT));
    }

    /**
     * Wraps the single choice in a one-element parcelable list under the "SELECTED_MEDIAS" extra.
     */
    private Intent getResultIntent(AudioInfo audioInfo) {
        ArrayList<AudioInfo> audioInfos = new ArrayList<>();
        audioInfos.add(audioInfo);
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SELECTED_MEDIAS", audioInfos);
        return intent;
    }

    private AudioInfo findAudioInfoInMediaStore(String path) {
        AudioInfo audioInfo = null;
        Cursor audioCursor = null;
        try {
            ContentResolver contentResolver = AppContextHolder.getContext().getContentResolver();
            // Matches rows whose DATA column equals the path exactly. Any failure, including a
            // null cursor reaching parseAudioInfoFromCursor, is caught and yields null, and the
            // cursor is closed in every case.
            audioCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{path}, null);
            audioInfo = parseAudioInfoFromCursor(audioCursor);
        } catch (Exception e) {
        } finally {
            if (audioCursor != null) {
                audioCursor.close();
            }
        }

        return audioInfo;
    }

    /**
     * Works like findAudioInfoInMediaStore, but queries the given Uri with no filter; errors give
     * null.
     */
    private AudioInfo parseAudioInfoFromUri(Uri uri) {
        AudioInfo audioInfo = null;
        Cursor audioCursor = null;
        try {
            ContentResolver contentResolver = AppContextHolder.getContext().getContentResolver();
            audioCursor = contentResolver.query(uri, null, null, null,
                    null);
            audioInfo = parseAudioInfoFromCursor(audioCursor);
        } catch (Exception e) {
        } finally {
            if (audioCursor != null) {
                audioCursor.close();
            }
        }
        return audioInfo;
    }

    /**
     * Reads only the first row, and an empty cursor gives null. A missing column makes
     * getColumnIndexOrThrow throw, which the callers catch. The item is typed as audio and marked
     * as downloaded.
     */
    private AudioInfo parseAudioInfoFromCursor(Cursor audioCursor) throws Exception {
        AudioInfo audioInfo = null;
        if (audioCursor.moveToFirst()) {
            String audioPath = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
            String name = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
            long duration = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
            int albumId = audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
            int id = audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
            long dateAdded = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_ADDED));
            long size = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));

            RecorderLog.logInfo(TAG, "audio info ,duration=" + duration + ",size=" + size + ",path=" + audioPath);

            audioInfo = new AudioInfo();
            audioInfo.setId(id);
            audioInfo.setPath(audioPath);
            audioInfo.setDateAdded(dateAdded);
            audioInfo.setType(MediaItem.MediaType.AUDIO);
            audioInfo.setSize(size);
            audioInfo.setName(name);
            audioInfo.setDuration(duration);
            audioInfo.setAlbumId(albumId);
            audioInfo.setIsDownload(true);
        }
        return audioInfo;
    }


    public LocalMusicAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public String getFragmentAlias() {
        return "本地音乐选择页面";
    }

    /**
     * Shows the items of mMediaDirectories at currentDirectoryIndex followed by one extra row, so
     * each row's position equals its item index, except for the last row.
     */
    public static class LocalMusicAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

        private OnMusicSelectedListener mOnMusicSelectedListener;
        private View.OnClickListener mOnNoMusicClickListener;

        public LocalMusicAdapter(List<MediaDirectory> directories,
                                 OnMusicSelectedListener listener,
                                 View.OnClickListener onNoMusicClickListener) {
            mMediaDirectories = directories;
            mOnMusicSelectedListener = listener;
            mOnNoMusicClickListener = onNoMusicClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_NO_MUSIC) {
                return new NoMusicViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.durec_video_edit_no_find_music_layout, parent, false));
            } else {
                // Every view type other than TYPE_NO_MUSIC gets an audio row.
                return new LocalMusicViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.__picker_audio_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != TYPE_NO_MUSIC) {
                AudioInfo audioInfo = (AudioInfo) mMediaDirectories
                        .get(currentDirectoryIndex)
                        .getMediaItems()
                        .get(position);
                LocalMusicViewHolder localMusicViewHolder = (LocalMusicViewHolder) holder;
                localMusicViewHolder.onBindViewHolder(audioInfo, position, currentDirectoryIndex);
                // The listener is set again on each bind because RecyclerView reuses holders
                // across positions.
                localMusicViewHolder.setOnMusicSelectedListener(mOnMusicSelectedListener);
            }
        }

        /**
         * Example: 4 items in the current directory give 5 rows, with positions 0 to 3 for audio
         * and 4 for the trailing row. With no directories the count is 1, the trailing row alone.
         */
        @Override
        public int getItemCount() {
            int count;
            if (mMediaDirectories == null || mMediaDirectories.size() <= 0) {
                count = 0;
            } else {
                count = mMediaDirectories.get(currentDirectoryIndex).getMediaItems().size();
            }
            count++;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the trailing row; other positions report their
            // MediaItem's type value.
            if (position == getItemCount() - 1) {
                return TYPE_NO_MUSIC;
            } else {
                return ((MediaItem) mMediaDirectories
                        .get(currentDirectoryIndex)
                        .getMediaItems()
                        .get(position))
                        .getType().value;
            }
        }

        /**
         * Directory 0 is treated as the all-items list. While it is shown, allDirPosition is the
         * adapter position to refresh; in any other directory, childDirPosition is.
         */
        public void notifyItemChanged(int allDirPosition, int childDirPosition) {
            if (currentDirectoryIndex == 0) {
                notifyItemChanged(allDirPosition);
            } else {
                notifyItemChanged(childDirPosition);
            }
        }

        public int indexOfAudioInfoInAllDir(AudioInfo audioInfo) {
            return mMediaDirectories.get(0).getMediaItems().indexOf(audioInfo);
        }

        /**
         * Uses the categoryIndex set by setDirectoryIndex as the index into mMediaDirectories.
         * Returns -1 when the item is not in that directory's list.
         */
        public int indexOfAudioInfoInChildDir(AudioInfo audioInfo) {
            return mMediaDirectories.get(audioInfo.getCategoryIndex()).getMediaItems().indexOf(audioInfo);
        }

        /**
         * The trailing row, whose click runs the listener passed to the adapter's constructor.
         */
        private class NoMusicViewHolder extends RecyclerView.ViewHolder {

            public NoMusicViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(mOnNoMusicClickListener);
            }
        }
    }
}
