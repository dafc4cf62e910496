/*
 * Lets the user pick a time range of one merge item on a range seek bar, previews it in a
 * MergeMediaPlayer and returns the edited copy through TrimCallback. build must run first. It
 * copies the item and the unit, points the player at a one-item unit, selects the tab (which runs
 * setMode to size the bar) and starts a background task that grabs thumbnails and posts each one
 * to the bar on the main thread. Cursor drags write start and end into the copy and seek the
 * player, and playback resumes afterwards if it was running. Confirm checks the range, then calls
 * onConfirm and onCancel.
 */
package com.quick.gamebox.publish.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;
import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.view.LpTabLayout;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.VideoFrameGrabber;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.util.Collections;

public class PublishTrimToolView extends ConstraintLayout implements View.OnClickListener, IToolView {

    private ImageView closeButton;
    private ImageView confirmButton;
    private PublishRangeSeekBar seekBar;
    private int thumbnailMaxWidth;
    private TrimCallback callback;
    private LpTabLayout tabLayout;
    private VideoFrameGrabber frameExtractor;
    private Context context;
    /**
     * Working copy of the item being trimmed. Cursor moves and setMode edit it, and onConfirm
     * receives it, so the caller's item is not changed by this class.
     */
    private MergeItem trimItem;
    private MergeMediaPlayer player;
    private PreviewHelper previewHelper;
    /**
     * Copy of the source unit; startPreview swaps the edited trimItem into it so the preview plays
     * the whole unit with the new trim.
     */
    private MergeUnit mergeUnit;
    private MergeItem sourceItem;
    /**
     * Player status captured at the start of a user drag; -1 means none is held. restorePlayback
     * resumes playback only when it held 2, then resets it, so each drag captures the status once.
     */
    private int savedPlayerStatus = -1;
    boolean modified = false;

    public PublishTrimToolView(Context context) {
        this(context, null);
    }

    public PublishTrimToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishTrimToolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(this.context, R.layout.publish_trim_tool_view, this);
        closeButton = findViewById(R.id.merge_trim_close);
        closeButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.merge_trim_confirm);
        confirmButton.setOnClickListener(this);
        seekBar = findViewById(R.id.merge_trim_tools_seek_bar);
        // Stored duration limit in minutes (1 if unset), converted to milliseconds for the bar's
        // range cap; for example, a stored 3 gives 180 000.
        int echorrx = MMKV.defaultMMKV().getInt("KEY_VIDEO_DURATION_CHECK",1);
        seekBar.setRangemax(echorrx * 60 * 1000);
        seekBar.addCursorListener(new PublishRangeSeekBar.CursorChangeListener() {

            @Override
            public void onLeftCursorChanged(PublishRangeSeekBar bar, long iStart, boolean isFromUser) {
                // Only the first user move of a drag records the player status; later moves see a
                // value other than -1 and keep it until restorePlayback clears it.
                if (isFromUser && savedPlayerStatus == -1) {
                    savedPlayerStatus = player.getStatus();
                }
                // Programmatic moves (isFromUser false) still update the working copy, but they do
                // not seek the player or set modified.
                trimItem.trimInfo.startTime = iStart;
                if (isFromUser) {
                    // Seeking to the moved cursor shows the frame at the new boundary while
                    // dragging.
                    player.seekTo((int) trimItem.trimInfo.startTime);
                    modified = true;
                }
            }

            @Override
            public void onRightCursorChanged(PublishRangeSeekBar bar, long iEnd, boolean isFromUser) {
                if (isFromUser && savedPlayerStatus == -1) {
                    savedPlayerStatus = player.getStatus();
                }
                trimItem.trimInfo.endTime = iEnd;
                if (isFromUser) {
                    player.seekTo((int) trimItem.trimInfo.endTime);
                    modified = true;
                }
            }
        });
        seekBar.setInteraction(() -> {
            restorePlayback();
        });
        thumbnailMaxWidth = getResources().getDimensionPixelOffset(R.dimen.durec_trim_snippet_min_side_max_width);
        tabLayout = findViewById(R.id.merge_trim_tab_layout);
        // The loop adds a single tab, labelled as trim. TabLayout selects the first added tab by
        // itself, before the listener below is attached.
        for (int i = 0; i < 1; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            if (i == 0) {
                tab.setText(R.string.durec_common_trim);
            } else {
                tab.setText(R.string.durec_remove_middle);
            }
            tabLayout.addTab(tab);
        }
        // Tab position 0 maps to setMode(1), which is trim; any other position maps to setMode(0).
        // These handlers read trimItem, so they rely on build having run.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectPos = tab.getPosition();
                if (selectPos == 0) {
                    setMode(1);
                } else {
                    setMode(0);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // The first tab is already selected when build calls select() on it, so TabLayout
            // reports a reselect; this branch is what runs setMode in that case.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int selectPos = tab.getPosition();
                if (selectPos == 0) {
                    setMode(1);
                } else {
                    setMode(0);
                }
            }
        });

    }

    /**
     * 拖动结束后，若拖动前处于播放状态则恢复播放
     */
    private void restorePlayback() {
        if (savedPlayerStatus == 2) {
            player.start();
        }
        // Reset so the next drag captures the status afresh.
        savedPlayerStatus = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            onCloseClicked();
            if (modified) {
            }
        } else if (view == confirmButton) {
            onConfirmClicked();
            if (modified) {
            }
        }
    }

    private void onCloseClicked() {
        notifyCancel();
    }

    private void onConfirmClicked() {
        // Only remove-middle mode can fail here; in trim mode isValidRange returns true.
        if (!isValidRange()) {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        confirmTrim();
    }

    private void confirmTrim() {
        if (callback != null) {
            callback.onConfirm(trimItem);
        }
        // Confirm also sends onCancel after onConfirm, so the host gets the same close signal on
        // both paths.
        notifyCancel();
    }

    @Override
    public void previewConfirm() {
        // Same path as a confirm click, but without the range check.
        confirmTrim();
    }


    @Override
    public void previewConfirmClickReport() {
    }

    private boolean isValidRange() {
        int iMax = seekBar.getMax();
        int start = seekBar.getLeftCursorValue();
        int end = seekBar.getRightCursorValue();
        if (!isRemoveMiddleMode()) {
            return true;
        }
        // What remains after cutting the middle is the head [0, start] plus the tail [end, max].
        // For example, max 10 000, start 300 and end 9 500 give 300 + 500 = 800, which is under 1
        // 000, so confirm shows the limit toast.
        int afterRemoveRange = start + (iMax - end);
        return afterRemoveRange >= 1000; // 移除剩余区域至少1秒
    }

    private boolean isRemoveMiddleMode() {
        // Position 1 is the remove-middle tab, which setMode maps to trimMode 2.
        return tabLayout.getSelectedTabPosition() == 1;
    }

    private void notifyCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * mode comes from the tab listener: 1 for the first tab, 0 otherwise. It is passed to the bar
     * as its mask mode and mapped to trimInfo.trimMode below.
     */
    private void setMode(int mode) {
        seekBar.setMaskMode(mode);
        // The bar spans the whole item duration. The pending end is capped at the stored minute
        // limit: with the default of 1, an endTime of 90 000 shows the range as (startTime, 60 000).
        seekBar.setMax((int) trimItem.getDuration());
        int rangeLimit = MMKV.defaultMMKV().getInt("KEY_VIDEO_DURATION_CHECK",1) * 60 * 1000;
        if ((int) trimItem.trimInfo.endTime > rangeLimit) {
            seekBar.setPendingRange((int) trimItem.trimInfo.startTime, rangeLimit);
        } else {
            seekBar.setPendingRange((int) trimItem.trimInfo.startTime, (int) trimItem.trimInfo.endTime);
        }
        // trimMode: 1 为裁剪, 2 为移除中间
        if (mode == 1) {
            trimItem.trimInfo.trimMode = 1;
        } else if (mode == 0) {
            trimItem.trimInfo.trimMode = 2;
        }
    }

    @Override
    public void build(MergeMediaPlayer player, MergeUnit srcUnit, MergeItem item, PreviewHelper helper) {
        if (item == null) {
            return;
        }
        this.player = player;
        this.sourceItem = item;
        // Edits go to copies of the item and the unit, while sourceItem keeps the caller's object.
        this.trimItem = item.copy();
        this.mergeUnit = srcUnit.copy();
        // A separate unit holding only the working item and the source's canvas settings, so the
        // player plays just this clip on the same canvas; it shadows the mergeUnit field.
        MergeUnit mergeUnit = new MergeUnit();
        mergeUnit.getCanvasInfo().update(this.mergeUnit.getCanvasInfo());
        mergeUnit.mergeItems = Collections.singletonList(this.trimItem);
        setMediaPlayerDataSource(player, 2, 5, mergeUnit);
        // In trim mode the player starts at the kept range's start.
        if (this.trimItem.trimInfo.trimMode == 1) {
            player.seekTo((int) this.trimItem.trimInfo.startTime);
        }
        previewHelper = helper;
        TabLayout.Tab tab = null;
        // Selects the tab matching the stored mode; the tab listener then runs setMode, which sets
        // the bar's max and places the cursors.
        if (this.trimItem.trimInfo.trimMode == 2) {
            if (tabLayout != null) {
                tab = tabLayout.getTabAt(1);
            }
        } else {
            if (tabLayout != null) {
                tab = tabLayout.getTabAt(0);
            }
        }
        if (tab != null) {
            tab.select();
        }
        // The grabber is created once and reused by later build calls; onDetachedFromWindow
        // releases it.
        if (frameExtractor == null) {
            frameExtractor = new VideoFrameGrabber();
        }
        // Frame grabbing runs off the main thread; extractFrames posts each bitmap back.
        ThreadHelper.execute(() -> {
            extractFrames();

        });
    }

    /**
     * 截取帧
     */
    private void extractFrames() {
        // If the source cannot be opened, no thumbnails are added and the bar stays empty.
        try {
            frameExtractor.setGrabMaxSmallWidth(thumbnailMaxWidth);
            frameExtractor.setDataSource(trimItem.getPath());
        } catch (IOException e) {
            // ignore
            return;
        }
        long snipTime = MergeTimeTranslation.translateDurationToMaxProgress(
                2, trimItem);
        // Samples ten evenly spaced points of snipTime * 1000. With snipTime 30 the limit is 30
        // 000 and the step is 3 000, so frames are taken at 0, 3 000 … 27 000. A snipTime of 0
        // takes no frames.
        for (long i = 0; i < snipTime * 1000; i += snipTime * 1000 / 10) {
            Bitmap bitmap = frameExtractor.getThumbnailAt(i, false);
            // The bar is a view, so each thumbnail is added on the main thread.
            ThreadHelper.runOnMain(() -> {
                addFrame(bitmap);
            });
        }
    }

    private void addFrame(Bitmap bitmap) {
        seekBar.addThumbnail(bitmap);
    }


    /**
     * 设置裁剪回调接口
     *
     * @param callback {@link TrimCallback}
     */
    public void setCallback(TrimCallback callback) {
        this.callback = callback;
    }

    /**
     * 按返回按钮时 触发关闭工具面板
     */
    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    /**
     * 启动预览
     */
    @Override
    public void startPreview() {
        // Puts the edited copy into the unit copy before previewing, so the preview reflects the
        // current cursors without touching the caller's unit.
        mergeUnit.updateItem(trimItem);
        previewHelper.setPreviewTask(mergeUnit, 0, 0, this);
        previewHelper.preview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the grabber and the bar's bitmaps when the panel leaves the window.
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }
        if (seekBar != null) {
            seekBar.clearThumbnails();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Host hooks: onConfirm receives the edited copy, and onCancel follows both a close and a
     * confirm.
     */
    public static interface TrimCallback {
        void onConfirm(MergeItem confirmItem);

        void onCancel();
    }

}
