/*
 * Lets the user arrange, edit and merge a list of picked videos and images into one output video.
 * Picked entries become MergeItems on a worker thread, where each file is probed with
 * MediaMetadataRetriever. The items are collected in mCurrentUnit, which the thumbnail strip
 * adapter, the MergeMediaPlayer and every tool view share, while mOriginUnit keeps a copy for
 * detecting unsaved changes. A function tab opens one IToolView in the tools container; its
 * confirm callbacks write edits back into mCurrentUnit, and dismissing it reloads the player from
 * that unit. Saving hands the unit to LpMerger, shows a progress overlay and, on success, opens
 * the result screen.
 */
package com.zensavan.videoandsetting.videos.merge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.config.DurecConfig;
import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.FontFileManager;
import com.zensavan.videoandsetting.newpicker.NewMediaPicker;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.videoandsetting.videos.LpVideoEditResultActivity;
import com.zensavan.videoandsetting.videos.merge.functions.caption.toolview.SubtitleToolView;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.CollisionSolver;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.CropRectUtils;
import com.zensavan.videoandsetting.videos.merge.functions.crop.toolview.CropToolView;
import com.zensavan.videoandsetting.videos.merge.functions.imgduration.toolview.ImageDurationToolsView;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.toolview.IntroOutroToolView;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview.MosaicToolView;
import com.zensavan.videoandsetting.videos.merge.functions.music.toolview.BGMToolView;
import com.zensavan.videoandsetting.videos.merge.functions.music.toolview.VolumeDialog;
import com.zensavan.videoandsetting.videos.merge.functions.picture.toolview.PictureToolView;
import com.zensavan.videoandsetting.videos.merge.functions.reverse.ReverseToolsView;
import com.zensavan.videoandsetting.videos.merge.functions.rotation.model.RotationInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.toolview.SpeedToolView;
import com.zensavan.videoandsetting.videos.merge.functions.split.toolview.SplitToolView;
import com.zensavan.videoandsetting.videos.merge.functions.trim.toolview.TrimToolView;
import com.zensavan.videoandsetting.videos.merge.itemarea.ItemDraggableCallback;
import com.zensavan.videoandsetting.videos.merge.itemarea.MergeDataAdapter;
import com.zensavan.videoandsetting.videos.merge.itemarea.MergeFunctionTabAdapter;
import com.zensavan.videoandsetting.videos.merge.itemarea.SpeedLinearLayoutManager;
import com.zensavan.videoandsetting.videos.merge.itemarea.VideoEditTabFactory;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeVideoImageController;
import com.zensavan.videoandsetting.view.VideoEditProgressView;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the editor and acts as the click listener for the back, save and volume buttons and as the
 * listener for function tab taps. At most one tool view is open at a time, referenced by
 * mToolView.
 */
public class MergeVideoAndImageActivity extends BaseActivity implements View.OnClickListener,
        MergeFunctionTabAdapter.OnTabItemClickListener {
    private static final String TAG = "MergeVideoAndImageActivity";
    public static final String EXTRA_PATHS = "extra_paths";
    /**
     * Request codes for pickers started from the editing screens. Results that come back with
     * RESULT_OK and data are passed on to the open tool view in onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_BG_PICTURE = 1000;
    public static final int REQUEST_CODE_SELECT_INTRO_PICTURE = 1001;
    public static final int REQUEST_CODE_SELECT_OUTRO_PICTURE = 1002;
    public static final int REQUEST_CODE_SELECT_AUDIO = 1003;
    public static final int REQUEST_CODE_SELECT_IMAGE = 1004;
    public static boolean DEBUG_IMAGE_WIDTH = false;
    /**
     * Images have no duration of their own, so each gets 2000 ms of screen time, matching the
     * millisecond durations the retriever reports for videos.
     */
    private static final long DEFAULT_IMAGE_DURATION = 2000L;

    private ConstraintLayout mRootView;
    private TextView mSaveBtn;
    private ImageView mAudioVolumeBtn;
    private RecyclerView mRecyclerView;
    private RecyclerView mFunctionRecyclerView;
    private FrameLayout mDisplayArea;
    private ViewGroup mToolsContainer;
    private ViewGroup mExtraContainer;
    private View mToolbarView;
    /**
     * The tool view currently shown in mToolsContainer, or null while the main editor is showing.
     * Lifecycle, player, progress, result and back-press events are forwarded to it.
     */
    private IToolView mToolView;
    private MergeMediaPlayer mMediaPlayer;
    /**
     * Last unit confirmed by the music tool. It is handed back to the next music tool through
     * setMergeUnit, so earlier music choices reappear when the tool is reopened.
     */
    private MergeUnit mMergeUnit;
    /**
     * Working state being edited. It is assigned only in prepareData and afterwards changed only
     * through its own methods and item list, so the adapter, player and tool views all keep seeing
     * the same object.
     */
    private MergeUnit mCurrentUnit;
    /**
     * Copy of the unit as first loaded, compared against mCurrentUnit by checkDataChanged. It
     * stays null until the loading worker in prepareData finishes.
     */
    private MergeUnit mOriginUnit;
    private MergeDataAdapter mMergeDataAdapter;
    private MergeFunctionTabAdapter mFunctionItemAdapter;
    private VideoEditProgressView mProgressView;
    private View mLoadingView;
    /**
     * Last item confirmed by the speed tool, passed to every later speed tool through
     * setMergeItem.
     */
    private MergeItem mMergeItem;
    /**
     * The item the tabs and tool views act on. It is set only by notifyItemSelected and stays null
     * until something is selected, which makes every tab handler return early.
     */
    private MergeItem mSelectedMergeItem;
    private LpMerger mLpMerger;
    /**
     * Snapshot of the item list taken at save time. It is reused across saves and walked again in
     * editResult.
     */
    private List<MergeItem> mDataSourceList;
    private PreviewHelper mPreviewHelper;
    /**
     * Full toolbar height in pixels, used as the end point of the fullscreen toolbar animations.
     */
    private int mToolbarHeight;
    /**
     * Half the screen width in pixels, the x position that a tapped function tab is scrolled
     * toward.
     */
    private int mHalfScreenLine;
    private String mPath;
    private boolean isHaveWatermark;
    private boolean isVideoMergeSuccess;
    private boolean isCancelSaveVideo;
    /**
     * True while no tool view is open; the volume button is shown only in this state.
     */
    private boolean mIsInMainActivity = true;
    /**
     * Mirrors the player's prepare callbacks, so a newly opened tool view can be told whether the
     * player is still preparing.
     */
    private boolean mIsPlayerPreparing = false;
    /**
     * Set when a preview started from a tool view is confirmed. The next size change of the
     * display area consumes it and re-renders the selected item.
     */
    private boolean mIsConfirmFromSubPagePreview;

    /**
     * Launches the editor with the picked media. onCreate finishes at once if the list is missing
     * or empty.
     */
    public static void start(Context context, ArrayList<NewPickerInfo> mediaPaths) {
        Intent intent = new Intent(context, MergeVideoAndImageActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PATHS, mediaPaths);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_merge_video_and_image_activity);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        ArrayList<NewPickerInfo> mediaPaths = intent.getParcelableArrayListExtra(EXTRA_PATHS);
        if (mediaPaths == null || mediaPaths.isEmpty()) {
            finish();
            return;
        }
        // The order matters: initView assigns mMediaPlayer and mLoadingView, and initVideoVolume
        // and prepareData both use them.
        initView();
        initVideoVolume();
        prepareData(mediaPaths);
        // Clears reversed-video state kept statically by ReverseToolsView before editing starts;
        // onDestroy clears it again.
        ReverseToolsView.clearVideo();
        Analytics.getInstance().logEvent("recoder_video_editpage_show");
    }

    /**
     * Rejects items that were given no width or height, and items whose MIME type mapped to
     * neither image nor video. For example, an audio file gets the empty string from getMediaType
     * and is dropped here.
     */
    private boolean checkConvertMergeItemValid(MergeItem item) {
        if (item.getHeight() == 0 || item.getWidth() == 0) {
            return false;
        }
        if (!TextUtils.equals("image", item.getType())
                && !TextUtils.equals("video", item.getType())) {
            return false;
        }
        return true;
    }

    /**
     * Converts and checks the entries off the main thread, because conversionNewPickerInfo opens
     * each file with MediaMetadataRetriever. Broken entries are dropped and reported by a single
     * toast; if every entry is dropped, the restart dialog follows.
     */
    private void prepareData(ArrayList<NewPickerInfo> mediaPaths) {
        mCurrentUnit = new MergeUnit();
        // The list is filled on the worker thread and only then published in mCurrentUnit, before
        // the main thread reads it.
        List<MergeItem> items = new ArrayList<>(mediaPaths.size());
        mLoadingView.setVisibility(View.VISIBLE);
        ThreadHelper.execute(() -> {
            boolean isHaveInvalidItem = false;
            for (NewPickerInfo info : mediaPaths) {
                MergeItem item = conversionNewPickerInfo(info);
                if (!checkConvertMergeItemValid(item)) {
                    isHaveInvalidItem = true;
                    continue;
                }
                items.add(item);
            }
            mCurrentUnit.mergeItems = items;
            mCurrentUnit.decideInitialItemForCanvasInfo();
            // Taken after the canvas decision, so the saved copy matches the unit the user starts
            // from and later edits are compared against it.
            mOriginUnit = mCurrentUnit.copy();
            boolean showBrokenToast = isHaveInvalidItem;
            ThreadHelper.runOnMain(() -> {
                if (showBrokenToast) {
                    ToastUtil.showLongToast(R.string.durec_merge_at_least_one_file_broken);
                }
                mLoadingView.setVisibility(View.GONE);
                // onDataReady runs even when the list is empty, so the strip adapter exists before
                // the restart dialog's Restart button refreshes it.
                onDataReady();

                if (mCurrentUnit.mergeItems.isEmpty()) {
                    showRestartDialog();
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player and the open tool view follow the activity lifecycle; both helpers skip a
        // null target.
        resumePlayer();
        resumeToolViews();
    }

    private void resumePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.resume();
        }
    }

    private void resumeToolViews() {
        if (mToolView != null) {
            mToolView.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
        pauseToolViews();
    }

    private void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    private void pauseToolViews() {
        if (mToolView != null) {
            mToolView.onActivityPause();
        }
    }

    /**
     * Builds a MergeItem from picker data, then overwrites its size with retriever values and
     * fills in the duration only where it is zero. For example, a clip reported as 1920x1080 with
     * rotation 90 ends up 1080 wide and 1920 high. The playable range is set last, from 0 to the
     * full duration.
     */
    private MergeItem conversionNewPickerInfo(NewPickerInfo info) {
        MergeItem mergeItem = new MergeItem();
        // Each item gets a fresh unique id; selection, rendering and deletion all match items by
        // this id.
        mergeItem.uniqueId = MergeUnit.generateMergeItemUniqueId();
        mergeItem.path = info.getPath();
        mergeItem.type = getMediaType(info.getMimeType());
        mergeItem.width = info.getWidth();
        mergeItem.height = info.getHeight();
        if (info.isImage()) {
            mergeItem.setDuration(DEFAULT_IMAGE_DURATION);
            mergeItem.setHasWatermark(false);
        } else {
            mergeItem.setDuration(info.getDuration());
            // Only videos are checked for a watermark, looked up by path in MediaPersistence.
            mergeItem.setHasWatermark(MediaPersistence.isHaveWaterMark(mergeItem.getPath()));
        }
        // An empty map means the retriever failed, and the picker's values then stand.
        Map<String, String> map = retrieveMediaInfo(mergeItem.getPath());
        if (!map.isEmpty()) {
            String widthStr = map.get("width");
            String heightStr = map.get("height");
            if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                mergeItem.width = Integer.parseInt(widthStr);
                mergeItem.height = Integer.parseInt(heightStr);
            }

            String durationStr = map.get("durationStr");
            // The retriever's duration is used only when the picker reported 0, so a non-zero
            // picker duration takes priority.
            if (mergeItem.getDuration() == 0 && !TextUtils.isEmpty(durationStr)) {
                mergeItem.setDuration(Integer.parseInt(durationStr));
            }

            // hasAudio becomes true whenever the retriever returned any value at all for the audio
            // key.
            boolean hasAudio = map.get("hasAudio") != null;
            mergeItem.setHasAudio(hasAudio);
        }
        // The range is set after any duration replacement, so a zero picker duration does not
        // leave a zero-length range behind.
        mergeItem.setRangeTime(0L, mergeItem.getDuration());

        return mergeItem;
    }

    /**
     * Reads size, rotation, duration and the audio flag into a string map. Any RuntimeException,
     * including the NumberFormatException when rotation is absent, leaves the map empty, because
     * every put comes after the parse. The retriever is released in every case.
     */
    private Map<String, String> retrieveMediaInfo(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Map<String, String> map = new HashMap<>();
        try {
            mmr.setDataSource(path);
            String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String hasAudioStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

            // Swap width and height for portrait-rotated videos
            int rotation = Integer.parseInt(rotationStr);
            if (rotation == 90 || rotation == 270) {
                map.put("width", heightStr);
                map.put("height", widthStr);
            } else {
                map.put("width", widthStr);
                map.put("height", heightStr);
            }
            map.put("durationStr", durationStr);
            map.put("hasAudio", hasAudioStr);

        } catch (RuntimeException e) {

        } finally {
            try {
                mmr.release();
            } catch (RuntimeException | java.io.IOException e) {

            }
        }
        return map;
    }

    /**
     * Maps a MIME type by case-insensitive substring. "image/png" gives "image", "video/mp4" gives
     * "video", and null or "audio/mpeg" give the empty string, which checkConvertMergeItemValid
     * rejects.
     */
    private String getMediaType(String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("image")) {
            return "image";
        }
        if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("video")) {
            return "video";
        }
        return "";
    }

    /**
     * Wires the player's callbacks to the open tool view and sets up the item strip, the function
     * tab list and the display area. It uses mRootView, so initToolbar has to run first, which it
     * does on the first line.
     */
    private void initView() {
        initToolbar();
        mMediaPlayer = findViewById(R.id.merge_media_player_layout);
        mMediaPlayer.setPreparedListener(new MergeRender.PrepareListener() {
            @Override
            public void onPreparing(MergeItem item) {
                // Recorded so that tool views opened during a prepare start in the right state.
                mIsPlayerPreparing = true;
                if (mToolView != null) {
                    mToolView.onPlayerPrepareStateChanged(true);
                }
            }

            @Override
            public void onPrepared(MergeItem item) {
                mIsPlayerPreparing = false;
                if (mToolView != null) {
                    mToolView.onPlayerPrepareStateChanged(false);
                }
            }
        });
        // Runs when a preview is confirmed. From the main view's full-screen preview this means
        // leaving the editor. From a tool view it asks the tool to confirm and arms the
        // display-area re-render set up further down.
        mPreviewHelper = new PreviewHelper(this, () -> {
            if (TextUtils.equals(mPreviewHelper.getSource(), "function_main_view")) {
                finish();
                mIsConfirmFromSubPagePreview = false;
            } else {
                mIsConfirmFromSubPagePreview = true;
                if (mToolView != null) {
                    mToolView.previewConfirm();
                }
            }
        });
        MergeVideoImageController videoImageController = new MergeVideoImageController(this);
        // With a tool open, the tool runs its own preview. Otherwise the whole current unit is
        // previewed with translation mode and render mode both 0.
        videoImageController.setOnFullScreenClickListener(v -> {
            if (mToolView != null) {
                mToolView.startPreview();
            } else {
                mPreviewHelper.setSource("function_main_view");
                mPreviewHelper.setPreviewTask(mCurrentUnit, 0, 0, null);
                mPreviewHelper.preview();
            }
        });
        // Progress reaches only the open tool view; the main editor ignores it.
        videoImageController.setOnProgressListener((progress, fromUser) -> {
            if (mToolView != null) {
                mToolView.onProgressChanged(progress);
            }
        });

        mMediaPlayer.setMediaController(videoImageController, MergeMediaPlayer.CTL_MODE_BELOW);
        // The player reports which item is under playback. That item is matched by unique id
        // against the current unit, and the strip is scrolled to it; the player is not moved,
        // since it is already there.
        mMediaPlayer.setSelectItemListener(item -> {
            for (MergeItem mergeItem : mCurrentUnit.mergeItems) {
                if (mergeItem.getUniqueId() == item.uniqueId) {
                    notifyItemSelected(mergeItem, false, true);
                    break;
                }
            }
        });
        mMediaPlayer.setErrorListener(item -> {
            // Only video failures show a toast, but the tool view is told about every failure.
            if (item.isVideo()) {
                ToastUtil.showLongToast(android.R.string.VideoView_error_text_unknown);
            }
            if (mToolView != null) {
                mToolView.onError(item);
            }
        });
        mMediaPlayer.setCompletedListener(() -> {
            if (mToolView != null) {
                mToolView.onCompleted();
            }
        });
        mRecyclerView = findViewById(R.id.merge_recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        mFunctionRecyclerView = findViewById(R.id.merge_function_recycle_view);
        mFunctionRecyclerView.setLayoutManager(new SpeedLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        mProgressView = findViewById(R.id.merge_editor_progress_view);
        // Cancel on the progress overlay stops the running merge; the listener's onMergeCancel
        // then restores the UI.
        mProgressView.setOnCancelClickListener(v -> cancelMerge());

        mHalfScreenLine = DeviceInfo.getScreenWidth(this) / 2;
        mToolsContainer = findViewById(R.id.merge_tools_container);
        mExtraContainer = findViewById(R.id.merge_extra_container);
        mLoadingView = findViewById(R.id.merge_loading_view);

        mDisplayArea = findViewById(R.id.merge_display_area);
        // With a navigation bar present, the display area gets an 8:9 ratio with its height
        // derived from its width, replacing whatever ratio the layout gave it.
        if (checkDeviceHasNavigationBar(this)) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mRootView);
            constraintSet.setDimensionRatio(mDisplayArea.getId(), "h,8:9");
            constraintSet.applyTo(mRootView);
        }
        mDisplayArea.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // changed is true only when the width or height differ from before; a move without a
            // resize does not count.
            boolean changed = (right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop);
            // Requires a selected item, a real size change and the armed flag. The flag is cleared
            // first, so each confirm triggers at most one re-render.
            if (mSelectedMergeItem != null && changed && mIsConfirmFromSubPagePreview) {
                mIsConfirmFromSubPagePreview = false;
                mMediaPlayer.notifyRenderItem(mSelectedMergeItem.getUniqueId(), "DisplayAreaRender");
            }
        });
    }

    /**
     * Starts from the framework's config_showNavigationBar boolean, then reads the
     * qemu.hw.mainkeys system property through reflection. A value of "1" clears the result and
     * "0" sets it; any other value, or a reflection failure, keeps the resource value. The method
     * is public and static, so it can be called with any Context.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // The emulator property overrides the resource value
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            String navBarOverride = (String) method.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Creates the per-clip volume button in code and places it inside the player at the top-left
     * corner with 13.33 dp margins. It starts hidden, and showOrHideVideoVolume reveals it when
     * appropriate.
     */
    private void initVideoVolume() {
        mAudioVolumeBtn = new ImageView(this);
        // A fixed id is needed because ConstraintSet looks views up by id.
        mAudioVolumeBtn.setId(R.id.merge_video_volume_btn);
        int margin = FloatingWindowUtils.dpToPx(this, 13.33f);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, 0, 0);
        mAudioVolumeBtn.setLayoutParams(layoutParams);
        mAudioVolumeBtn.setImageResource(R.drawable.durec_volume_btn_selector);
        mAudioVolumeBtn.setVisibility(View.GONE);
        mAudioVolumeBtn.setOnClickListener(this);
        // The button is added before cloning, so the clone includes its layout params.
        mMediaPlayer.addView(mAudioVolumeBtn);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mMediaPlayer);
        constraintSet.connect(mAudioVolumeBtn.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(mAudioVolumeBtn.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.applyTo(mMediaPlayer);
    }

    /**
     * In music mode the extra container's height becomes 0, which means match-constraint, and its
     * top is tied to the display area's bottom, so its height comes from its constraints starting
     * there. Otherwise the top link is cleared and the container wraps its content.
     */
    private void adjustExtraContainer(boolean inBgmMode) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mRootView);
        if (inBgmMode) {
            constraintSet.constrainHeight(mExtraContainer.getId(), 0);
            constraintSet.connect(mExtraContainer.getId(), ConstraintSet.TOP,
                    R.id.merge_display_area, ConstraintSet.BOTTOM);
        } else {
            constraintSet.clear(mExtraContainer.getId(), ConstraintSet.TOP);
            constraintSet.constrainHeight(mExtraContainer.getId(), ConstraintSet.WRAP_CONTENT);
        }
        constraintSet.applyTo(mRootView);
    }

    /**
     * Both helpers change visibility only when it differs, avoiding redundant setVisibility calls.
     */
    private void showVideoVolume() {
        if (mAudioVolumeBtn.getVisibility() != View.VISIBLE) {
            mAudioVolumeBtn.setVisibility(View.VISIBLE);
        }
    }

    private void hideVideoVolume() {
        if (mAudioVolumeBtn.getVisibility() == View.VISIBLE) {
            mAudioVolumeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the button only in the main editor, and only when the selected item is a video with an
     * audio track; every other case hides it. Callers must pass a non-null item.
     */
    private void showOrHideVideoVolume(MergeItem selectItem) {
        if (!mIsInMainActivity) {
            hideVideoVolume();
            return;
        }

        if (selectItem.isVideo()) {
            if (selectItem.isHasAudio()) {
                showVideoVolume();
            } else {
                hideVideoVolume();
            }
        } else {
            hideVideoVolume();
        }
    }

    private void initToolbar() {
        mRootView = findViewById(R.id.merge_root_view);
        mToolbarView = findViewById(R.id.merge_toolbar_layout);
        findViewById(R.id.durec_back).setOnClickListener(this);
        mSaveBtn = findViewById(R.id.durec_save);
        mSaveBtn.setVisibility(View.VISIBLE);
        mSaveBtn.setText(R.string.durec_common_save);
        mSaveBtn.setOnClickListener(this);
        // Stored for the fullscreen toolbar animations.
        mToolbarHeight = getResources().getDimensionPixelSize(R.dimen.durec_main_tool_bar_height);
    }

    /**
     * The first call builds the strip adapter over mCurrentUnit's list and attaches drag support;
     * later calls only refresh it. The function tab adapter is rebuilt on every call. Loading the
     * unit into the player waits for a global layout pass.
     */
    private void onDataReady() {
        if (mMergeDataAdapter == null) {
            mMergeDataAdapter = new MergeDataAdapter(this, mCurrentUnit.mergeItems);
            mMergeDataAdapter.setPlusIconEnable(true);
            mMergeDataAdapter.setAdapterCallback(new MergeDataAdapter.IAdapterCallback() {
                @Override
                public void onItemClick(MergeItem item) {
                    // A tap pauses playback and moves the player to the tapped item; the strip
                    // already shows it as tapped.
                    mMediaPlayer.pause();
                    notifyItemSelected(item, true, false);
                }

                @Override
                public void onAddItems(ArrayList<NewPickerInfo> mediaPaths) {
                    if (mediaPaths != null) {
                        mLoadingView.setVisibility(View.VISIBLE);
                        // Follows the same convert-and-check flow as prepareData. Valid new items
                        // collect in a separate list, so the shared list is touched only on the
                        // main thread.
                        ThreadHelper.execute(() -> {
                            boolean isHaveInvalidItem = false;
                            ArrayList<MergeItem> added = new ArrayList<>();
                            for (NewPickerInfo info : mediaPaths) {
                                MergeItem item = conversionNewPickerInfo(info);
                                if (!checkConvertMergeItemValid(item)) {
                                    isHaveInvalidItem = true;
                                    continue;
                                }
                                added.add(item);
                            }

                            boolean showBrokenToast = isHaveInvalidItem;
                            ThreadHelper.runOnMain(() -> {
                                // Appended and sorted by MergeItem's own ordering on the main
                                // thread, where the adapter reads the list.
                                mCurrentUnit.mergeItems.addAll(added);
                                Collections.sort(mCurrentUnit.mergeItems);
                                if (showBrokenToast) {
                                    ToastUtil.showLongToast(R.string.durec_merge_at_least_one_file_broken);
                                }
                                mLoadingView.setVisibility(View.GONE);
                                mMergeDataAdapter.notifyDataSetChanged();
                                // After the list changes, the player is reloaded from the whole
                                // unit.
                                mMediaPlayer.setDataSource(mCurrentUnit);
                            });
                        });
                    }
                }

                @Override
                public void onDeleteItem(boolean isCurItemDeleted, MergeItem mergeItem) {
                    onDeleteItemClickImpl(isCurItemDeleted, mergeItem);
                }

                @Override
                public void onMoveItem(MergeItem mergeItem) {
                    onMoveItemImpl(mergeItem);
                }

                @Override
                public void onPausePlayer() {
                    // Pauses only when the player reports status 2; any other state is left alone.
                    if (mMediaPlayer.getStatus() == 2) {
                        mMediaPlayer.pause();
                    }
                }
            });
            mRecyclerView.setAdapter(mMergeDataAdapter);
            // Enables drag-to-reorder on the strip; the callback works through the adapter.
            ItemTouchHelper.Callback callback = new ItemDraggableCallback(mMergeDataAdapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(mRecyclerView);
        }

        mMergeDataAdapter.notifyDataSetChanged();
        mFunctionItemAdapter = new MergeFunctionTabAdapter(this);
        mFunctionRecyclerView.setAdapter(mFunctionItemAdapter);
        changeFunctionResource();
        // Resets both player modes to 0, the same reset setDataSource performs after a tool view
        // closes.
        mMediaPlayer.setRenderMode(0);
        mMediaPlayer.setTranslationMode(0);
        // Waits for the player's layout so it has a size before a source is set. The guard skips a
        // destroyed activity or missing state. The listener removes itself before loading, so the
        // load happens once per registration.
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mMediaPlayer == null
                        || mMergeDataAdapter == null
                        || mCurrentUnit == null
                        || isDestroyed()) {
                    return;
                }
                mMediaPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mMediaPlayer.setDataSource(mCurrentUnit);

                // Re-highlights the current selection in the strip after the load, when there is
                // one.
                if (mSelectedMergeItem != null) {
                    mMergeDataAdapter.setCurItemId(mSelectedMergeItem.uniqueId);
                }
            }
        };
        mMediaPlayer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Scrolls the tapped tab toward the screen center first, then opens the matching tool. The
     * canvas-and-background and filter tabs only log, and unknown ids do nothing.
     */
    @Override
    public void onTabItemClick(int functionID, int position, View tabView) {
        scrollTargetTabView(tabView);
        switch (functionID) {
            case VideoEditTabFactory.ID_ADD_PICTURE:
                RecorderLog.logInfo(TAG, "ID_ADD_PICTURE");
                onPictureClick();
                break;
            case VideoEditTabFactory.ID_CROP:
                RecorderLog.logInfo(TAG, "ID_CROP");
                onCropClick();
                break;
            case VideoEditTabFactory.ID_ADD_MUSIC:
                RecorderLog.logInfo(TAG, "ID_ADD_MUSIC");
                onBGMClick();
                Analytics.getInstance().logEvent("recoder_editpage_music_click");
                break;
            case VideoEditTabFactory.ID_ADD_CAPTION:
                RecorderLog.logInfo(TAG, "ID_ADD_CAPTION");
                onSubtitleClick();
                break;
            case VideoEditTabFactory.ID_INTRO_OUTRO:
                RecorderLog.logInfo(TAG, "ID_INTRO_OUTRO");
                onIntroOutroClick();
                break;
            case VideoEditTabFactory.ID_TRIM:
                RecorderLog.logInfo(TAG, "trim");
                onTrimClick();
                Analytics.getInstance().logEvent("recoder_editpage_crop_click");
                break;
            case VideoEditTabFactory.ID_SPEED:
                RecorderLog.logInfo(TAG, "ID_SPEED");
                onSpeedClick();
                Analytics.getInstance().logEvent("recoder_editpage_speed_click");
                break;
            case VideoEditTabFactory.ID_ROTATE:
                RecorderLog.logInfo(TAG, "ID_ROTATE");
                onRotationClick();
                break;
            case VideoEditTabFactory.ID_IMAGE_DURATION:
                RecorderLog.logInfo(TAG, "ID_IMAGE_DURATION");
                onImageDurationClick();
                if (mSelectedMergeItem != null) {
                    if (mSelectedMergeItem.isImage()) {

                    } else if (mSelectedMergeItem.isIntroOrOutro()) {

                    } else {

                    }
                }
                break;
            case VideoEditTabFactory.ID_CANVAS_AND_BACKGROUND:
                RecorderLog.logInfo(TAG, "ID_CANVAS_AND_BACKGROUND");
                break;
            case VideoEditTabFactory.ID_SPLIT:
                RecorderLog.logInfo(TAG, "ID_SPLIT");
                onSplitClick();
                break;
            case VideoEditTabFactory.ID_FILTER:
                RecorderLog.logInfo(TAG, "ID_FILTER");
                break;
            case VideoEditTabFactory.ID_REVERSE:
                RecorderLog.logInfo(TAG, "ID_REVERSE");
                onVideoReverseClick();
                break;
            case VideoEditTabFactory.ID_MOSAIC:
                RecorderLog.logInfo(TAG, "ID_MOSAIC");
                onMosaicClick();
                break;
            default:
                break;
        }
    }

    /**
     * When the function-guide setting is on, jumps the tab list to its last tab, then a second
     * later scrolls back to the first and turns the setting off. For example, with 9 tabs the list
     * jumps to position 8.
     */
    private void showFunctionItemGuideAnimation(int count) {
        if (!DurecConfig.getInstance(this).isFunctionGuideEnabled()) {
            return;
        }
        int guidePosition = count - 1;
        mFunctionRecyclerView.scrollToPosition(guidePosition);
        ThreadHelper.postDelayed(() -> {
            if (mFunctionRecyclerView == null) {
                return;
            }
            mFunctionRecyclerView.smoothScrollToPosition(0);
            DurecConfig.getInstance(getApplicationContext()).setFunctionGuideEnabled(false);
        }, 1000L);
    }

    /**
     * Scrolls the tab list so the tapped tab's center meets the screen center. For example, a
     * 1080-wide screen puts the line at 540; a 200 px tab whose visible right edge is at 900 has
     * its center at 800, so the list scrolls 260 px. Negative values scroll left, and nothing
     * moves if the list can't scroll that way.
     */
    private void scrollTargetTabView(View targetItemView) {
        if (targetItemView == null) {
            return;
        }
        Rect rect = new Rect();
        targetItemView.getGlobalVisibleRect(rect);
        int targetItemHalfWidth = (targetItemView.getWidth() / 2);
        int totalScrollPixels = (rect.right - targetItemHalfWidth) - mHalfScreenLine;
        if (mFunctionRecyclerView.canScrollHorizontally(totalScrollPixels)) {
            mFunctionRecyclerView.smoothScrollBy(totalScrollPixels, 0);
        }
    }

    /**
     * The single entry point for a new selection. The field is set first because
     * changeFunctionResource and the later calls read it. isScrollToMergeItem pauses the player
     * and moves it to the item; isScrollToRecycleView highlights the item in the strip.
     */
    private void notifyItemSelected(MergeItem curItem, boolean isScrollToMergeItem, boolean isScrollToRecycleView) {
        mSelectedMergeItem = curItem;
        changeFunctionResource();
        showOrHideVideoVolume(curItem);
        if (isScrollToMergeItem) {
            mMediaPlayer.pause();
            mMediaPlayer.selectedMergeItem(curItem.getUniqueId());
        }
        if (isScrollToRecycleView) {
            mMergeDataAdapter.setCurItemId(mSelectedMergeItem.getUniqueId());
        }
    }

    /**
     * The replacement index is computed before removal, while the deleted item is still in the
     * list. Intro and outro items don't count as content: when none of the other kind remain, the
     * restart dialog is shown and the rest of the update is skipped.
     */
    private void onDeleteItemClickImpl(boolean isCurItemDeleted, MergeItem delItem) {
        int selectedItemIndex = -1;
        if (isCurItemDeleted) {
            selectedItemIndex = calculationSelectedItemIndex(delItem);
        }
        mCurrentUnit.mergeItems.remove(delItem);

        int actualItemSize = 0;
        for (MergeItem mergeItem : mCurrentUnit.mergeItems) {
            if (mergeItem.isIntroOrOutro()) {

            } else {
                actualItemSize++;
            }
        }
        if (actualItemSize <= 0) {
            showRestartDialog();
            return;
        }

        // If the deleted item decided the canvas, another item is chosen to decide it.
        if (mCurrentUnit.getCanvasInfo().getDecideId() == delItem.getUniqueId()) {
            mCurrentUnit.decideInitialItemForCanvasInfo();
        }

        // Decoration ranges and intro/outro items are adjusted to the shorter timeline before the
        // strip and player reload.
        CollisionSolver.adjustCoverAllDecorationRange(mCurrentUnit);
        CollisionSolver.checkAndRemoveIntroOutroItem(mCurrentUnit);
        mMergeDataAdapter.notifyDataSetChanged();
        mMediaPlayer.setDataSource(mCurrentUnit);
        // Example: with A, B and C where the selected C is deleted, the index is 1 and B gets
        // selected. Deleting a selected A gives index 0, which after removal points to B.
        if (selectedItemIndex >= 0) {
            MergeItem mergeItem = mCurrentUnit.mergeItems.get(selectedItemIndex);
            notifyItemSelected(mergeItem, true, true);
        }
    }

    /**
     * Reloads the player from the unit 200 ms after a drag ends.
     */
    private void onMoveItemImpl(MergeItem mergeItem) {
        ThreadHelper.postDelayed(() -> {

            mMediaPlayer.setDataSource(mCurrentUnit);
        }, 200L);
    }

    /**
     * Returns the position of the deleted item, or the position before it when the item is last.
     * It must run before the item is removed.
     */
    private int calculationSelectedItemIndex(MergeItem delItem) {
        int selectedItemIndex = -1;
        for (int i = 0; i <= mCurrentUnit.mergeItems.size(); i++) {
            selectedItemIndex = i;
            if (delItem.getUniqueId() == mCurrentUnit.mergeItems.get(i).getUniqueId()) {
                break;
            }
        }
        // The last item is deleted: select the one before it
        if (selectedItemIndex == mCurrentUnit.mergeItems.size() - 1) {
            selectedItemIndex = selectedItemIndex - 1;
        }
        return selectedItemIndex;
    }

    /**
     * Shown when no real content is left. Restart opens the picker and empties the list; No thanks
     * or the Back key leave the editor.
     */
    private void showRestartDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emoji_icon = dialogView.findViewById(R.id.emoji_icon);
        emoji_icon.setImageResource(R.drawable.durec_delete_dialog_icon);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView emoji_message = dialogView.findViewById(R.id.emoji_message);
        emoji_message.setText(R.string.durec_deleted_all_prompt);
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle((String) null).setView(dialogView)
                .setPositiveButton(R.string.durec_restart, (dialog, which) -> {
                    dialog.dismiss();
                    // The picker is started before the list is cleared; its callback later refills
                    // the unit.
                    startNewMediaPicker();
                    mCurrentUnit.mergeItems.clear();
                    mMergeDataAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.durec_no_thanks, (dialog2, which2) -> {
                    dialog2.dismiss();
                    finish();
                })
                .setOnKeyListener((dialog3, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog3.dismiss();
                        finish();
                        return true;
                    }
                    return false;
                })
                .createAndShow();
    }

    /**
     * Opens a picker for a fresh set of media, with multi-select and a minimum of one item; each
     * multi-select tap is passed to the adapter's checkSizeExceed, whose answer goes back to the
     * picker. A null or empty result leaves the editor. Otherwise the items are converted on a
     * worker, sorted by MergeItem's ordering, and merged into mCurrentUnit on the main thread.
     */
    private void startNewMediaPicker() {
        NewMediaPicker.NewMediaPickerBuilder builder = new NewMediaPicker.NewMediaPickerBuilder(this)
                .setDataType(2)
                .setFunction(2)
                .setMultiSelect(true)
                .setMinCount(1)
                .setOnMultipleItemClickListener((selectedList, image, position) -> {
                    return mMergeDataAdapter.checkSizeExceed(selectedList, image, position);
                })
                .setCallback(mediaPaths -> {
                    if (mediaPaths == null || mediaPaths.isEmpty()) {
                        finish();
                        return;
                    }
                    mLoadingView.setVisibility(View.VISIBLE);
                    ThreadHelper.execute(() -> {
                        MergeUnit mergeUnit = new MergeUnit();
                        boolean isHaveBrokenItem = false;
                        for (NewPickerInfo info : mediaPaths) {
                            MergeItem item = conversionNewPickerInfo(info);
                            if (!checkConvertMergeItemValid(item)) {
                                isHaveBrokenItem = true;
                                continue;
                            }
                            mergeUnit.mergeItems.add(mCurrentUnit.mergeItems.size(), item);
                        }
                        // Sorting decides the final order, whatever positions the items were
                        // inserted at.
                        Collections.sort(mergeUnit.mergeItems);

                        boolean showBrokenToast = isHaveBrokenItem;
                        ThreadHelper.runOnMain(() -> {
                            // Updated on the main thread, where the adapter reads the list.
                            mCurrentUnit.update(mergeUnit);
                            if (showBrokenToast) {
                                ToastUtil.showLongToast(R.string.durec_merge_at_least_one_file_broken);
                            }
                            mLoadingView.setVisibility(View.GONE);
                            if (mCurrentUnit.mergeItems.isEmpty()) {
                                showRestartDialog();
                            } else {

                                mMergeDataAdapter.notifyDataSetChanged();
                                // After a replacement, the canvas is decided again from the new
                                // items, the player is reloaded, and the first item is selected.
                                mCurrentUnit.decideInitialItemForCanvasInfo();
                                mMediaPlayer.setDataSource(mCurrentUnit);
                                notifyItemSelected(mCurrentUnit.mergeItems.get(0), true, true);
                            }
                        });
                    });
                });
        builder.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            onBackPressed();
        } else if (v.getId() == R.id.durec_save) {
            Analytics.getInstance().logEvent("recoder_editpage_save_click");
            onSaveClickImpl();
        } else if (v == mAudioVolumeBtn) {
            onAudioVolumeClick();
        }
    }

    /**
     * Playback is paused before the volume dialog opens.
     */
    private void onAudioVolumeClick() {
        mMediaPlayer.pause();
        showVolumeDialog();
    }

    /**
     * Opens VolumeDialog for the selected item's file and its current volume, so a selection is
     * required. The button's visibility rule ensures this, because the button only shows for a
     * selected video with audio. A confirmed volume is applied to every item, not just the
     * selected one.
     */
    public void showVolumeDialog() {
        new VolumeDialog(this, mSelectedMergeItem.getPath(),
                mSelectedMergeItem.audioVolume, new VolumeDialog.IVolumeListener() {
            @Override
            public void onDialogDismiss() {

            }

            @Override
            public void onChangeVolumeComplete(float volume) {

                setPlayerVolume(volume);
            }

            @Override
            public void onError() {
                ToastUtil.showToast(R.string.durec_play_audio_error);
            }
        }).show();
    }

    /**
     * Writes the same volume into every item of the unit and into the player for live playback.
     */
    private void setPlayerVolume(float volume) {
        for (MergeItem mergeItem : mCurrentUnit.mergeItems) {
            mergeItem.setAudioVolume(volume);
        }
        mMediaPlayer.setVideoVolume(volume);
    }

    /**
     * Releases the player, captures the intro and outro bitmaps, snapshots the items and starts
     * the merge. An empty list shows the failure toast and stops before any merging.
     */
    private void onSaveClickImpl() {
        mMediaPlayer.release();
        if (mDataSourceList == null) {
            mDataSourceList = new ArrayList<>();
        }
        prepareIntroOutroBitmap();
        mDataSourceList.clear();
        mDataSourceList.addAll(mCurrentUnit.mergeItems);
        if (!checkDataSourceValid()) {
            ToastUtil.showLongToast(R.string.durec_common_video_fail);
            return;
        }
        startMergeImpl();
    }

    /**
     * Renders the intro and outro templates into bitmaps stored on their items; items without
     * introOutroInfo are skipped.
     */
    private void prepareIntroOutroBitmap() {
        for (MergeItem mergeItem : mCurrentUnit.mergeItems) {
            if (mergeItem.isIntro() && mergeItem.introOutroInfo != null) {
                mergeItem.introOutroInfo.bitmap = mMediaPlayer.getIntroOutroView().getIntroBitmap();
            } else if (mergeItem.isOutro() && mergeItem.introOutroInfo != null) {
                mergeItem.introOutroInfo.bitmap = mMediaPlayer.getIntroOutroView().getOutroBitmap();
            }
        }
    }

    private boolean checkDataSourceValid() {
        return mDataSourceList != null && mDataSourceList.size() > 0;
    }

    /**
     * Any earlier merger is cancelled before a new one starts. Save stays disabled until the
     * listener reports stop, cancel or error.
     */
    private void startMergeImpl() {
        if (mLpMerger != null) {
            mLpMerger.cancel();
        }
        mLpMerger = new LpMerger(mCurrentUnit, this);
        mLpMerger.setOnMergeListener(mMergeListener);
        mSaveBtn.setEnabled(false);
        mLpMerger.start();

        isCancelSaveVideo = false;

    }

    private void cancelInterstitialAd() {
        RecorderLog.logInfo(TAG, "cancelInterstitialAd: ");
        isCancelSaveVideo = true;

    }

    /**
     * Drives the progress UI and the result handling. Stop stores the output path and watermark
     * flag, registers the output through VideoRecordHelper, and moves on to the result screen.
     * Cancel and error resume the player and re-enable save.
     */
    private LpMerger.DuMergeListener mMergeListener = new LpMerger.DuMergeListener() {
        @Override
        public void onMergeStart() {
            mProgressView.show();
            Analytics.getInstance().logEvent("video_edit_saveing_page_show");
        }

        @Override
        public void onMergeStop(String outputPath, boolean isHaveWatermark) {
            isVideoMergeSuccess = true;

            cancelInterstitialAd();
            mPath = outputPath;
            MergeVideoAndImageActivity.this.isHaveWatermark = isHaveWatermark;
            VideoRecordHelper.recordVideo(AppContextHolder.getContext(), outputPath, isHaveWatermark);
            mProgressView.hide();
            editResult();
        }

        @Override
        public void onMergeCancel() {
            resumePlayer();
            cancelInterstitialAd();
            mProgressView.hide();
            mSaveBtn.setEnabled(true);
        }

        @Override
        public void onUpdateProgress(int progress) {
            mProgressView.setProgress(progress);
        }

        @Override
        public void onMergeError(Exception ex) {
            resumePlayer();
            cancelInterstitialAd();
            mProgressView.hide();
            mSaveBtn.setEnabled(true);
        }
    };

    /**
     * Used by the progress overlay's cancel button and by Back while the overlay is showing.
     */
    private void cancelMerge() {
        if (mLpMerger != null) {
            mLpMerger.cancel();
        }
    }

    /**
     * Opens trim for the selected item. A confirmed trim replaces the item in the unit and refits
     * the decoration and mosaic ranges to the new timeline.
     */
    private void onTrimClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        TrimToolView trimToolView = new TrimToolView(this);
        trimToolView.setCallback(new TrimToolView.ITrimToolCallback() {
            @Override
            public void onConfirmClick(MergeItem item) {
                if (mSelectedMergeItem == null) {
                    return;
                }
                // The edited copy from the tool replaces the unit's item, presumably matched by
                // its id.
                mCurrentUnit.updateItem(item);

                CollisionSolver.adjustCoverAllDecorationRange(mCurrentUnit);
                CollisionSolver.adjustMosaicRange(mCurrentUnit);
            }

            @Override
            public void onDismiss() {
                onToolsViewDismiss();
            }
        });
        // Every tool view gets the player, the shared unit, the selected item and the preview
        // helper, and is then stored as mToolView and shown.
        trimToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = trimToolView;
        openToolView(mToolView.getView());
        Analytics.getInstance().logEvent("video_editstaue_crop_show");
    }

    /**
     * Image duration: applying to all takes the tool's whole unit, otherwise only the one item is
     * replaced. The ranges are then refitted, because the timeline length changes.
     */
    private void onImageDurationClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        ImageDurationToolsView view = new ImageDurationToolsView(this);
        view.setCallback(new ImageDurationToolsView.IImageToolCallback() {
            @Override
            public void onDismiss() {
                onToolsViewDismiss();
            }

            @Override
            public void onConfirmClick(MergeUnit mergeUnit, MergeItem mergeItem, boolean isApplyToAll) {
                if (isApplyToAll) {
                    mCurrentUnit.update(mergeUnit);
                } else {
                    mCurrentUnit.updateItem(mergeItem);
                }

                CollisionSolver.adjustCoverAllDecorationRange(mCurrentUnit);
                CollisionSolver.adjustMosaicRange(mCurrentUnit);
            }
        });
        view.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = view;
        openToolView(mToolView.getView());
    }

    /**
     * Crop shares the player's crop image view. On confirm it updates the item, lets the canvas
     * follow if this item decides it, and then runs the intro/outro check.
     */
    private void onCropClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        CropToolView view = new CropToolView(this);
        view.setCropImageView(mMediaPlayer.getCropImageView());
        view.setCallback(new CropToolView.ICropToolCallback() {
            @Override
            public void onConfirm(MergeItem mergeItem) {
                mCurrentUnit.updateItem(mergeItem);

                mCurrentUnit.getCanvasInfo().updateDecideItemIfNecessary(mergeItem);
                CollisionSolver.checkAndRemoveIntroOutroItem(mCurrentUnit);
            }

            @Override
            public void onDismiss() {
                onToolsViewDismiss();
            }
        });
        view.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = view;
        openToolView(mToolView.getView());
    }

    private void onCanvasAndBackgroundClick() {

    }

    /**
     * The music tool can swap itself for an extra view in mExtraContainer, with the player
     * controller disabled meanwhile. Prepare state is passed before build. The extra container is
     * stretched for music mode and reset on dismiss, where playback resumes at the same position.
     */
    private void onBGMClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        BGMToolView bgmToolView = new BGMToolView(this);
        bgmToolView.setCallback(new BGMToolView.IBGMToolCallback() {
            @Override
            public void onShowExtraView(View extraView) {
                bgmToolView.getView().setVisibility(View.GONE);
                // The extra view replaces the tool panel until onDismissExtraView restores it and
                // empties the container.
                mExtraContainer.setVisibility(View.VISIBLE);
                mExtraContainer.addView(extraView);
                mMediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onDismissExtraView() {
                bgmToolView.getView().setVisibility(View.VISIBLE);
                mExtraContainer.removeAllViews();
                mExtraContainer.setVisibility(View.GONE);
                mMediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void changeVideoVolume(float volume) {

                setPlayerVolume(volume);
            }

            @Override
            public void onConfirm(MergeUnit mergeUnit) {
                // Remembered so that reopening the tool restores this unit.
                mMergeUnit = mergeUnit;
                mCurrentUnit.update(mergeUnit);
            }

            @Override
            public void onDismiss() {
                adjustExtraContainer(false);
                onDismissExtraView();

                onToolsViewDismiss(true);
            }
        });
        bgmToolView.onPlayerPrepareStateChanged(mIsPlayerPreparing);
        bgmToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        openToolView(bgmToolView.getView());
        adjustExtraContainer(true);
        mToolView = bgmToolView;
        if (mMergeUnit != null) {
            bgmToolView.setMergeUnit(mMergeUnit);
        }
        Analytics.getInstance().logEvent("video_editstaue_music_show");
    }

    /**
     * Subtitles use the same extra-view swap as music, with the player's caption wall as the
     * drawing surface. Confirm replaces the unit from the tool, and dismiss keeps the playback
     * position.
     */
    private void onSubtitleClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        SubtitleToolView subtitleToolView = new SubtitleToolView(this);
        subtitleToolView.setCaptionWall(mMediaPlayer.getCaptionWall());
        subtitleToolView.setCallback(new SubtitleToolView.ISubtitleToolCallback() {
            @Override
            public void onShowExtraView(View extraView) {
                subtitleToolView.getView().setVisibility(View.GONE);
                mExtraContainer.setVisibility(View.VISIBLE);
                mExtraContainer.addView(extraView);
                mMediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onDismissExtraView() {
                subtitleToolView.getView().setVisibility(View.VISIBLE);
                mExtraContainer.removeAllViews();
                mExtraContainer.setVisibility(View.GONE);
                mMediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onConfirm(MergeUnit mergeUnit) {
                mCurrentUnit.update(mergeUnit);
            }

            @Override
            public void onDismiss() {
                onDismissExtraView();

                onToolsViewDismiss(true);
            }
        });
        subtitleToolView.onPlayerPrepareStateChanged(mIsPlayerPreparing);
        subtitleToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = subtitleToolView;
        openToolView(mToolView.getView());
    }

    /**
     * Intro/outro: the template view is editable only while this tool is open. Dismiss and preview
     * hide the keyboard first, and dismiss keeps the playback position.
     */
    private void onIntroOutroClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        IntroOutroToolView introOutroToolView = new IntroOutroToolView(this);
        introOutroToolView.setCallback(new IntroOutroToolView.IIntroOutroToolCallback() {
            @Override
            public void onConfirm(MergeUnit mergeUnit) {
                mCurrentUnit.update(mergeUnit);
            }

            @Override
            public void onDismiss() {
                hideInputMethod();
                // The templates return to read-only before the player reloads, so they can't be
                // edited from the main view.
                mMediaPlayer.setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
                onToolsViewDismiss(true);
            }

            @Override
            public void onPreview() {
                hideInputMethod();
            }

            @Override
            public IntroOutroTemplateContainer getIntroOutroContainer() {
                return mMediaPlayer.getIntroOutroView();
            }
        });
        // Set before build, so the tool starts with an editable template view.
        mMediaPlayer.setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.EDITABLE);
        introOutroToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = introOutroToolView;
        openToolView(introOutroToolView.getView());
    }

    /**
     * Speed changes an item's duration, so the ranges are refitted on confirm. The last confirmed
     * item is remembered and handed to every later speed tool.
     */
    private void onSpeedClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        SpeedToolView speedToolView = new SpeedToolView(this);
        speedToolView.setCallback(new SpeedToolView.ISpeedToolCallback() {
            @Override
            public void onDismiss() {
                onToolsViewDismiss();
            }

            @Override
            public void onConfirm(MergeItem item) {
                mMergeItem = item;
                mCurrentUnit.updateItem(item);

                CollisionSolver.adjustCoverAllDecorationRange(mCurrentUnit);
                CollisionSolver.adjustMosaicRange(mCurrentUnit);
            }
        });
        speedToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = speedToolView;
        if (mMergeItem != null) {
            speedToolView.setMergeItem(mMergeItem);
        }
        openToolView(speedToolView.getView());
        Analytics.getInstance().logEvent("video_editstaue_speed_show");
    }

    /**
     * Pictures are edited on the player's picture wall. Confirm replaces the unit, and dismiss
     * keeps the playback position.
     */
    private void onPictureClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        PictureToolView pictureToolView = new PictureToolView(this);
        pictureToolView.setPictureWall(mMediaPlayer.getPictureWall());
        pictureToolView.setCallback(new PictureToolView.IPictureToolCallback() {
            @Override
            public void onConfirm(MergeUnit mergeUnit) {
                mCurrentUnit.update(mergeUnit);
            }

            @Override
            public void onDismiss() {
                onToolsViewDismiss(true);
            }
        });
        pictureToolView.onPlayerPrepareStateChanged(mIsPlayerPreparing);
        pictureToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = pictureToolView;
        openToolView(pictureToolView.getView());
    }

    private void onVideoFilterClick() {

    }

    /**
     * Rotates the selected item by 90 degrees at once, without a tool view. For example, 270
     * becomes (270 + 90) % 360 = 0. The crop rect is converted from the old angle to the new one
     * before the new angle is stored.
     */
    private void onRotationClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        if (mSelectedMergeItem.rotationInfo == null) {
            mSelectedMergeItem.rotationInfo = new RotationInfo();
        }

        int degree = mSelectedMergeItem.rotationInfo.rotation;
        int newDegree = (degree + 90) % 360;
        if (mSelectedMergeItem.cropInfo != null) {
            // Converted while degree still holds the old value, so both angles are known.
            mSelectedMergeItem.cropInfo.cropRect = CropRectUtils.updateCropRectBy(degree, newDegree, mSelectedMergeItem.cropInfo.cropRect);
        }
        mSelectedMergeItem.rotationInfo.rotation = newDegree;
        mCurrentUnit.updateItem(mSelectedMergeItem);

        // The canvas follows if this item decides it, and intro/outro items are checked
        // afterwards.
        mCurrentUnit.getCanvasInfo().updateDecideItemIfNecessary(mSelectedMergeItem);
        CollisionSolver.checkAndRemoveIntroOutroItem(mCurrentUnit);

        // Progress is read, plus 1, before the reload and then restored with seekTo.
        int progress = (int) mMediaPlayer.getProgress() + 1;
        mMediaPlayer.setDataSource(mCurrentUnit);
        mMediaPlayer.seekTo(progress);

        mMergeDataAdapter.notifyDataSetChanged();
    }

    /**
     * Split: confirm receives the tool's unit and the index of the new piece. Dismiss restores the
     * UI right away and reloads the player 300 ms later without seeking.
     */
    private void onSplitClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        SplitToolView splitToolView = new SplitToolView(this);
        splitToolView.setCallback(new SplitToolView.ISplitToolCallback() {
            @Override
            public void onConfirm(MergeUnit mergeUnit, int index) {
                mCurrentUnit.update(mergeUnit);

                CollisionSolver.adjustCoverAllDecorationRange(mCurrentUnit);
                CollisionSolver.adjustMosaicRange(mCurrentUnit);

                // Instead of a full refresh, the strip updates the row before index and inserts a
                // row at index.
                mMergeDataAdapter.notifyItemChanged(index - 1);
                mMergeDataAdapter.notifyItemInserted(index);
            }

            @Override
            public void onDismiss() {
                recoveryUI();

                ThreadHelper.postDelayed(() -> setDataSource(false), 300L);
            }
        });
        splitToolView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = splitToolView;
        openToolView(mToolView.getView());
    }

    /**
     * Mosaic uses the same extra-view swap as music and subtitles, with the extra container
     * stretched while the tool is open. Confirm updates the item, and dismiss reloads without
     * seeking.
     */
    private void onMosaicClick() {
        if (mSelectedMergeItem == null) {
            return;
        }
        MosaicToolView mosaicToolsView = new MosaicToolView(this);
        mosaicToolsView.setCallback(new MosaicToolView.IMosaicToolCallback() {
            @Override
            public void onShowExtraView(View extraView) {
                mosaicToolsView.getView().setVisibility(View.GONE);
                mExtraContainer.setVisibility(View.VISIBLE);
                mExtraContainer.addView(extraView);
                mMediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onDismissExtraView() {
                mosaicToolsView.getView().setVisibility(View.VISIBLE);
                mExtraContainer.removeAllViews();
                mExtraContainer.setVisibility(View.GONE);
                mMediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onConfirm(MergeItem mergeItem) {
                mCurrentUnit.updateItem(mergeItem);
            }

            @Override
            public void onDismiss() {
                adjustExtraContainer(false);
                onDismissExtraView();
                onToolsViewDismiss();
            }
        });
        mosaicToolsView.build(mMediaPlayer, mCurrentUnit, mSelectedMergeItem, mPreviewHelper);
        mToolView = mosaicToolsView;
        openToolView(mToolView.getView());
        adjustExtraContainer(true);
    }

    /**
     * Reverse has no panel: ReverseToolsView works on the selected item and reports back. On
     * completion the ranges are refitted, the player reloads focused on the returned item's id,
     * and that item is selected. Cancel does nothing.
     */
    private void onVideoReverseClick() {
        RecorderLog.logInfo(TAG, "onVideoReverseClick");
        if (mSelectedMergeItem == null) {
            return;
        }
        mMediaPlayer.pause();
        ReverseToolsView reverseToolsView = new ReverseToolsView(this);
        reverseToolsView.setCallback(new ReverseToolsView.IVideoReverseCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                ToastUtil.showLongToast(R.string.durec_generate_video_reverse_error);
            }

            @Override
            public void onComplete(MergeItem mergeItem) {
                CollisionSolver.adjustCoverAllDecorationRange(mCurrentUnit);
                CollisionSolver.adjustMosaicRange(mCurrentUnit);

                mMediaPlayer.setDataSource(mCurrentUnit, mergeItem.uniqueId, true);
                notifyItemSelected(mergeItem, true, true);
            }
        });
        reverseToolsView.build(mSelectedMergeItem);
    }

    /**
     * Leaves main-editor mode: hides the volume button, removes any previous panel, lets the new
     * panel fill the container, and hides and disables save until recoveryUI runs.
     */
    private void openToolView(View extraView) {
        mIsInMainActivity = false;
        hideVideoVolume();
        mToolsContainer.removeAllViews();
        mToolsContainer.addView(extraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mToolsContainer.setVisibility(View.VISIBLE);
        mSaveBtn.setEnabled(false);
        mSaveBtn.setVisibility(View.GONE);
    }

    /**
     * Darkens the status bar and shrinks the toolbar from its full height to 1 px over 100 ms,
     * then hides it. exitFullscreen reverses this.
     */
    private void enterFullscreen() {
        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(Color.parseColor("#343434"));
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mToolbarHeight, 1);
        valueAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mToolbarView.getLayoutParams();
            layoutParams.height = animatedValue;
            mToolbarView.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mToolbarView.setVisibility(View.GONE);
            }
        });
        valueAnimator.setDuration(100);
        valueAnimator.start();
    }

    /**
     * Makes the toolbar visible before growing it from 1 px, so the animation can be seen.
     */
    private void exitFullscreen() {
        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(getResources().getColor(R.color.durec_colorPrimaryDark));
        }
        mToolbarView.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, mToolbarHeight);
        valueAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mToolbarView.getLayoutParams();
            layoutParams.height = animatedValue;
            mToolbarView.setLayoutParams(layoutParams);
        });
        valueAnimator.setDuration(100);
        valueAnimator.start();
    }

    private void onToolsViewDismiss() {
        onToolsViewDismiss(false);
    }

    /**
     * Common dismissal path: the UI is restored first, then the player reloads from the edited
     * unit. isSeekTo keeps the playback position.
     */
    private void onToolsViewDismiss(boolean isSeekTo) {
        recoveryUI();
        setDataSource(isSeekTo);
    }

    /**
     * Undoes openToolView and clears mToolView, so lifecycle and back events go back to the editor
     * itself.
     */
    private void recoveryUI() {
        mToolsContainer.setVisibility(View.GONE);
        mToolsContainer.removeAllViews();
        mToolView = null;
        mSaveBtn.setEnabled(true);
        mSaveBtn.setVisibility(View.VISIBLE);

        mIsInMainActivity = true;
        showOrHideVideoVolume(mSelectedMergeItem);
    }

    /**
     * Hands the preview helper the player's current modes and reads the progress before both modes
     * are reset to 0 and the source is replaced; in this order the old values are still available.
     * The strip is refreshed last.
     */
    private void setDataSource(boolean isSeekTo) {
        mPreviewHelper.setPreviewTask(mCurrentUnit, mMediaPlayer.getTranlationMode(), mMediaPlayer.getRenderMode(), null);
        int progress = (int) mMediaPlayer.getProgress();
        mMediaPlayer.setRenderMode(0);
        mMediaPlayer.setTranslationMode(0);
        mMediaPlayer.setDataSource(mCurrentUnit);
        if (isSeekTo) {
            mMediaPlayer.seekTo(progress);
        }

        mMergeDataAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the video, image or intro tabs for the selection; nothing happens without a selection
     * or before the tab adapter exists. Intro tabs also jump back to the first tab. The guide
     * animation check runs after each change.
     */
    private void changeFunctionResource() {
        if (mSelectedMergeItem == null) {
            return;
        }
        if (mFunctionItemAdapter == null) {
            return;
        }
        if (mSelectedMergeItem.isVideo()) {
            mFunctionItemAdapter.showVideoFunction();
        } else if (mSelectedMergeItem.isImage()) {
            mFunctionItemAdapter.showImageFunction();
        } else if (mSelectedMergeItem.isIntroOrOutro()) {
            mFunctionItemAdapter.showIntroFunction();

            mFunctionRecyclerView.scrollToPosition(0);
        }
        showFunctionItemGuideAnimation(mFunctionItemAdapter.getItemCount());
    }

    /**
     * Back is handled in order: an open tool decides for itself, a running merge is cancelled,
     * unsaved changes bring up the save dialog, and only then does the normal exit run.
     */
    @Override
    public void onBackPressed() {

        if (closeToolsContainer()) {
            return;
        }
        if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            cancelMerge();
            return;
        }
        if (checkDataChanged()) {
            querySave();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Returns true whenever the container is visible, even without a tool view, so Back is
     * consumed.
     */
    private boolean closeToolsContainer() {
        if (mToolsContainer != null && mToolsContainer.getVisibility() == View.VISIBLE) {
            if (mToolView != null) {
                mToolView.onBackPressed();
            }
            return true;
        }
        return false;
    }

    /**
     * Depends on MergeUnit.equals, and returns false before the loading worker has created
     * mOriginUnit.
     */
    private boolean checkDataChanged() {
        return mOriginUnit != null && !mOriginUnit.equals(mCurrentUnit);
    }

    /**
     * Save runs the normal save path, discard leaves without saving, and tapping outside just
     * closes the dialog.
     */
    private void querySave() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.showTitle(false);
        dialog.showCloseButton(false);
        dialog.setPosBtnBg(this.getDrawable(R.drawable.shape_video_del_btn));
        dialog.setNegativeButtonBg(this.getDrawable(R.drawable.bg_white_nostroke));
        View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView img = view.findViewById(R.id.emoji_icon);
        img.setImageResource(R.drawable.durec_share_guide_dialog_img);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView txt = view.findViewById(R.id.emoji_message);
        txt.setText(R.string.durec_cut_save_query);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.durec_common_save, (dialog1, which) -> {
            Analytics.getInstance().logEvent("save_detention_save_click");
            dialog1.dismiss();
            onSaveClickImpl();
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialog2, which) -> {
            dialog2.dismiss();
            finish();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Analytics.getInstance().logEvent("save_detention_dialog_show");
    }

    /**
     * Releases the player, clears FontFileManager's saved map and clears the reversed video.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        FontFileManager.getInstance().clearSavedMap();
        ReverseToolsView.clearVideo();
    }

    /**
     * Finishes the editor and opens the result screen with the output path and watermark flag. The
     * toast uses the application context because this activity is finishing. Save is re-enabled at
     * the end.
     */
    private void editResult() {
        finish();
        ToastUtil.showLongToast(getApplicationContext(), R.string.durec_cut_toast_success);
        LpVideoEditResultActivity.start(this, mPath, isHaveWatermark);

        if (mDataSourceList != null) {
            for (MergeItem item : mDataSourceList) {
                if (item.isVideo()) {
                    MergeTimeTranslation.translateDurationToMaxProgress(0, item);
                } else if (item.isImage()) {
                    item.getDuration();
                }
            }
        }

        mSaveBtn.setEnabled(true);
    }

    /**
     * Results reach only the open tool view, and only with RESULT_OK and data; all others are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (mToolView != null) {
                mToolView.onActivityResult(requestCode, data);
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return TAG;
    }

    /**
     * A focused view is needed for its window token; without one the keyboard is left alone.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
