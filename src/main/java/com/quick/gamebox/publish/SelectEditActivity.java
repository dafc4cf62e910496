/*
 * Hosts the editing screen for media picked elsewhere: it turns the picked files into a list of
 * merge items, plays them in a preview player and lets the user apply one editing tool at a time
 * before exporting. Items are built from file metadata on a worker thread and handed back to the
 * main thread, where the item list, function tabs and player data source are set up. Opening a
 * tool stores it in currentTool, and lifecycle, player, preview, back-key and activity-result
 * events are then forwarded to it until it closes. Each tool writes its result back into the
 * shared mergeUnit, and the player is reloaded from that unit. Saving compares mergeUnit with a
 * copy taken at load time: if they differ the unit is merged to a new file, otherwise the first
 * source file goes straight to PublishActivity.
 */
package com.quick.gamebox.publish;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.publish.adapter.EditFunctionTabAdapter;
import com.quick.gamebox.publish.view.PublishBGMToolView;
import com.quick.gamebox.publish.view.PublishSpeedToolView;
import com.quick.gamebox.publish.view.PublishTrimToolView;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.zensavan.config.DurecConfig;
import com.zensavan.notification2.ProgressNotification;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.StatusBarDarkMode;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;
import com.zensavan.videoandsetting.FontFileManager;
import com.zensavan.videoandsetting.newpicker.NewMediaPicker;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.videoandsetting.videos.merge.LpMerger;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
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
import com.zensavan.videoandsetting.videos.merge.functions.picture.toolview.PictureToolView;
import com.zensavan.videoandsetting.videos.merge.functions.reverse.ReverseToolsView;
import com.zensavan.videoandsetting.videos.merge.functions.rotation.model.RotationInfo;
import com.zensavan.videoandsetting.videos.merge.functions.split.toolview.SplitToolView;
import com.zensavan.videoandsetting.videos.merge.itemarea.ItemDraggableCallback;
import com.zensavan.videoandsetting.videos.merge.itemarea.MergeDataAdapter;
import com.zensavan.videoandsetting.videos.merge.itemarea.SpeedLinearLayoutManager;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeVideoImageController;
import com.zensavan.videoandsetting.view.VideoEditProgressView;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 素材编辑 Activity
 */
public class SelectEditActivity extends BaseActivity implements View.OnClickListener,
        EditFunctionTabAdapter.OnFunctionClickListener {
    public static boolean instanceActive;

    private ConstraintLayout rootLayout;
    private View loadingView;
    private View toolbarLayout;

    /**
     * Set to false when a merge starts and to true when the merge stops, is cancelled or fails.
     */
    private boolean interstitialCancelled; // 广告是否被取消
    private TextView saveButton; // 保存按钮
    // 预览
    private PreviewHelper previewHelper;
    private FrameLayout displayArea;
    private ViewGroup toolsContainer;
    private ViewGroup extraContainer;

    private MergeMediaPlayer mediaPlayer;
    private RecyclerView mergeRecyclerView;
    private MergeDataAdapter itemAdapter;

    private RecyclerView functionRecyclerView;
    private int scrollOffset;
    private EditFunctionTabAdapter functionTabAdapter;
    private VideoEditProgressView progressView;

    /**
     * Cleared while a tool view fills the tools container and set again when the container is
     * hidden.
     */
    private boolean mainBarVisible = true;

    // 合并视频相关
    private LpMerger merger;
    /**
     * Receives merge progress and outcome. A stop leads to the publish screen. Cancel and error
     * resume the player and re-enable the save button so the user can try again.
     */
    private LpMerger.DuMergeListener mergeListener = new LpMerger.DuMergeListener() {
        @Override
        public void onMergeStart() {
            progressView.show();
        }

        @Override
        public void onMergeStop(String outputPath, boolean broken) {
            // The output path and broken flag are stored on the activity before onMergeSuccess
            // runs, because that method reads outputPath to start the publish screen.
            mergeStopped = true;
            markAdCancelled();

            SelectEditActivity.this.outputPath = outputPath;
            outputBroken = broken;
            VideoRecordHelper.recordVideo(AppContextHolder.getContext(), outputPath,
                    broken);
            progressView.hide();
            progressNotification.cancel();
            onMergeSuccess();
        }

        @Override
        public void onMergeCancel() {
            resumePlayer();
            markAdCancelled();
            progressView.hide();
            progressNotification.cancel();
            saveButton.setEnabled(true);
        }

        @Override
        public void onUpdateProgress(int p) {
            progressView.setProgress(p);
            progressNotification.updateProgress(p);
        }

        @Override
        public void onMergeError(Exception e) {
            resumePlayer();
            markAdCancelled();
            progressView.hide();
            progressNotification.cancel();
            saveButton.setEnabled(true);
        }
    };
    /**
     * These fields are written only by onMergeStop. outputPath is then used by onMergeSuccess.
     */
    private boolean mergeStopped;
    private String outputPath;
    private ProgressNotification progressNotification;
    private boolean outputBroken;

    // 预览结束后等待显示区域重新布局
    private boolean previewPending = false;

    // 传入的第一个素材路径
    private String sourcePath;

    /**
     * True between the player's preparing and prepared callbacks. Tools that are opened during
     * that window receive the current state through onPlayerPrepareStateChanged before build.
     */
    private boolean playerPreparing = false;

    /**
     * Puts the picked files under the "extra_paths" key, which onCreate reads back. An empty or
     * missing list makes the new screen finish at once.
     */
    public static void start(Context context, ArrayList<NewPickerInfo> paths) {
        Intent intent = new Intent(context, SelectEditActivity.class);
        intent.putParcelableArrayListExtra("extra_paths", paths);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.color_1a1a1a);
        StatusBarDarkMode.setStatusBarDark(this, false);

        Intent intent = getIntent();
        // With no intent or no usable list the activity finishes before the views are set up or
        // the EventBus registration happens.
        if (intent == null) {
            finish();
            return;
        }

        // Only the first entry's path is kept as sourcePath. It is what gets published when the
        // user saves without changing anything.
        ArrayList<NewPickerInfo> pathList = intent.getParcelableArrayListExtra("extra_paths");
        if (pathList != null && !pathList.isEmpty()) {
            this.sourcePath = pathList.get(0).getPath();
            // 初始化 view
            initViews();

            // 添加素材
            loadItems(pathList);

            // Registration happens only on this branch, after initViews and after loading has
            // started on a worker thread.
            ReverseToolsView.clearVideo();
            EventBus.getDefault().register(this);
            EventReporter.getInstance().reportEvent("VIDEOEDIT_SHOW");
        } else {
            finish();
        }
    }

    /**
     * An item counts as usable only when both of its dimensions are non-zero and its type is
     * "image" or "video". A file whose MIME type is neither maps to "" in mimeToType and is
     * rejected here.
     */
    private boolean isValidItem(MergeItem item) {
        if (item.getHeight() == 0 || item.getWidth() == 0) {
            return false;
        }
        return (TextUtils.equals("image", item.getType()) ||
                TextUtils.equals("video", item.getType()));
    }

    /**
     * mergeUnit is created here on the main thread before the worker starts. The worker then fills
     * it, so it is not null by the time finishLoading runs.
     */
    private void loadItems(ArrayList<NewPickerInfo> pathList) {
        mergeUnit = new MergeUnit();
        final ArrayList<MergeItem> mergeItems = new ArrayList<MergeItem>(pathList.size());
        loadingView.setVisibility(View.VISIBLE);
        ThreadHelper.execute(() -> buildItems(pathList, mergeItems));
    }

    /**
     * Runs on a worker thread. Metadata is read for every picked file, and unusable files are
     * dropped and remembered so that one toast can be shown afterwards.
     */
    private void buildItems(ArrayList<NewPickerInfo> pathList, ArrayList<MergeItem> mergeItems) {
        boolean invalid = false;
        for (NewPickerInfo effect : pathList) {
            MergeItem mergeItem = createMergeItem(effect);
            if (isValidItem(mergeItem)) {
                mergeItems.add(mergeItem);
            } else {
                invalid = true;
            }
        }

        // Assigning the list before the canvas decision lets decideInitialItemForCanvasInfo see
        // the final set of items.
        mergeUnit.mergeItems = mergeItems;
        mergeUnit.decideInitialItemForCanvasInfo();

        // The baseline for hasUnsavedChanges is copied before limitDuration trims anything, so the
        // untrimmed durations are what later edits are compared against.
        originalUnit = mergeUnit.copy();
        limitDuration(mergeUnit);
        final boolean anyInvalid = invalid;
        ThreadHelper.runOnMain(() -> finishLoading(anyInvalid));
    }

    /**
     * Back on the main thread. If every file was rejected, the adapters are still set up over the
     * empty list and the empty-state dialog then offers to pick again or leave.
     */
    private void finishLoading(boolean invalid) {
        if (invalid) {
            ToastUtil.showLongToast(R.string.durec_merge_at_least_one_file_broken);
        }
        loadingView.setVisibility(View.GONE);
        setupAdapters();
        if (mergeUnit.mergeItems.isEmpty()) {
            showEmptyDialog();
        }
    }

    /**
     * 超出限定分钟数的素材裁剪到限定时长
     */
    private void limitDuration(MergeUnit unit) {
        // The limit is stored in minutes under a MMKV key and falls back to 1 minute when the key
        // is absent.
        int limitTime = MMKV.defaultMMKV().getInt("KEY_VIDEO_DURATION_CHECK", 1);
        List<MergeItem> overDurationItems = new ArrayList<>();
        List<MergeItem> items = unit.mergeItems;
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                MergeItem item = items.get(i);
                if (item.trimInfo != null) {
                    // Converts minutes to milliseconds. With the default of 1 this gives 60 * 60 *
                    // 1000 = 60000 ms.
                    long limitTime3 = limitTime * 60 * 1000;
                    long duration = item.getDuration();
                    // A 50 ms tolerance keeps clips that are only slightly over the limit. With a
                    // 60000 ms limit, a 60040 ms clip (over by 40) is kept whole, while a 61000 ms
                    // clip (over by 1000) is trimmed to 0..60000. Only items that already have
                    // trimInfo are considered.
                    if (duration - limitTime3 > 50) {
                        item.trimInfo.trimMode = 1;
                        item.trimInfo.startTime = 0;
                        item.trimInfo.endTime = limitTime3;
                        unit.updateItem(item);
                        CollisionSolver.adjustCoverAllDecorationRange(unit);
                        CollisionSolver.adjustMosaicRange(unit);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the player and any open tool are resumed, mirroring onPause, so a tool can restart
        // its own playback or timers.
        resumePlayer();
        resumeTool();
    }

    private void resumePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.resume();
        }
    }

    private void resumeTool() {
        if (this.currentTool != null) {
            this.currentTool.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
        pauseTool();
    }

    private void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void pauseTool() {
        if (this.currentTool != null) {
            this.currentTool.onActivityPause();
        }
    }

    /**
     * Starts from the picker's values and then lets the retriever's metadata override width,
     * height and, when it is zero, the duration. Images get a fixed 2000 ms and no watermark,
     * while videos keep the picker's duration and ask MediaPersistence about the watermark.
     */
    private MergeItem createMergeItem(NewPickerInfo effect) {
        MergeItem mergeItem = new MergeItem();
        mergeItem.uniqueId = MergeUnit.generateMergeItemUniqueId();
        mergeItem.path = effect.getPath();
        mergeItem.type = mimeToType(effect.getMimeType());
        mergeItem.width = effect.getWidth();
        mergeItem.height = effect.getHeight();

        if (effect.isImage()) {
            mergeItem.setDuration(2000L);
            mergeItem.setHasWatermark(false);
        } else {
            mergeItem.setDuration(effect.getDuration());
            // 判断素材是否有水印
            boolean haveWaterMark = MediaPersistence.isHaveWaterMark(mergeItem
                    .getPath());
            mergeItem.setHasWatermark(haveWaterMark);
        }

        // 获取长宽信息
        Map<String, String> mediaMetadata = readMediaMetadata(mergeItem.getPath());
        // An empty map means the retriever failed, and the picker's width, height and duration are
        // kept as they were.
        if (!mediaMetadata.isEmpty()) {
            final String widthString = mediaMetadata.get("width");
            final String heightString = mediaMetadata.get("height");

            // Both dimensions must be present before either is replaced, which keeps a mixed pair
            // from picker and retriever values out of the item. A non-numeric value would throw
            // NumberFormatException here.
            if (!TextUtils.isEmpty(widthString) && !TextUtils.isEmpty(heightString)) {
                mergeItem.width = Integer.parseInt(widthString);
                mergeItem.height = Integer.parseInt(heightString);
            }

            // The metadata duration is used only when the picker reported 0. hasAudio is true
            // whenever the retriever returned any value for that key.
            String durationString = mediaMetadata.get("durationStr");
            // 时长为0时使用元数据中的时长
            if (mergeItem.getDuration() == 0 && !TextUtils.isEmpty(durationString)) {
                mergeItem.setDuration(Integer.parseInt(durationString));
            }
            // 判断视频是否含有音轨
            mergeItem.setHasAudio(mediaMetadata.get("hasAudio") != null);
        }

        // The usable range spans the full duration. For an image with no metadata duration this is
        // 0..2000 ms.
        mergeItem.setRangeTime(0, mergeItem.getDuration());
        return mergeItem;
    }

    /**
     * 获取视频或图像宽高和时长信息
     */
    private Map<String, String> readMediaMetadata(String path) {
        // Width and height are swapped for rotated video so that later code sees the displayed
        // orientation. For example, 1920x1080 stored with rotation 90 is reported as width 1080
        // and height 1920.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Map<String, String> info = new HashMap<>();
        try {
            mmr.setDataSource(path);
            String surfaceWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String surfaceHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // If the rotation key is missing, parseInt throws and the catch below runs before any
            // entry is added. The method then returns an empty map and the caller keeps the
            // picker's values.
            int rotation = Integer.parseInt(rotationStr);
            if (rotation == 90 || rotation == 270) {
                info.put("width", surfaceHeight);
                info.put("height", surfaceWidth);
            } else {
                info.put("width", surfaceWidth);
                info.put("height", surfaceHeight);
            }
            info.put("durationStr", duration);
            info.put("hasAudio", hasAudio);
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            try {
                mmr.release();
            } catch (RuntimeException | java.io.IOException ignored) {
                // Ignore failures while cleaning up.
            }
        }
        // Holds "width", "height", "durationStr" and "hasAudio" on success. Any of these values
        // can still be null if the retriever lacked that key.
        return info;
    }

    /**
     * mime type转类型
     *
     * @param mimeType type
     * @return MergeItem中的type
     */
    private String mimeToType(String mimeType) {
        // Matching is a case-insensitive substring test, so "image/png" gives "image" and
        // "video/mp4" gives "video".
        if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("image")) {
            return "image";
        } else if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("video")) {
            return "video";
        }
        return "";
    }

    /**
     * 初始化播放器、列表和容器
     */
    private void initViews() {
        // bindViews must run first: the navigation-bar branch below clones rootLayout, which
        // bindViews assigns.
        bindViews();

        mediaPlayer = (MergeMediaPlayer) findViewById(R.id.merge_media_player_layout);
        // Tracks prepare state in playerPreparing and forwards every change to the open tool.
        mediaPlayer.setPreparedListener(new MergeRender.PrepareListener() {
            @Override
            public void onPreparing(MergeItem item) {
                playerPreparing = true;
                if (currentTool != null) {
                    currentTool.onPlayerPrepareStateChanged(true);
                }
            }

            @Override
            public void onPrepared(MergeItem item) {
                playerPreparing = false;
                if (currentTool != null) {
                    currentTool.onPlayerPrepareStateChanged(false);
                }
            }
        });
        // The preview helper's finish callback decides between leaving the screen and confirming
        // the current tool, depending on where the preview was started.
        previewHelper = new PreviewHelper(this,
                () -> onPreviewFinished());

        MergeVideoImageController controller = new MergeVideoImageController(this);
        controller.setOnFullScreenClickListener(v -> startPreview(v));
        controller.setOnProgressListener((p, isPlaying) -> onProgressChanged(p, isPlaying));
        // Full-screen clicks start a preview and progress ticks are forwarded to the open tool.
        mediaPlayer.setMediaController(controller, 16);


        mediaPlayer.setSelectItemListener(mergeItem -> selectItem(mergeItem));
        mediaPlayer.setErrorListener(item -> onItemError(item));
        mediaPlayer.setCompletedListener(() -> onPlayCompleted());

        mergeRecyclerView = (RecyclerView) findViewById(R.id.merge_recycle_view);
        mergeRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        functionRecyclerView = (RecyclerView) findViewById(R.id.merge_function_recycle_view);
        functionRecyclerView.setLayoutManager(new SpeedLinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        progressView = findViewById(R.id.merge_editor_progress_view);
        progressView.setOnCancelClickListener(v -> cancelMerge(v));
        progressNotification = new ProgressNotification(this);

        // Half the screen width. scrollToView subtracts it so that a tapped tab scrolls to the
        // horizontal centre of the screen.
        scrollOffset = DeviceInfo.getScreenWidth(this) / 2;

        toolsContainer = findViewById(R.id.merge_tools_container);
        extraContainer = findViewById(R.id.merge_extra_container);
        loadingView = findViewById(R.id.merge_loading_view);
        displayArea = (FrameLayout) findViewById(R.id.merge_display_area);
        // On devices with an on-screen navigation bar the display area is constrained to an 8:9
        // height ratio.
        boolean hasNavigationBar = hasNavigationBar(this);
        if (hasNavigationBar) {
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.setDimensionRatio(displayArea.getId(), "h,8:9");
            set.applyTo(rootLayout);
        }
        // Only changes in size are acted on, in onDisplayAreaLayoutChange, to re-render after a
        // tool preview.
        displayArea.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                                               oldRight, oldBottom) -> onDisplayAreaLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * A preview started from the main view with no tool open ends by finishing the activity. A
     * preview started by a tool sets previewPending, so the next size change of the display area
     * re-renders the selected item, and then asks the tool to confirm.
     */
    private void onPreviewFinished() {
        if (TextUtils.equals(previewHelper.getSource(),
                "function_main_view")) {
            finish();
            previewPending = false;
        } else {
            previewPending = true;
            if (currentTool != null) {
                currentTool.previewConfirm();
            }
        }
    }

    /**
     * With a tool open the tool runs its own preview. Otherwise the whole unit is previewed with
     * mode values 0 and the source is tagged so onPreviewFinished knows it came from the main
     * view.
     */
    private void startPreview(View v) {
        if (currentTool != null) {
            currentTool.startPreview();
        } else {
            previewHelper.setSource("function_main_view");
            previewHelper.setPreviewTask(mergeUnit,
                    0,
                    0, null);
            previewHelper.preview();
        }
    }

    private void onProgressChanged(int p, boolean isPlaying) {
        if (currentTool != null) {
            currentTool.onProgressChanged(p);
        }
    }

    /**
     * The player reports an item, and the matching instance in mergeUnit is found by uniqueId and
     * selected. The list is scrolled to it, but the player is not told to jump again.
     */
    private void selectItem(MergeItem mergeItem) {
        for (MergeItem item : mergeUnit.mergeItems) {
            if (item.getUniqueId() == mergeItem.uniqueId) {
                selectMergeItem(item, false, true);
                break;
            }
        }

    }

    /**
     * A toast is shown only for video items, but the open tool is told about every failed item.
     */
    private void onItemError(MergeItem item) {
        if (item.isVideo()) {
            ToastUtil.showLongToast(android.R.string.VideoView_error_text_unknown);
        }
        if (currentTool != null) {
            currentTool.onError(item);
        }
    }

    private void onPlayCompleted() {
        if (currentTool != null) {
            currentTool.onCompleted();
        }
    }

    private void cancelMerge(View v) {
        cancelMerger();
    }

    /**
     * Fires on every layout pass. It acts only when the width or height actually changed while a
     * tool preview was pending, and then clears the flag so the re-render happens once.
     */
    private void onDisplayAreaLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean reRendered = (right - left != oldRight - oldLeft)
                || (bottom - top != oldBottom - oldTop);
        if (selectedItem != null && reRendered && previewPending) {
            previewPending = false;
            this.mediaPlayer.notifyRenderItem(selectedItem.getUniqueId(),
                    "DisplayAreaRender");
        }

    }

    /**
     * Reads the framework's config_showNavigationBar resource first. The "qemu.hw.mainkeys" system
     * property, read through reflection, overrides it when present: "1" means no bar and "0" means
     * a bar.
     */
    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // The property lookup uses reflection on SystemProperties. Any failure there is swallowed
        // and the resource value is kept.
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
            // Ignore
        }
        return hasNavigationBar;
    }

    /**
     * The last unit confirmed by the BGM tool. openBgmTool hands it back to a newly opened BGM
     * tool so that earlier choices are shown again.
     */
    private MergeUnit bgmUnit;

    /**
     * When shown, a height of 0 lets the extra container stretch between its constraints, starting
     * at the bottom of the display area. When hidden, its top constraint is removed and it shrinks
     * to wrap its content.
     */
    private void setExtraContainerVisible(boolean visible) {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        if (visible) {
            set.constrainHeight(extraContainer.getId(), 0);
            set.connect(extraContainer.getId(), ConstraintSet.TOP,
                    R.id.merge_display_area, ConstraintSet.BOTTOM);
        } else {
            set.clear(extraContainer.getId(), ConstraintSet.TOP);
            set.constrainHeight(extraContainer.getId(), ConstraintSet.WRAP_CONTENT);
        }
        set.applyTo(rootLayout);
    }

    private int toolbarHeight;

    private MergeUnit mergeUnit;
    private MergeItem selectedItem;
    // 当前正在使用的功能
    private IToolView currentTool;

    /**
     * Wires the back and save buttons to onClick and makes the save button visible.
     */
    private void bindViews() {
        rootLayout = (ConstraintLayout) findViewById(R.id.merge_root_view);

        toolbarLayout = findViewById(R.id.merge_toolbar_layout);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.durec_main_tool_bar_height);
    }

    /**
     * Called from finishLoading once the items exist. The item adapter and its drag helper are
     * created only on the first call, while the function tab adapter is rebuilt on every call.
     */
    private void setupAdapters() {
        // The adapter is handed mergeUnit.mergeItems itself, so changes made later to that list
        // show up after notifyDataSetChanged.
        if (this.itemAdapter == null) {
            this.itemAdapter = new MergeDataAdapter(this, mergeUnit.mergeItems);
            itemAdapter.setPlusIconEnable(true);
            itemAdapter.setAdapterCallback(new MergeDataAdapter.IAdapterCallback() {
                @Override
                public void onItemClick(MergeItem mergeItem) {
                    mediaPlayer.pause();
                    selectMergeItem(mergeItem, true, false);
                }

                @Override
                public void onAddItems(ArrayList<NewPickerInfo> effects) {
                    if (effects != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        ThreadHelper.execute(() -> addPickedItems(effects));
                    }
                }

                // Runs on a worker thread. New items are built here, then appended on the main
                // thread and the whole list is re-sorted by MergeItem's natural order, so they may
                // not stay at the end.
                private void addPickedItems(ArrayList<NewPickerInfo> effects) {
                    boolean invalid = false;
                    final ArrayList<MergeItem> added = new ArrayList<>();
                    for (NewPickerInfo effect : effects) {
                        MergeItem mergeItem = createMergeItem(effect);
                        if (isValidItem(mergeItem)) {
                            added.add(mergeItem);
                        } else {
                            invalid = true;
                        }
                    }

                    final boolean b = invalid;
                    ThreadHelper.runOnMain(() -> {
                        mergeUnit.mergeItems.addAll(added);
                        Collections.sort(mergeUnit.mergeItems);
                        finishAddItems(b);
                    });
                }

                private void finishAddItems(boolean invalid) {
                    if (invalid) {
                        ToastUtil.showLongToast(R.string.durec_merge_at_least_one_file_broken);
                    }

                    loadingView.setVisibility(View.GONE);
                    itemAdapter.notifyDataSetChanged();
                    mediaPlayer.setDataSource(mergeUnit);
                }

                @Override
                public void onDeleteItem(boolean isSelected, MergeItem mergeItem) {
                    onItemDeleted(isSelected, mergeItem);
                }

                @Override
                public void onMoveItem(MergeItem mergeItem) {
                    onItemMoved(mergeItem);
                }

                @Override
                public void onPausePlayer() {
                    if (mediaPlayer.getStatus() == 2) {
                        mediaPlayer.pause();
                    }
                }
            });
            mergeRecyclerView.setAdapter(itemAdapter);

            ItemTouchHelper.Callback callback =
                    new ItemDraggableCallback(itemAdapter);
            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mergeRecyclerView);
        }

        // Covers the case where the adapter already existed and the underlying list changed.
        itemAdapter.notifyDataSetChanged();

        // Tabs are chosen from selectedItem, so updateFunctionTabs returns early until an item has
        // been selected.
        functionTabAdapter = new EditFunctionTabAdapter(this);
        functionRecyclerView.setAdapter(functionTabAdapter);
        updateFunctionTabs();

        mediaPlayer.setRenderMode(0);
        mediaPlayer.setTranslationMode(0);

        // Loads the unit into the player only after the player has been laid out. The listener
        // removes itself on first success, and if a guard fails it stays registered and tries
        // again on the next layout.
        mediaPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mediaPlayer == null || itemAdapter == null || mergeUnit == null ||
                        isDestroyed()) {
                    return;
                }
                mediaPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mediaPlayer.setDataSource(mergeUnit);
                if (selectedItem != null) {
                    itemAdapter.setCurItemId(selectedItem.uniqueId);
                }
            }
        });
    }

    @Override
    public void onFunctionItemClick(int id, int position, View view) {
        scrollToView(view);
        switch (id) {
            // 裁剪
            case 1000:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "trim");
                EventReporter.getInstance().reportEvent("VIDEOEDIT_TRIM_CLICK");
                openTrimTool();
                break;
            // 速度
            case 1007:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_SPEED");
                EventReporter.getInstance().reportEvent("VIDEOEDIT_SPEED_CLICK");
                openSpeedTool();
                break;
            // 片头
            case 1008:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_INTRO_OUTRO");
                openIntroOutroTool();
                break;
            // 裁剪画面
            case 1005:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_CROP");
                openCropTool();
                break;
            // 旋转
            case 1006:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_ROTATE");
                rotateItem();
                break;
            // 分割
            case 1011:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_SPLIT");
                openSplitTool();
                break;

            // 马赛克
            case 1012:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_MOSAIC");
                openMosaicTool();
                break;

            // 滤镜
            case 1014:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_FILTER");
                break;

            // 倒放
            case 1015:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_REVERSE");
                openReverseTool();
                break;

            // 音频
            case 1002:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_ADD_MUSIC");
                EventReporter.getInstance().reportEvent("VIDEOEDIT_MUSIC_CLICK");
                openBgmTool();
                break;

            // 字幕
            case 1003:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_ADD_CAPTION");
                openSubtitleTool();
                break;

            //图片设置
            case 1010:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_IMAGE_DURATION");
                openImageDurationTool();
                if (selectedItem != null && !selectedItem.isImage()) {
                    selectedItem.isIntroOrOutro();
                }
                break;

            // 贴图
            case 1009:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_ADD_PICTURE");
                openPictureTool();
                break;

            // 画布与背景
            case 1004:
                RecorderLog.logInfo("MergeVideoAndImageActivity", "ID_CANVAS_AND_BACKGROUND");
                break;
            default:
                break;
        }
    }

    /**
     * Runs only while the config flag from isSetga is set. It jumps to the item before lastIndex
     * and, one second later, resetFunctionScroll scrolls back to the start and clears the flag, so
     * this happens once per flag.
     */
    private void scrollFunctionTo(int lastIndex) {
        DurecConfig durecConfig = DurecConfig.getInstance(this);
        boolean setga = durecConfig.isSetga();
        if (!setga) {
            return;
        }
        functionRecyclerView.scrollToPosition(lastIndex - 1);
        ThreadHelper.postDelayed(this::resetFunctionScroll, 1000);
    }

    /**
     * Guards against the delayed post arriving after the views are gone.
     */
    private void resetFunctionScroll() {
        if (functionRecyclerView == null) {
            return;
        }
        functionRecyclerView.smoothScrollToPosition(0);
        DurecConfig.getInstance(getApplicationContext()).setSetga(false);
    }

    /**
     * The distance is the tab's centre minus half the screen width, and a positive value scrolls
     * right. Example: with a 1080 px screen (offset 540), a 200 px wide tab whose right edge is at
     * 900 has its centre at 800, so the list scrolls by 260.
     */
    private void scrollToView(View view) {
        if (view == null) {
            return;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        int distance = rect.right - view.getWidth() / 2 - this.scrollOffset;
        if (functionRecyclerView.canScrollHorizontally(distance)) {
            functionRecyclerView.smoothScrollBy(distance, 0);
        }
    }

    /**
     * needSelectPlayer pauses the player and moves it to the item, for selections made from the
     * list. needScrollList highlights the item in the list, for selections reported by the player.
     * The tab set is refreshed in every case.
     */
    private void selectMergeItem(MergeItem mergeItem, boolean needSelectPlayer,
                                 boolean needScrollList) {
        selectedItem = mergeItem;
        updateFunctionTabs();
        if (needSelectPlayer) {
            mediaPlayer.pause();
            mediaPlayer.selectedMergeItem(selectedItem.getUniqueId());
        }

        if (needScrollList) {
            itemAdapter.setCurItemId(selectedItem.getUniqueId());
        }

    }

    /**
     * The index of a selected item is taken before removal so the selection can move to the item
     * that takes its place. Intro and outro items do not count as content, so deleting the last
     * real item opens the empty dialog.
     */
    private void onItemDeleted(boolean isSelected, MergeItem deleteItem) {
        int selectedIndex = -1;
        if (isSelected) {
            selectedIndex = indexOfItem(deleteItem);
        }

        mergeUnit.mergeItems.remove(deleteItem);

        int realCount = 0;
        for (MergeItem mergeItem : mergeUnit.mergeItems) {
            if (!mergeItem.isIntroOrOutro()) {
                realCount++;
            }
        }
        if (realCount <= 0) {
            showEmptyDialog();
        } else {
            // If the deleted item decided the canvas, another item is picked. Decoration ranges
            // are then adjusted, and intro or outro items may be removed, before the player
            // reloads.
            if (mergeUnit.getCanvasInfo().getDecideId() == deleteItem.getUniqueId()) {
                mergeUnit.decideInitialItemForCanvasInfo();
            }
            CollisionSolver.adjustCoverAllDecorationRange(mergeUnit);
            CollisionSolver.checkAndRemoveIntroOutroItem(mergeUnit);
            itemAdapter.notifyDataSetChanged();
            mediaPlayer.setDataSource(mergeUnit);
            // selectedIndex stays -1 when the deleted item was not the selected one, which leaves
            // the current selection alone.
            if (selectedIndex >= 0) {
                selectMergeItem(mergeUnit.mergeItems.get(selectedIndex), true, true);
            }
        }
    }

    /**
     * The player's data source is rebuilt 200 ms after a move is reported.
     */
    private void onItemMoved(MergeItem moveItem) {
        ThreadHelper.postDelayed(this::applyDataSource, 200);
    }

    private void applyDataSource() {
        mediaPlayer.setDataSource(mergeUnit);
    }

    /**
     * Searches by uniqueId. If the item is last in the list, the index is moved back by one so it
     * still points inside the list once the item is removed. Example: deleting index 2 of 3 gives
     * 1, the new last item. Deleting index 1 of 3 gives 1, the item that followed.
     */
    private int indexOfItem(MergeItem item) {
        int index = 0;
        for (; index <= mergeUnit.mergeItems.size(); index++) {
            if (item.getUniqueId() == mergeUnit.mergeItems.get(index).getUniqueId()) {
                break;
            }
        }
        if (index == mergeUnit.mergeItems.size() - 1) {
            index--;
        }
        return index;
    }

    /**
     * Offers to restart picking or to leave. The back key also leaves, so the screen cannot stay
     * open with nothing to edit.
     */
    private void showEmptyDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_delete_dialog_icon);
        View titleView = contentView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView messageView = (TextView) contentView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_deleted_all_prompt);
        new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setView(contentView)
                .setPositiveButton(R.string.durec_restart, (dialog, which) -> onRestartConfirm(dialog, which))
                .setNegativeButton(R.string.durec_no_thanks, (dialog, which) -> onExitConfirm(dialog, which))
                .setOnKeyListener((dialog, keyCode, event) -> onEmptyDialogKey(dialog, keyCode, event))
                .createAndShow();
    }

    /**
     * The picker is opened before the old items are cleared. Its result is merged into mergeUnit
     * by appendItems.
     */
    private void onRestartConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        openMediaPicker();
        mergeUnit.mergeItems.clear();
        itemAdapter.notifyDataSetChanged();
    }

    private void onExitConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private boolean onEmptyDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            finish();
            return true;
        }
        return false;
    }

    /**
     * The picker asks canSelectItem on every toggle, so the item adapter can enforce its size
     * limit on the combined selection.
     */
    private void openMediaPicker() {
        new NewMediaPicker.NewMediaPickerBuilder(this)
                .setDataType(2)
                .setFunction(2)
                .setMultiSelect(true)
                .setMinCount(1)
                .setOnMultipleItemClickListener((selectedEffects, canSelectMoreEffect, isChecked) -> canSelectItem(selectedEffects, canSelectMoreEffect, isChecked))
                .setCallback(effects -> onPickedItems(effects)).start();
    }

    private boolean canSelectItem(List selectedEffects,
                                  NewPickerInfo canSelectMoreEffect, boolean isChecked) {
        return itemAdapter.checkSizeExceed(selectedEffects, canSelectMoreEffect, isChecked);
    }

    /**
     * A null or empty pick result, for example when the user backs out of the picker, finishes the
     * activity, since the list is already empty.
     */
    private void onPickedItems(ArrayList<NewPickerInfo> effects) {
        if (effects != null && !effects.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            ThreadHelper.execute(() -> appendItems(effects));
        } else {
            finish();
        }
    }

    /**
     * Runs on a worker thread. Usable items are collected into a temporary unit, sorted by
     * MergeItem's natural order and merged into mergeUnit through update before the main thread is
     * notified.
     */
    private void appendItems(ArrayList<NewPickerInfo> effects) {
        boolean invalid = false;
        MergeUnit unit = new MergeUnit();
        for (NewPickerInfo effect : effects) {
            MergeItem mergeItem = createMergeItem(effect);
            if (isValidItem(mergeItem)) {
                unit.mergeItems.add(mergeUnit.mergeItems.size(), mergeItem);
            } else {
                invalid = true;
            }
        }
        Collections.sort(unit.mergeItems);
        mergeUnit.update(unit);

        final boolean anyInvalid = invalid;
        ThreadHelper.runOnMain(() -> onAppendDone(anyInvalid));
    }

    /**
     * After the items are refreshed, the canvas-deciding item is chosen again and the first item
     * is selected in both the player and the list.
     */
    private void onAppendDone(boolean invalid) {
        if (invalid) {
            ToastUtil.showLongToast(R.string.durec_merge_at_least_one_file_broken);
        }
        loadingView.setVisibility(View.GONE);
        if (mergeUnit.mergeItems.isEmpty()) {
            showEmptyDialog();
        } else {
            itemAdapter.notifyDataSetChanged();
            mergeUnit.decideInitialItemForCanvasInfo();
            mediaPlayer.setDataSource(mergeUnit);
            selectMergeItem(this.mergeUnit.mergeItems.get(0), true, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            onBackPressed();
        } else if (v.getId() == R.id.durec_save) {
            // Without changes there is nothing to render, so the first picked file goes to the
            // publish screen as is.
            if (hasUnsavedChanges()) {
                saveMerge();
            } else {
                PublishActivity.start(this, sourcePath);
            }
        }
    }

    /**
     * The load-time copy compared with mergeUnit by hasUnsavedChanges. mergedItems is the snapshot
     * of items taken at save time.
     */
    private MergeUnit originalUnit; // 原始素材列表
    private List<MergeItem> mergedItems;

    private void setAllVolume(float volume) {
        for (MergeItem mergeItem : mergeUnit.mergeItems) {
            mergeItem.setAudioVolume(volume);
        }
        mediaPlayer.setVideoVolume(volume);
    }

    /**
     * Releases the player before merging. Intro and outro bitmaps are refreshed from the player's
     * template view before the snapshot, so the merger sees what is currently on screen.
     */
    private void saveMerge() {
        mediaPlayer.release();
        if (mergedItems == null) {
            mergedItems = new ArrayList<>();
        }
        updateIntroOutroBitmaps();
        mergedItems.clear();
        mergedItems.addAll(mergeUnit.mergeItems);
        // An empty snapshot stops the save with a failure toast, and no merger is created.
        if (!hasMergedItems()) {
            ToastUtil.showLongToast(R.string.durec_common_video_fail);
            return;
        }
        startMerger();
    }

    private void updateIntroOutroBitmaps() {
        for (MergeItem item : mergeUnit.mergeItems) {
            if (item.isIntro() && item.introOutroInfo != null) {
                item.introOutroInfo.bitmap = mediaPlayer.getIntroOutroView().getIntroBitmap();
            } else if (item.isOutro() && item.introOutroInfo != null) {
                item.introOutroInfo.bitmap = mediaPlayer.getIntroOutroView().getOutroBitmap();
            }
        }
    }

    private boolean hasMergedItems() {
        return mergedItems != null && mergedItems.size() > 0;
    }

    /**
     * Any earlier merger is cancelled before a new one is created, so the listener receives events
     * from one merge at a time. The save button stays disabled until the listener reports stop,
     * cancel or error.
     */
    private void startMerger() {
        if (merger != null) {
            merger.cancel();
        }
        merger = new LpMerger(mergeUnit, this);
        merger.setOnMergeListener(mergeListener);
        merger.start();
        saveButton.setEnabled(false);
        interstitialCancelled = false;
    }

    private void markAdCancelled() {
        RecorderLog.logInfo("MergeVideoAndImageActivity", "cancelInterstitialAd: ");
        interstitialCancelled = true;
    }

    private void cancelMerger() {
        if (merger != null) {
            merger.cancel();
        }
    }

    /********************************* 裁剪模块 ************************************/
    private void openTrimTool() {
        // The same pattern is used by each tool opener: return if nothing is selected, create the
        // view, register callbacks that write into mergeUnit, build it against the player, unit,
        // selection and preview helper, store it in currentTool and show it.
        if (selectedItem == null) {
            return;
        }
        final PublishTrimToolView trimToolView = new PublishTrimToolView(this);
        trimToolView.setCallback(new PublishTrimToolView.TrimCallback() {
            @Override
            public void onConfirm(MergeItem item) {
                if (selectedItem == null) {
                    return;
                }
                // After a trim changes an item's length, cover-all decorations and mosaics are
                // clamped to the new timeline by CollisionSolver.
                mergeUnit.updateItem(item);
                CollisionSolver.adjustCoverAllDecorationRange(mergeUnit);
                CollisionSolver.adjustMosaicRange(mergeUnit);
            }

            @Override
            public void onCancel() {
                closeToolView();
            }
        });
        trimToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = trimToolView;
        showToolView(currentTool.getView());
    }

    /**
     * The confirm callback either replaces the whole unit, when the change is applied to all
     * images, or updates just the one item, and then clamps decoration and mosaic ranges.
     */
    private void openImageDurationTool() {
        if (selectedItem == null) {
            return;
        }
        final ImageDurationToolsView imageDurationToolsView = new ImageDurationToolsView(this);
        imageDurationToolsView.setCallback(new ImageDurationToolsView.IImageToolCallback() {
            @Override
            public void onConfirmClick(MergeUnit mCurMergeUnit, MergeItem mItem, boolean needApplyToAllImages) {
                if (needApplyToAllImages) {
                    mergeUnit.update(mCurMergeUnit);
                } else {
                    mergeUnit.updateItem(mItem);
                }
                CollisionSolver.adjustCoverAllDecorationRange(mergeUnit);
                CollisionSolver.adjustMosaicRange(mergeUnit);
            }

            @Override
            public void onDismiss() {
                closeToolView();
            }
        });
        imageDurationToolsView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = imageDurationToolsView;
        showToolView(currentTool.getView());
    }

    /********************************* 裁剪模块 ************************************/
    private void openCropTool() {
        if (selectedItem == null) {
            return;
        }

        // The crop tool draws on the player's own crop view. On confirm, the canvas-deciding item
        // is refreshed in case the cropped item decided the canvas, and intro or outro items are
        // checked.
        CropToolView cropToolView = new CropToolView(this);
        cropToolView.setCropImageView(mediaPlayer.getCropImageView());
        cropToolView.setCallback(new CropToolView.ICropToolCallback() {
            @Override
            public void onConfirm(MergeItem item) {
                mergeUnit.updateItem(item);
                mergeUnit.getCanvasInfo().updateDecideItemIfNecessary(item);
                CollisionSolver.checkAndRemoveIntroOutroItem(mergeUnit);
            }

            @Override
            public void onDismiss() {
                closeToolView();
            }
        });
        cropToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = cropToolView;
        showToolView(currentTool.getView());
    }

    /********************************* BGM模块 ************************************/
    private void openBgmTool() {
        // The BGM tool can swap its panel for a secondary view in extraContainer. Player controls
        // are disabled while that view is shown and re-enabled when it closes.
        if (selectedItem == null) {
            return;
        }
        final PublishBGMToolView bgmToolView = new PublishBGMToolView(this);
        bgmToolView.setCallback(new PublishBGMToolView.Callback() {
            @Override
            public void onViewClicked(View addedView) {
                bgmToolView.getView().setVisibility(View.GONE);
                extraContainer.setVisibility(View.VISIBLE);
                extraContainer.addView(addedView);
                // 禁用MediaPlayerLayout点击
                mediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onToolbarDismissed() {
                bgmToolView.getView().setVisibility(View.VISIBLE);
                extraContainer.removeAllViews();
                extraContainer.setVisibility(View.GONE);
                mediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onVolumeChanged(float volume) {
                setAllVolume(volume);
            }

            @Override
            public void onMergeUnitChanged(MergeUnit unit) {
                // Remembered so that reopening the tool restores the last music settings.
                bgmUnit = unit;
                mergeUnit.update(unit);
            }

            @Override
            public void onEditFinished() {
                // Collapses the extra container, restores the tool panel and closes the tool with
                // a seek back to the previous position.
                setExtraContainerVisible(false);
                onToolbarDismissed();
                closeToolWithRefresh(true);
            }
        });
        // Passes the current prepare state before build, since the player's callback may already
        // have fired.
        bgmToolView.onPlayerPrepareStateChanged(playerPreparing);
        bgmToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);

        showToolView(bgmToolView.getView());

        setExtraContainerVisible(true);
        currentTool = bgmToolView;
        // Applies the remembered unit after build so that it replaces the state build set up.
        if (bgmUnit != null) {
            bgmToolView.setMergeUnit(bgmUnit);
        }
    }

    /********************************* 字幕模块 ************************************/
    private void openSubtitleTool() {
        if (selectedItem == null) {
            return;
        }

        // The caption tool draws on the player's caption wall and, like the BGM tool, can move a
        // secondary view into extraContainer with player controls disabled.
        final SubtitleToolView subtitleToolView = new SubtitleToolView(this);
        subtitleToolView.setCaptionWall(mediaPlayer.getCaptionWall());
        subtitleToolView.setCallback(new SubtitleToolView.ISubtitleToolCallback() {
            @Override
            public void onShowExtraView(View addedView) {
                subtitleToolView.getView().setVisibility(View.GONE);
                extraContainer.setVisibility(View.VISIBLE);
                extraContainer.addView(addedView);
                // 禁用MediaPlayerLayout点击
                mediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onDismissExtraView() {
                subtitleToolView.getView().setVisibility(View.VISIBLE);
                extraContainer.removeAllViews();
                extraContainer.setVisibility(View.GONE);
                mediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onConfirm(MergeUnit unit) {
                mergeUnit.update(unit);
            }

            @Override
            public void onDismiss() {
                onDismissExtraView();
                closeToolWithRefresh(true);
            }
        });
        subtitleToolView.onPlayerPrepareStateChanged(playerPreparing);
        subtitleToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = subtitleToolView;
        showToolView(currentTool.getView());
    }

    /********************************* 片头片尾模块 ************************************/
    private void openIntroOutroTool() {
        if (selectedItem == null) {
            return;
        }

        // The template view is made editable while this tool is open and set back to read-only on
        // dismiss. The keyboard is hidden on dismiss and on preview.
        IntroOutroToolView introOutroToolView = new IntroOutroToolView(this);
        introOutroToolView.setCallback(new IntroOutroToolView.IIntroOutroToolCallback() {
            @Override
            public void onConfirm(MergeUnit unit) {
                mergeUnit.update(unit);
            }

            @Override
            public void onDismiss() {
                hideKeyboard();
                mediaPlayer.setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
                closeToolWithRefresh(true);
            }

            @Override
            public void onPreview() {
                hideKeyboard();
            }

            @Override
            public IntroOutroTemplateContainer getIntroOutroContainer() {
                return mediaPlayer.getIntroOutroView();
            }
        });

        mediaPlayer.setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.EDITABLE);
        introOutroToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);

        currentTool = introOutroToolView;
        showToolView(introOutroToolView.getView());
    }

    /********************************* 速度模块 ************************************/
    private MergeItem speedItem;

    /**
     * speedItem keeps the last item confirmed by the speed tool and is handed to the next speed
     * tool after build.
     */
    private void openSpeedTool() {
        if (selectedItem == null) {
            return;
        }

        final PublishSpeedToolView speedToolView = new PublishSpeedToolView(this);
        speedToolView.setCallback(new PublishSpeedToolView.SpeedEditCallback() {
            @Override
            public void onConfirm(MergeItem item) {
                speedItem = item;
                mergeUnit.updateItem(item);
                CollisionSolver.adjustCoverAllDecorationRange(mergeUnit);
                CollisionSolver.adjustMosaicRange(mergeUnit);
            }

            @Override
            public void onCancel() {
                closeToolView();
            }
        });
        speedToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = speedToolView;
        if (speedItem != null) {
            speedToolView.setMergeItem(speedItem);
        }
        showToolView(currentTool.getView());
    }

    /********************************* 贴图模块 ************************************/
    private void openPictureTool() {
        if (selectedItem == null) {
            return;
        }
        // Draws on the player's picture wall. Confirm replaces the whole unit, and dismiss closes
        // the tool with a seek back.
        PictureToolView pictureToolView = new PictureToolView(this);
        pictureToolView.setPictureWall(mediaPlayer.getPictureWall());
        pictureToolView.setCallback(new PictureToolView.IPictureToolCallback() {
            @Override
            public void onConfirm(MergeUnit unit) {
                mergeUnit.update(unit);
            }

            @Override
            public void onDismiss() {
                closeToolWithRefresh(true);
            }
        });
        pictureToolView.onPlayerPrepareStateChanged(playerPreparing);
        pictureToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = pictureToolView;
        showToolView(currentTool.getView());
    }

    /********************************* 旋转模块 ************************************/
    private void rotateItem() {
        // Each call adds a quarter turn: 0, 90, 180, 270 and back to 0. An existing crop rect is
        // converted to the new orientation before the rotation is stored.
        MergeItem mItem = selectedItem;
        if (mItem == null) {
            return;
        }
        if (mItem.rotationInfo == null) {
            mItem.rotationInfo = new RotationInfo();
        }

        int oldRotation = mItem.rotationInfo.rotation;
        // Example: an item at 270 becomes (270 + 90) % 360 = 0.
        int newRotation = (oldRotation + 90) % 360;
        // update crop
        if (mItem.cropInfo != null) {
            mItem.cropInfo.cropRect = CropRectUtils.updateCropRectBy(
                    oldRotation, newRotation, mItem.cropInfo.cropRect);
        }
        // update rotation
        mItem.rotationInfo.rotation = newRotation;
        mergeUnit.updateItem(mItem);
        // Rotation can change the item's shape, so the canvas-deciding item and intro or outro
        // items are checked again.
        mergeUnit.getCanvasInfo().updateDecideItemIfNecessary(mItem);
        CollisionSolver.checkAndRemoveIntroOutroItem(mergeUnit);

        // The position is read before setDataSource reloads the player, and playback then seeks to
        // one step past it.
        int progress = (int) mediaPlayer.getProgress();
        int targetPos = progress + 1;
        mediaPlayer.setDataSource(mergeUnit);
        mediaPlayer.seekTo(targetPos);
        itemAdapter.notifyDataSetChanged();
    }

    /********************************* 分割模块 ************************************/
    private void openSplitTool() {
        if (selectedItem == null) {
            return;
        }
        // On confirm, the item before position is redrawn and one new row is inserted at position,
        // instead of refreshing the whole list.
        final SplitToolView splitToolView = new SplitToolView(this);
        splitToolView.setCallback(new SplitToolView.ISplitToolCallback() {
            @Override
            public void onConfirm(MergeUnit unit, int position) {
                mergeUnit.update(unit);
                CollisionSolver.adjustCoverAllDecorationRange(mergeUnit);
                CollisionSolver.adjustMosaicRange(mergeUnit);
                itemAdapter.notifyItemChanged(position - 1);
                itemAdapter.notifyItemInserted(position);
            }

            @Override
            public void onDismiss() {
                // Hides the tool at once, while the preview is reloaded 300 ms later without
                // seeking.
                hideToolContainer();
                // 延迟刷新预览
                ThreadHelper.postDelayed(this::refreshPreviewAfterSplit, 300);
            }

            private void refreshPreviewAfterSplit() {
                refreshPreview(false);
            }
        });
        splitToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = splitToolView;
        showToolView(currentTool.getView());
    }

    /********************************* 马赛克模块 ************************************/
    private void openMosaicTool() {
        if (selectedItem == null) {
            return;
        }

        // Mirrors the caption tool's extra-view handling. The extra container is expanded when the
        // tool opens and collapsed again on dismiss.
        final MosaicToolView mosaicToolView = new MosaicToolView(this);
        mosaicToolView.setCallback(new MosaicToolView.IMosaicToolCallback() {
            @Override
            public void onShowExtraView(View addedView) {
                mosaicToolView.getView().setVisibility(View.GONE);
                extraContainer.setVisibility(View.VISIBLE);
                extraContainer.addView(addedView);
                // 禁用MediaPlayerLayout点击
                mediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onDismissExtraView() {
                mosaicToolView.getView().setVisibility(View.VISIBLE);
                extraContainer.removeAllViews();
                extraContainer.setVisibility(View.GONE);
                mediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onConfirm(MergeItem item) {
                mergeUnit.updateItem(item);
            }

            @Override
            public void onDismiss() {
                setExtraContainerVisible(false);
                onDismissExtraView();
                closeToolView();
            }
        });
        mosaicToolView.build(mediaPlayer, mergeUnit, selectedItem, previewHelper);
        currentTool = mosaicToolView;
        showToolView(currentTool.getView());
        setExtraContainerVisible(true);
    }

    /********************************* 倒放模块 ************************************/
    private void openReverseTool() {
        // Unlike the other tools, reverse shows no tool view and is not stored in currentTool. The
        // player is paused while build works on the selected item.
        RecorderLog.logInfo("MergeVideoAndImageActivity", "onVideoReverseClick");
        if (selectedItem == null) {
            return;
        }

        mediaPlayer.pause();

        ReverseToolsView reverseToolsView = new ReverseToolsView(this);
        reverseToolsView.setCallback(new ReverseToolsView.IVideoReverseCallback() {
            @Override
            public void onComplete(MergeItem targetItem) {
                // overlay 和 mosaic 更新时间区间
                CollisionSolver.adjustCoverAllDecorationRange(mergeUnit);
                CollisionSolver.adjustMosaicRange(mergeUnit);
                // Reloads the player focused on the reversed item and then selects it in the
                // player and the list.
                mediaPlayer.setDataSource(mergeUnit, targetItem.uniqueId, true);
                selectMergeItem(targetItem, true, true);
            }

            @Override
            public void onError() {
                ToastUtil.showLongToast(R.string.durec_generate_video_reverse_error);
            }

            @Override
            public void onCancel() {

            }
        });
        reverseToolsView.build(selectedItem);

    }

    /********************************* 工具方法 ************************************/
    private void showToolView(View toolView) {
        // Only one tool view is shown at a time. Save is hidden and disabled while a tool is open,
        // so an export cannot start mid-edit.
        mainBarVisible = false;
        toolsContainer.removeAllViews();
        toolsContainer.addView(toolView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        toolsContainer.setVisibility(View.VISIBLE);

        saveButton.setEnabled(false);
        saveButton.setVisibility(View.GONE);
    }

    private void closeToolView() {
        closeToolWithRefresh(false);
    }

    /**
     * Hides the tool and reloads the preview. refresh=true returns the player to where it was.
     */
    private void closeToolWithRefresh(boolean refresh) {
        hideToolContainer();
        refreshPreview(refresh);
    }

    /**
     * Clearing currentTool here stops lifecycle and player events from reaching a closed tool.
     */
    private void hideToolContainer() {
        toolsContainer.setVisibility(View.GONE);
        toolsContainer.removeAllViews();

        currentTool = null;

        saveButton.setEnabled(true);
        saveButton.setVisibility(View.VISIBLE);
        mainBarVisible = true;
    }

    /**
     * The preview task is set from the player's current mode values before they are reset to 0.
     */
    private void refreshPreview(boolean needSeek) {
        this.previewHelper.setPreviewTask(mergeUnit, mediaPlayer.getTranlationMode(),
                mediaPlayer.getRenderMode(), null);

        // The progress is read before setDataSource so the seek can go back to it.
        int p = (int) mediaPlayer.getProgress();
        mediaPlayer.setRenderMode(0);
        mediaPlayer.setTranslationMode(0);
        mediaPlayer.setDataSource(mergeUnit);
        if (needSeek) {
            mediaPlayer.seekTo(p);
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the tab set from the selected item's kind, checking video, then image, then
     * intro/outro. After that it runs the one-time scroll hint.
     */
    private void updateFunctionTabs() {
        if (selectedItem == null) {
            return;
        }
        if (functionTabAdapter == null) {
            return;
        }
        if (selectedItem.isVideo()) {
            functionTabAdapter.showVideoFunctions();
        } else if (selectedItem.isImage()) {
            functionTabAdapter.showImageFunctions();
        } else if (selectedItem.isIntroOrOutro()) {
            functionTabAdapter.showIntroFunctions();
            functionRecyclerView.scrollToPosition(0);
        }
        scrollFunctionTo(functionTabAdapter.getItemCount());
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open tool handles back first. A visible merge progress view means back
        // cancels the merge. Unsaved edits prompt the exit dialog. Otherwise the screen closes
        // normally.
        if (handleToolBack()) {
            return;
        }
        // This check is reached only when no tool container is visible.
        if (this.progressView != null && this.progressView.getVisibility() == View.VISIBLE) {
            cancelMerger();
        } else if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private boolean handleToolBack() {
        if (toolsContainer != null && toolsContainer.getVisibility() == View.VISIBLE) {
            if (currentTool != null) {
                currentTool.onBackPressed();
            }
            return true;
        }
        return false;
    }

    /**
     * Any difference from the load-time copy counts, including trims applied by limitDuration.
     * Before loading finishes, originalUnit is null, and the result is false.
     */
    private boolean hasUnsavedChanges() {
        return originalUnit != null && !originalUnit.equals(mergeUnit);
    }

    /**
     * Saving from this dialog starts the normal merge flow. Giving up finishes the activity
     * without saving.
     */
    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.showTitle(false);
        dialog.showCloseButton(false);

        dialog.setPosBtnBg(getDrawable(R.drawable.shape_video_del_btn));
        dialog.setNegativeButtonBg(getDrawable(R.drawable.bg_white_nostroke));
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View titleView = contentView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView messageView = (TextView) contentView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_cut_save_query);
        dialog.setView(contentView);
        dialog.setPositiveButton(R.string.durec_common_save, (dialog2, which) -> onSaveExitConfirm(dialog2, which));
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialog2, which) -> onDiscardConfirm(dialog2, which));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onSaveExitConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        saveMerge();
    }

    private void onDiscardConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Any non-null VideoModel posted on the bus closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void publishSucessEvent(VideoModel vm) {
        if (vm != null) {
            finish();
        }
    }

    /**
     * Releases the player and clears the shared font map and the reverse tool's video state,
     * matching the clearVideo call in onCreate, before unregistering from the bus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        FontFileManager.getInstance().clearSavedMap();
        ReverseToolsView.clearVideo();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The activity finishes and the publish screen is started with the merged output path recorded
     * by onMergeStop.
     */
    private void onMergeSuccess() {
        finish();
        ToastUtil.showLongToast(getApplicationContext(), R.string.durec_cut_toast_success);
        PublishActivity.start(this, outputPath);

        if (mergedItems != null) {
            for (MergeItem mergeItem : mergedItems) {
                if (mergeItem.isVideo()) {
                    MergeTimeTranslation.translateDurationToMaxProgress(0, mergeItem);
                } else if (mergeItem.isImage()) {
                    mergeItem.getDuration();
                }
            }
        }
        saveButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are passed on, and only to the tool that is
        // currently open.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (this.currentTool != null) {
            this.currentTool.onActivityResult(requestCode, data);
        }
    }

    /**
     * Nothing is done when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm == null || view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Supplies the layout for BaseActivity. The view lookups in bindViews and initViews depend on
     * ids in this layout.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_edit;
    }
}
