/*
 * Implements a trim panel. build copies the chosen merge item and its unit, plays a unit holding
 * only that item, selects a tab whose handler loads the range seek bar, and starts a background
 * job that grabs ten thumbnails for the bar. Cursor moves write start and end into the copy; when
 * the user makes them, they also seek the player and save the play status so playback can resume
 * when the interaction ends. Confirm hands the copy to the callback and dismisses, while close and
 * back only dismiss. build has to run before any cursor or click event, since the listeners use
 * the player and copy it sets.
 */
package com.zensavan.videoandsetting.videos.merge.functions.trim.toolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;
import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBar;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.view.LpTabLayout;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.VideoFrameGrabber;

import java.io.IOException;
import java.util.Collections;

/**
 * 剪裁的控制面板
 */
public class TrimToolView extends ConstraintLayout implements View.OnClickListener, IToolView {

    /**
     * Tab indexes; setMode also passes them to the seek bar as the mask mode.
     */
    private static final int POSITION_TRIM = 0;
    private static final int POSITION_REMOVE_MIDDLE = 1;

    private MergeMediaPlayer mMediaPlayer;
    private ImageView mCloseBtn;
    private ImageView mConfirmBtn;
    private RangeSeekBar mRangeSeekBar;
    /**
     * Working copy made in build; cursor moves and setMode write into its trim info, and confirm
     * hands it to the callback.
     */
    private MergeItem mMergeItem;
    private ITrimToolCallback mCallback;
    /**
     * Keeps the item as it was passed to build, while all edits go to mMergeItem.
     */
    private MergeItem mOriginItem;
    /**
     * Also serves as a token for the thumbnail job: once it is released and set to null on detach,
     * the job and its posted updates stop.
     */
    private VideoFrameGrabber mThumbGrabber;
    private int mMaxWidth;
    private LpTabLayout mTabLayout;
    /**
     * Player status saved at the first user cursor move of a drag, or -1 when nothing is saved.
     */
    private int mPlayState = -1;

    private MergeUnit mMergeUnit;
    private PreviewHelper mPreviewHelper;
    private Context mContext;



    public TrimToolView(Context context) {
        this(context, null);
    }

    public TrimToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.durec_merge_trim_tool_layout, this);
        mCloseBtn = (ImageView) findViewById(R.id.merge_trim_close);
        mCloseBtn.setOnClickListener(this);
        mConfirmBtn = (ImageView) findViewById(R.id.merge_trim_confirm);
        mConfirmBtn.setOnClickListener(this);
        mRangeSeekBar = (RangeSeekBar) findViewById(R.id.merge_trim_tools_seek_bar);
        mRangeSeekBar.addOnSeekBarChangeListener(new RangeSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onLeftCursorChanged(RangeSeekBar seekBar, long pos, boolean fromUser) {
                if (fromUser) {
                    // Only the first move of a drag records the status, so the status from before
                    // the drag is kept even if later seeks change it.
                    if (mPlayState == -1) {
                        mPlayState = mMediaPlayer.getStatus();
                    }
                }
                // Written whether or not the user moved the cursor, keeping the copy's start in
                // step with the left cursor.
                mMergeItem.trimInfo.startTime = pos;
                if (fromUser) {
                    mMediaPlayer.seekTo((int) pos);
                    isDrag = true;
                }
            }

            @Override
            public void onRightCursorChanged(RangeSeekBar seekBar, long pos, boolean fromUser) {
                if (fromUser) {
                    if (mPlayState == -1) {
                        mPlayState = mMediaPlayer.getStatus();
                    }
                }
                mMergeItem.trimInfo.endTime = pos;
                if (fromUser) {
                    mMediaPlayer.seekTo((int) pos);
                    isDrag = true;
                }
            }
        });
        // Runs when a cursor interaction ends: it resumes playback only if the player was playing
        // when the drag began, then clears the saved status for the next drag.
        mRangeSeekBar.setInteraction(() -> {
            if (mPlayState == MergeRender.STATUS_PLAYING) {
                mMediaPlayer.start();
            }
            mPlayState = -1;
        });
        mMaxWidth = getResources().getDimensionPixelOffset(R.dimen.durec_trim_snippet_min_side_max_width);
        mTabLayout = (LpTabLayout) findViewById(R.id.merge_trim_tab_layout);
        // Adds one tab, at index 0, labelled as the trim tab.
        for (int i = 0; i < 1; ++i) {
            TabLayout.Tab tab = mTabLayout.newTab();
            if (i == POSITION_TRIM) {
                tab.setText(R.string.durec_common_trim);
            } else {
                tab.setText(R.string.durec_remove_middle);
            }
            mTabLayout.addTab(tab);
        }
        // Tab index 0 maps to setMode(POSITION_REMOVE_MIDDLE), which stores TRIM_MODE_TRIM; any
        // other index maps to setMode(POSITION_TRIM), which stores TRIM_MODE_RM_MID.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == POSITION_TRIM) {
                    setMode(POSITION_REMOVE_MIDDLE);
                } else {
                    setMode(POSITION_TRIM);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselection also calls setMode, because build selecting the tab that is already
            // selected arrives here and the bar still has to be loaded for the new item.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getPosition() == POSITION_TRIM) {
                    setMode(POSITION_REMOVE_MIDDLE);
                } else {
                    setMode(POSITION_TRIM);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            onCloseClicked();
            // isDrag is set on the first user cursor move and is cleared when the panel is built
            // again, so only closes after a drag in this session report the scroll event.
            if (isDrag) {
                Analytics.getInstance().onEvent("video_editstaue_crop_scroll");
            }
        } else if (v == mConfirmBtn) {
            onConfirmClicked();
            Analytics.getInstance().onEvent("video_editstaue_right_click");
            if (isDrag) {
                Analytics.getInstance().onEvent("video_editstaue_crop_scroll");
            }
        }
    }

    private void onCloseClicked() {
        dismiss();
    }

    /**
     * Only remove-middle mode is checked; a failing check shows a toast and leaves the panel open.
     */
    private void onConfirmClicked() {
        if (moreThanOneSecondAtLeast()) {
            onConfirmImpl();
        } else {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
        }
    }

    private void onConfirmImpl() {
        if (mCallback != null) {
            mCallback.onConfirmClick(mMergeItem);
        }
        dismiss();
    }

    /**
     * Confirms straight from the preview, without the length check the confirm button does.
     */
    @Override
    public void previewConfirm() {
        onConfirmImpl();
    }

    @Override
    public void previewConfirmClickReport() {
    }

    /**
     * In remove-middle mode the kept parts are the span before the left cursor and the span after
     * the right one. For example, max 10000, left 300 and right 9500 keep 300 + 500 = 800, which
     * is under 1000, so the check fails.
     */
    private boolean moreThanOneSecondAtLeast() {
        int duration = mRangeSeekBar.getMax();
        int left = mRangeSeekBar.getLeftCursorValue();
        int right = mRangeSeekBar.getRightCursorValue();
        if (!isRemoveMiddle()) {
            return true;//不移除中间部分时,不需要校验
        }
        return left + (duration - right) >= 1000;
    }

    private boolean isRemoveMiddle() {
        return mTabLayout.getSelectedTabPosition() == POSITION_REMOVE_MIDDLE;
    }

    private boolean isAdjusted() {
        return !EqualsUtil.objectEquals(mOriginItem, mMergeItem);
    }

    private void dismiss() {
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    /**
     * Loads the bar from the copy: the max becomes the item duration and the cursors become the
     * copy's start and end, all cast to int.
     */
    private void setMode(int position) {
        mRangeSeekBar.setMaskMode(position);
        mRangeSeekBar.setMax((int) mMergeItem.getDuration());
        mRangeSeekBar.setRange((int) mMergeItem.trimInfo.startTime, (int) mMergeItem.trimInfo.endTime);
        if (position == POSITION_REMOVE_MIDDLE) {
            mMergeItem.trimInfo.trimMode = MergeItem.TRIM_MODE_TRIM;
        } else if (position == POSITION_TRIM) {
            mMergeItem.trimInfo.trimMode = MergeItem.TRIM_MODE_RM_MID;
        }
    }

    /**
     * 初始化工具栏,加载必要的数据
     * @param player 用于播放的播放器
     * @param resource 需要编辑的素材对象
     */
    @Override
    public void build(MergeMediaPlayer player, MergeUnit mergeUnit, MergeItem resource, PreviewHelper previewHelper) {
        // A null item returns before anything is set, leaving the panel's earlier state in place.
        if (resource == null) {
            return;
        }
        mMediaPlayer = player;
        isDrag = false;

        mOriginItem = resource;
        // Edits go to the results of copy() on the item and the unit, while mOriginItem keeps the
        // item as passed.
        mMergeItem = resource.copy();
        mMergeUnit = mergeUnit.copy();

        // The player gets a unit holding only the edited item with the copied canvas settings, so
        // it shows just this clip.
        MergeUnit unit = new MergeUnit();
        unit.getCanvasInfo().update(mMergeUnit.getCanvasInfo());
        unit.mergeItems = Collections.singletonList(mMergeItem);
        setMediaPlayerDataSource(player, MergeTimeTranslation.TRANSLATION_MODE_NONE, MergeRender.RENDER_TIMING, unit);
        // In trim mode the player starts at the start of the kept range.
        if (mMergeItem.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
            mMediaPlayer.seekTo((int) mMergeItem.trimInfo.startTime);
        }
        mPreviewHelper = previewHelper;
        TabLayout.Tab select = null;
        if (mMergeItem.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
            if (mTabLayout != null)
                select = mTabLayout.getTabAt(POSITION_REMOVE_MIDDLE);
        } else {
            if (mTabLayout != null)
                select = mTabLayout.getTabAt(POSITION_TRIM);
        }
        // Selecting fires the tab listener, which runs setMode and loads the bar.
        if (select != null) {
            select.select();
        }
        if (mThumbGrabber == null) {
            mThumbGrabber = new VideoFrameGrabber();
        }
        // Thumbnails are grabbed off the main thread. An IOException stops the loop.
        final VideoFrameGrabber grabber = mThumbGrabber;
        ThreadHelper.execute(() -> {
            synchronized (grabber) {
                if (mThumbGrabber != grabber) {
                    return;
                }
                try {
                    grabber.setGrabMaxSmallWidth(mMaxWidth);
                    grabber.setDataSource(mMergeItem.getPath());
                } catch (IOException e) {
                    return;
                }
            }
            long duration;
            duration = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_NONE, mMergeItem);
            // 均匀抽取10帧缩略图作为进度条背景
            for (long time = 0, step = duration * 1000 / 10; time < duration * 1000; time += step) {
                Bitmap bitmap;
                synchronized (grabber) {
                    if (mThumbGrabber != grabber) {
                        return;
                    }
                    bitmap = grabber.getThumbnailAt(time, false);
                }
                // The bitmap is added on the main thread, and skipped if the panel was detached in
                // the meantime.
                ThreadHelper.runOnMain(() -> {
                    if (mThumbGrabber == grabber) {
                        mRangeSeekBar.addTrackBitmap(bitmap);
                    }
                });
            }
        });

    }

    boolean isDrag = false;

    public void setCallback(ITrimToolCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Requires build first, since mMergeUnit and mPreviewHelper are set there; the unit copy gets
     * the edited item before the preview starts.
     */
    @Override
    public void startPreview() {
        mMergeUnit.updateItem(mMergeItem);
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mThumbGrabber != null) {
            VideoFrameGrabber grabber = mThumbGrabber;
            // Release and nulling happen under the grabber's lock, so they cannot overlap a grab
            // in progress; the null then stops the job and its posted updates.
            synchronized (grabber) {
                grabber.releaseThumbGrabber();
                mThumbGrabber = null;
            }
        }
        if (mRangeSeekBar != null) {
            mRangeSeekBar.removeAllBitmaps();
        }
    }

    /**
     * onConfirmClick receives the edited copy, and onDismiss follows a completed confirm, a close
     * or a back press.
     */
    public interface ITrimToolCallback {
        void onConfirmClick(MergeItem item);

        void onDismiss();
    }

}
