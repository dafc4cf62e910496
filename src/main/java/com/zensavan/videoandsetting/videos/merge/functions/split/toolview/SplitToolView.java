/*
 * Splits one clip of a merge unit into two at the playhead. build works on copies of the unit and
 * the selected item, plays only that item, and sets up the thumbnail strip and the multi-track
 * bar. Scrolling the picture list moves the bar, and the bar's move listener seeks the player,
 * updates the time label and enables or disables splitting. On confirm, the item copy is cut at
 * the current progress, a second item is inserted right after it, and mosaic snippets are divided
 * between the halves before the callback receives the modified unit copy. build must run first,
 * because confirm and preview read the fields it sets.
 */
package com.zensavan.videoandsetting.videos.merge.functions.split.toolview;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.view.ToastUtil;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditConfig;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.ToolViewWithPictureList;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.Piece;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PieceSliderDragHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.IDCreator;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SplitToolView extends ToolViewWithPictureList implements View.OnClickListener {
    private Context mContext;
    /**
     * Progress length of the selected item in TRANSLATION_MODE_ALL. It bounds seeking and the
     * one-second margin checks, and it stays 0 until build computes it.
     */
    private long mMaxProgress = 0L;
    private MergeUnit mMergeUnit;
    private View mCloseBtn;
    private View mConfirmBtn;
    private MultiTrackBar mContainer;
    private ImageView mPointer;
    private View mPointerLine;
    private ImageView mSplitBtn;
    private TextView mTimeTV;
    private TextView mRightTimeTV;
    /**
     * Last known playhead progress, set by bar moves and by player progress; onDragEnd uses it to
     * restore the time label.
     */
    private long mProgress;
    private ISplitToolCallback mCallback;
    private MergeItem mMergeItem;
    private MergeMediaPlayer mMediaPlayer;
    private PreviewHelper mPreviewHelper;
    /**
     * Position of the selected item in the unit copy; the second half is inserted at this index
     * plus one.
     */
    private int mSelectItemIndex;

    public SplitToolView(Context context) {
        this(context, null);
    }

    public SplitToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.durec_merge_split_tool_layout, this);
        mCloseBtn = findViewById(R.id.merge_split_close);
        mCloseBtn.setOnClickListener(this);
        mConfirmBtn = findViewById(R.id.merge_split_confirm);
        mConfirmBtn.setOnClickListener(this);

        mContainer = findViewById(R.id.merge_split_multi_track_bar);
        mContainer.setPictureWallRecyclerView(mPictureRecyclerView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));
        // Seeks only on center moves that stay within mMaxProgress. Splitting is enabled only when
        // at least one second remains on each side; with mMaxProgress 10000, progress 500 disables
        // it and progress 5000 enables it.
        mContainer.setMultiTrackMoveListener((progress, pieces, isCenterMove) -> {
            if (isCenterMove) {
                if (progress <= mMaxProgress) {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo((int) progress);
                    }
                }
            }

            mProgress = progress;
            mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));
            changeUIStateBy(progress >= DateUtils.SECOND_IN_MILLIS && mMaxProgress - progress >= DateUtils.SECOND_IN_MILLIS);
        });
        // While an edge is dragged, the label shows that edge's time, and it returns to the
        // playhead time when the drag ends.
        mContainer.setDragListener(new PieceSliderDragHelper.DragListener() {
            @Override
            public void onDraggingLeft(Piece piece, long progress) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));
            }

            @Override
            public void onDraggingRight(Piece piece, long progress) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));
            }

            @Override
            public void onDragEnd(Piece piece) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(mProgress, mMaxProgress));
            }
        });
        mPointer = findViewById(R.id.merge_split_pointer);
        mPointerLine = findViewById(R.id.merge_split_pointer_line);
        mSplitBtn = findViewById(R.id.merge_split_add);
        mTimeTV = findViewById(R.id.merge_split_current_time);
        mRightTimeTV = findViewById(R.id.merge_split_right_time);
    }

    private void changeUIStateBy(boolean isNormal) {
        // A normal state uses the primary color; otherwise the no-space colors mark that no split
        // can be made here.
        mPointerLine.setBackgroundColor(isNormal ? getResources().getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
        mTimeTV.setTextColor(isNormal ? getResources().getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
        mPointer.setEnabled(isNormal);
        mSplitBtn.setEnabled(isNormal);
    }

    private void showBubbleGuideIfNecessary() {
        // The guide appears at most once; the flag is saved only after the bubble is actually
        // shown.
        if (VideoEditConfig.getInstance(mContext).isSplitBubbleShown()) {
            return;
        }
        mConfirmBtn.postDelayed(() -> {
            // After the 200 ms delay the view may already be detached, so attachment is checked
            // again before anchoring the bubble.
            if (isAttachedToWindow() && mConfirmBtn != null) {
                DismissNotifier notifier = new DismissNotifier(mContext);
                notifier.setBubbleConfig(new DismissNotifier.BubbleConfig.BubbleConfigBuilder()
                        .setText(getContext().getString(R.string.durec_merge_split_bubble_text))
                        .setGravity(Gravity.BOTTOM)
                        .setAnchor(mConfirmBtn).build());
                notifier.show();
                VideoEditConfig.getInstance(mContext).setSplitBubbleShown(true);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            onCloseClick();
        } else if (v == mConfirmBtn) {
            onConfirmClick();
        }
    }

    private void onCloseClick() {
        dismiss();
    }

    private void onConfirmClick() {

        long srcBegin = mMergeItem.trimInfo.startTime;
        long srcEnd = mMergeItem.trimInfo.endTime;
        // The split position comes from the bar's current time, not from mProgress.
        long progress = mContainer.getCurTime();
        // splitPoint is a source-media time, while progress, front and back stay in progress
        // units.
        long splitPoint = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_ALL, mMergeItem, (int) progress);

        long beginProgress = MergeTimeTranslation.translateTimeToProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mMergeItem, srcBegin);
        // Example: begin progress 0, end 10000 and progress 4000 give front 4000 and back 6000, so
        // the split goes ahead; progress 600 gives front 600 and shows the toast instead.
        long front = progress - beginProgress;
        long endProgress = MergeTimeTranslation.translateTimeToProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mMergeItem, srcEnd);
        long back = endProgress - progress;
        if (front >= DateUtils.SECOND_IN_MILLIS && back >= DateUtils.SECOND_IN_MILLIS) {
            // The snippets are snapshotted before the list is cleared, so each one can be
            // reassigned below.
            List<MosaicSnippetInfo> src = new ArrayList<>(mMergeItem.getMosaicInfoList());
            mMergeItem.getMosaicInfoList().clear();
            mMergeItem.trimInfo.trimMode = MergeItem.TRIM_MODE_TRIM;
            mMergeItem.setRangeTime(srcBegin, splitPoint);

            // The copy is taken after the first half's range is set, so the new item keeps the
            // trim mode and then gets its own range from splitPoint to srcEnd.
            MergeItem newItem = mMergeItem.copy();
            newItem.setUniqueId(MergeUnit.generateMergeItemUniqueId());
            newItem.setRangeTime(splitPoint, srcEnd);
            newItem.setSplitItem(true);
            // Snippet times are compared with the split progress. Example with progress 4000: a
            // snippet at 3000–7000 becomes 3000–4000 on the first item and 0–3000 on the new one,
            // and a snippet at 5000–8000 moves to the new item as 1000–4000.
            for (MosaicSnippetInfo snippet : src) {
                if (snippet.endTime <= progress) {
                    mMergeItem.getMosaicInfoList().add(snippet);
                } else if (snippet.startTime < progress) {
                    MosaicSnippetInfo front_ = snippet.copy();
                    front_.endTime = progress;
                    mMergeItem.getMosaicInfoList().add(front_);

                    MosaicSnippetInfo back_ = snippet.copy();
                    back_.startTime = 0L;
                    back_.endTime = Math.max(0, back_.endTime - progress);
                    // The back part gets a new id and is registered on the player's mosaic wall so
                    // both parts can exist at once.
                    back_.id = IDCreator.getId();
                    newItem.getMosaicInfoList().add(back_);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.getMosaicWall().addMosaic(back_.id, back_.mosaicItem);
                    }
                } else {
                    // Snippets that start at or after the split are moved as the same objects,
                    // shifted so the new item starts at 0.
                    snippet.startTime = Math.max(0, snippet.startTime - progress);
                    snippet.endTime = Math.max(0, snippet.endTime - progress);
                    newItem.getMosaicInfoList().add(snippet);
                }
            }
            // The changed first half is written into the unit copy before the second half is
            // inserted after it; the callback receives the index of the second half.
            mMergeUnit.updateItem(mMergeItem);
            mMergeUnit.mergeItems.add(mSelectItemIndex + 1, newItem);
            // Only the temporary snapshot is cleared; the snippets themselves are already
            // referenced by the two items.
            src.clear();

            if (mCallback != null) {
                mCallback.onConfirm(mMergeUnit, mSelectItemIndex + 1);
            }
            dismiss();
        } else {
            // Shown when either side would be shorter than one second.
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
        }
    }

    @Override
    public void previewConfirm() {
        onConfirmClick();
    }

    private void dismiss() {
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    public void setCallback(ISplitToolCallback callback) {
        mCallback = callback;
    }

    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit mergeUnit, MergeItem mergeItem, PreviewHelper helper) {
        // A null item, or an item that indexOf cannot find in the unit copy, stops setup before
        // the player, thumbnails and max progress are configured.
        if (mergeItem == null) {
            return;
        }
        mMediaPlayer = mediaPlayer;
        // Edits go to these copies, and onConfirm later hands back the modified unit copy.
        mMergeUnit = mergeUnit.copy();
        mMergeItem = mergeItem.copy();
        mSelectItemIndex = mMergeUnit.mergeItems.indexOf(mMergeItem);
        if (mSelectItemIndex == -1) {
            return;
        }

        // trim mode 2 (middle removed) cannot be split; fall back to mode 1 over the whole duration
        if (mMergeItem.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
            ToastUtil.showLongToast(R.string.durec_merge_split_conflict_with_remove_middle);
            mMergeItem.trimInfo.trimMode = MergeItem.TRIM_MODE_TRIM;
            mMergeItem.setRangeTime(0, mMergeItem.getDuration());
        }
        // A one-item unit limits playback and progress to the selected clip, and the copied canvas
        // info keeps the preview rendering consistent with the full unit.
        MergeUnit unit = new MergeUnit();
        unit.getCanvasInfo().update(mMergeUnit.getCanvasInfo());
        unit.mergeItems = Collections.singletonList(mMergeItem);
        setMediaPlayerDataSource(mediaPlayer, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_TIMING, unit);
        mMaxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mMergeItem);
        mPreviewHelper = helper;
        initThumbnails(unit);
        mContainer.updateCenterPiecesAndNotify(false);
        showBubbleGuideIfNecessary();
    }

    private void initThumbnails(final MergeUnit unit) {
        final int width = getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
        // Pixels per millisecond, with one frame width for every 2000 ms; a 60 px frame gives
        // 0.03. The bar uses the same ratio so scrolling and time stay aligned.
        double pixelTime = width / 2000.0;
        setupThumbGenerator(unit, MergeTimeTranslation.TRANSLATION_MODE_ALL, pixelTime);

        mContainer.setRatio(pixelTime);
        mContainer.setMaxDuration(mMaxProgress);
        // The right label shows the item's total length.
        mRightTimeTV.setText(RangeSeekBarContainer.longValueToTime(mMaxProgress, mMaxProgress));
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
        super.onPictureRecyclerViewScrolled(dx, dy);
        // The same scroll distance is passed to the bar so its center follows the thumbnail strip.
        mContainer.moveDeltaX(dx);
    }

    @Override
    public void onBackPressed() {
        onCloseClick();
    }

    @Override
    public void startPreview() {
        // The current item state is written into the unit copy first, so the preview plays the
        // whole unit with that item as it now stands.
        mMergeUnit.updateItem(mMergeItem);
        mPreviewHelper.setSource("function_split");
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    @Override
    public void onProgressChanged(int progress) {
        mProgress = progress;
        // Player progress drives the bar's center, so the pointer follows playback.
        mContainer.moveCenterTo(mProgress, false);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void previewConfirmClickReport() {

    }

    /**
     * onConfirm receives the modified unit and the index of the new second half. onDismiss runs on
     * close, on back press and after a successful confirm.
     */
    public interface ISplitToolCallback {
        void onConfirm(MergeUnit unit, int pos);

        void onDismiss();
    }
}
