/*
 * Lets the user mark ranges of one merge item and give each a playback speed from 0.25x to 2x,
 * shown as labelled pieces on a MultiTrackBar above a thumbnail strip. build() works on a copy of
 * the item, loads its saved speed entries as pieces and points the player at a one-item unit. The
 * track bar's move listener then tracks which piece sits under the center pointer, seeks the
 * player and applies that piece's speed. Pieces and SpeedSnippetInfo entries share ids, so adds,
 * drags, edits and deletes update both, converting between track progress and item time through
 * MergeTimeTranslation in speed-page mode. Confirm passes the copy to ISpeedToolCallback only when
 * it differs from the original item.
 */
package com.zensavan.videoandsetting.videos.merge.functions.speed.toolview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.ToolViewWithPictureList;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.Piece;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PieceSliderDragHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.CustomDialog;

import java.util.Collections;

public class SpeedToolView extends ToolViewWithPictureList implements View.OnClickListener {

    /**
     * Formats a speed for labels with two decimals, so 1.5 becomes "1.50x"; String.format uses the
     * default locale, so the decimal separator can differ.
     */
    public static final String SPEED_FORMAT = "%.2fx";
    private static final String TAG = "SpeedToolView";
    private static final float MIN_SPEED = 0.25F;
    private static final float MAX_SPEED = 2.0F;
    /**
     * Slider scale: 0 maps to MIN_SPEED, 50 to 1.0x and 100 to MAX_SPEED; see progress2Speed and
     * speed2Progress.
     */
    private static final int MAX_PROGRESS = 100;
    private MultiTrackBar mContainer;
    private ImageView mPointer;
    private TextView mCurSpeedView;
    private SeekBar mSpeedSeekBar;
    private View mPointerLine;
    private TextView mTimeTV;
    private TextView mRightTimeTV;
    private ImageView mAddOrEditBtn;

    private Context mContext;
    private ISpeedToolCallback mCallback;

    private MergeItem mMergeItem;
    private MergeUnit mMergeUnit;
    private MergeItem mOriginItem;

    private MergeMediaPlayer mMediaPlayer;
    private PreviewHelper mPreviewHelper;

    /**
     * Length of the track in progress units, set in build() from the original item; the move
     * listener only seeks the player for positions up to this value.
     */
    private long mMaxProgress = 0;
    /**
     * Id of the piece under the center pointer, or -1 when there is none; it decides whether the
     * add/edit button adds or edits and which entry deleteCurrentPiece removes.
     */
    private long mCurrentPieceId = -1;
    /**
     * Pointer position in track progress units, updated by both the track move listener and player
     * progress; add actions look for free space around it.
     */
    private long mProgress;

    public static final int MIN_ADD_SNIPPET_TIME = 1000; // 1s
    /**
     * Set when the speed slider is first touched and not cleared in this class; it is read only to
     * send the scroll analytics event on close or confirm.
     */
    boolean isDrag = false;


    public SpeedToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public SpeedToolView(Context context) {
        this(context, null);
    }

    public SpeedToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Expects speedInfos to be non-empty: the slider is set from the speed of the last entry in
     * the list.
     */
    public void setMergeItem(MergeItem mergeItem) {
        mSpeedSeekBar.setProgress(speed2Progress(mergeItem.speedInfos.get(mergeItem.speedInfos.size() - 1).speed));
    }

    private void initView() {
        // Inflates into this view itself, so every findViewById below searches the speed tool
        // layout.
        inflate(mContext, R.layout.durec_merge_speed_tool_layout, this);

        ImageView closeBtn = (ImageView) findViewById(R.id.merge_speed_close);
        closeBtn.setOnClickListener(this);
        ImageView confirmBtn = (ImageView) findViewById(R.id.merge_speed_confirm);
        confirmBtn.setOnClickListener(this);

        mContainer = (MultiTrackBar) findViewById(R.id.merge_speed_multi_track_bar);
        mContainer.setPictureWallRecyclerView(mPictureRecyclerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));
        // Runs on every pointer move; pieces holds the pieces under the pointer, and the first one
        // becomes the current piece whose speed the player uses, or 1.0x when none is there.
        mContainer.setMultiTrackMoveListener((progress, pieces, isUserInteract) -> {
            // Only moves the user makes seek the player; moves driven by playback through
            // onProgressChanged pass false here, so the player is not sought back to its own
            // position.
            if (isUserInteract && progress <= mMaxProgress && mMediaPlayer != null) {
                mMediaPlayer.seekTo((int) progress);
            }

            if (pieces.size() > 0) {
                mAddOrEditBtn.setImageResource(R.drawable.durec_merge_edit_icon);
                mCurrentPieceId = pieces.get(0).getId();
                SpeedSnippetInfo speedSnippetInfo = getSpeedInfoById(mCurrentPieceId);

                // A piece whose id has no matching speed entry plays at normal speed instead of
                // failing.
                if (speedSnippetInfo != null) {
                    setVideoPlayerSpeed(speedSnippetInfo.speed);
                } else {
                    setVideoPlayerSpeed(1.0f);
                }
            } else {
                mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
                mCurrentPieceId = -1;
                setVideoPlayerSpeed(1.0f);
            }

            mProgress = progress;

            // The time label follows the pointer; the drag listener below temporarily shows a
            // piece edge instead.
            mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));

        });
        // While an edge of a piece is dragged, the label shows that edge's position; when the drag
        // ends it goes back to the pointer time and the new range is written into the matching
        // speed entry.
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
                updateSpeedRangeByPiece(piece);
            }
        });
        mContainer.setMoveListener(new PieceSliderDragHelper.MoveListener() {
            @Override
            public void onMoving() {
            }

            @Override
            public void onMoveEnd(Piece piece) {
                updateSpeedRangeByPiece(piece);
            }
        });
        // The add button stays enabled when there is free space at the pointer or a piece is
        // selected, since a selected piece can still be edited.
        mContainer.setSpaceCheckListener(hasSpace -> changeUIStateBy(hasSpace || mCurrentPieceId >= 0));
        // Only a plain tap, not a drag-scroll or a finger-up event, opens the edit dialog for the
        // tapped piece.
        mContainer.setSelectListener((piece, isDragScroll, isUp) -> {
            if (!isDragScroll && !isUp) {
                onEditClick(piece.getId());
            }
        });

        mPointer = (ImageView) findViewById(R.id.merge_speed_pointer);
        mPointerLine = findViewById(R.id.merge_speed_pointer_line);
        mTimeTV = (TextView) findViewById(R.id.merge_speed_current_time);
        mRightTimeTV = (TextView) findViewById(R.id.merge_speed_right_time);
        mAddOrEditBtn = (ImageView) findViewById(R.id.merge_speed_add_or_edit);
        mAddOrEditBtn.setOnClickListener(this);

        ((TextView) findViewById(R.id.min_speed)).setText(String.format(SPEED_FORMAT, MIN_SPEED));
        ((TextView) findViewById(R.id.max_speed)).setText(String.format(SPEED_FORMAT, MAX_SPEED));
        mCurSpeedView = (TextView) findViewById(R.id.cur_speed);
        mSpeedSeekBar = (SeekBar) findViewById(R.id.speed_seek_bar);
        mSpeedSeekBar.setMax(MAX_PROGRESS);
        mSpeedSeekBar.setProgress(speed2Progress(1));
        // The label updates live while the slider moves, but a speed piece is created only when
        // the finger is lifted.
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float speed = progress2Speed(progress);
                mCurSpeedView.setText(String.format(SPEED_FORMAT, speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                float speed = progress2Speed(mSpeedSeekBar.getProgress());
                // On release, a new piece fills the whole editable gap on the first track around
                // the pointer and is labelled with the chosen speed.
                Pair<Long, Long> emptySpace = mContainer.getTracks().get(0).findEditableSpaceByProgress(mProgress);
                long pieceId = mContainer.createPiece(Integer.MAX_VALUE);

                mContainer.updatePiece(pieceId, emptySpace.first, emptySpace.second);
                SpeedSnippetInfo speedInfo = new SpeedSnippetInfo();
                speedInfo.id = pieceId;
                // Both branches narrow the long progress to int: Math.toIntExact needs API 24 (N)
                // and throws ArithmeticException outside int range, while parseInt of the string
                // throws NumberFormatException in that case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    speedInfo.startTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, Math.toIntExact(emptySpace.first));
                } else {
                    speedInfo.startTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, Integer.parseInt(String.valueOf(emptySpace.first)));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    speedInfo.endTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, Integer.parseInt(String.valueOf(emptySpace.second)));
                } else {
                    speedInfo.endTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, Integer.parseInt(String.valueOf(emptySpace.second)));
                }
                speedInfo.speed = speed;
                // The new entry shares the piece id, which is how getSpeedInfoById and the move
                // listener link piece and speed later.
                mMergeItem.speedInfos.add(speedInfo);

                mContainer.setTextByPieceId(pieceId, String.format(SPEED_FORMAT, speed));
                mAddOrEditBtn.setImageResource(R.drawable.durec_merge_edit_icon);
                mCurrentPieceId = pieceId;
            }
        });
    }

    /**
     * Piecewise linear: below the midpoint speed = 0.25 + r * 1.5, above it speed = r * 2, where r
     * = progress / 100 clamped to [0, 1]. Progress 20 gives r = 0.2 and 0.25 + 0.3 = 0.55x;
     * progress 75 gives 1.5x; 0, 50 and 100 give 0.25x, 1.0x and 2.0x.
     */
    private float progress2Speed(int progress) {
        float realProgress = Math.max(Math.min(MAX_PROGRESS, progress), 0) / (MAX_PROGRESS * 1.0F);
        if (realProgress == 0.5f) {
            return 1.0f;
        }
        float times = realProgress < 0.5F ? 1.5F : 2.0F;
        return realProgress < 0.5F ? 0.25f + realProgress * times : realProgress * times;
    }

    /**
     * Inverse of progress2Speed after clamping to [0.25, 2]: below 1.0x progress = (speed * 2/3 -
     * 1/6) * 100, above it progress = speed * 50. 0.25x gives 0 and 1.5x gives 75; the cast
     * truncates, so a float result just under a whole number drops by one.
     */
    private int speed2Progress(float value) {
        float speed = Math.max(Math.min(MAX_SPEED, value), MIN_SPEED);
        if (speed == 1.0f) {
            return MAX_PROGRESS / 2;
        }

        float realProgress = speed < 1.0f ? speed * 2.0f / 3 - 1.0f / 6.0f : speed;
        float times = (speed < 1.0F ? MAX_PROGRESS * 1.0F : MAX_PROGRESS / 2.0F);
        return (int) (realProgress * times);
    }

    private void setVideoPlayerSpeed(float speed) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVideoSpeed(speed);
        }
    }

    /**
     * Copies the piece's current progress range back into its speed entry as item times after a
     * drag or move; a piece with no entry is left unchanged.
     */
    private void updateSpeedRangeByPiece(Piece piece) {
        if (piece == null) {
            return;
        }
        SpeedSnippetInfo speedSnippetInfo = getSpeedInfoById(piece.getId());
        if (speedSnippetInfo == null) {
            return;
        }
        speedSnippetInfo.startTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, (int) piece.getStartTime());
        speedSnippetInfo.endTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, (int) piece.getEndTime());
    }

    /**
     * Linear search that returns the first entry with this id, or null when none matches.
     */
    private SpeedSnippetInfo getSpeedInfoById(long id) {
        SpeedSnippetInfo speedSnippetInfo = null;

        for (SpeedSnippetInfo info : mMergeItem.speedInfos) {
            if (info.id == id) {
                speedSnippetInfo = info;
                break;
            }
        }
        return speedSnippetInfo;
    }

    /**
     * Starts true to match the enabled look of the inflated layout, so a first call with true
     * changes nothing.
     */
    private boolean mLastEnableState = true;

    /**
     * Touches the views only when the state flips, so the frequent space checks from the track bar
     * do not keep resetting colors.
     */
    private void changeUIStateBy(boolean collapseStateEnable) {
        if (mLastEnableState != collapseStateEnable) {
            mPointerLine.setBackgroundColor(collapseStateEnable ? getResources().getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
            mTimeTV.setTextColor(collapseStateEnable ? getResources().getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
            mPointer.setEnabled(collapseStateEnable);
            mAddOrEditBtn.setEnabled(collapseStateEnable);
            mLastEnableState = collapseStateEnable;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closing discards the working copy without asking; the scroll event is still reported
        // when the slider was used.
        if (id == R.id.merge_speed_close) {
            onCloseClicked();
            if (isDrag) {
                Analytics.getInstance().report("video_editstaue_speed_scroll");
            }
        } else if (id == R.id.merge_speed_confirm) {
            if (isDrag) {
                Analytics.getInstance().report("video_editstaue_speed_scroll");
            }
            Analytics.getInstance().report("video_speedstaue_right_click");
            onConfirmClicked();
        } else if (id == R.id.merge_speed_add_or_edit) {
            // With no piece under the pointer the button adds a new range; otherwise it edits the
            // current piece.
            if (mCurrentPieceId < 0) {
                onAddClick();
            } else {
                onEditClick(mCurrentPieceId);
            }
        }
    }

    /**
     * 点击关闭按钮
     */
    private void onCloseClicked() {
        dismiss();
    }

    /**
     * 点击确定按钮
     */
    private void onConfirmClicked() {
        // Skips the callback when the working copy still equals the original item, so an unchanged
        // item is just dismissed.
        if (isAdjust()) {
            onConfirmClickedImpl();
        } else {
            dismiss();
        }
    }

    /**
     * Hands over the working copy, not the original, and then closes the tool.
     */
    private void onConfirmClickedImpl() {
        if (mCallback != null) {
            mCallback.onConfirm(mMergeItem);
        }
        dismiss();
    }

    @Override
    public void previewConfirm() {
        onConfirmClickedImpl();
    }

    @Override
    public void previewConfirmClickReport() {
        reportSpeedConfirmClick();
    }

    private void reportSpeedConfirmClick() {
        int speedTimes = mMergeItem.speedInfos.size();
    }

    private boolean isAdjust() {
        // Compares the item passed to build() with the working copy made from it.
        return !EqualsUtil.objectEquals(mOriginItem, mMergeItem);
    }

    private void dismiss() {
        // Closing only goes through the callback; without one set, close and confirm do nothing
        // visible here.
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    /**
     * Asks whether to keep changes: saving goes through onConfirmClicked, so its unchanged-item
     * check still applies, and giving up dismisses.
     */
    private void querySave() {
        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.showTitle(false);
        dialog.showCloseButton(false);

        View messageView = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) messageView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View titleView = messageView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView textView = (TextView) messageView.findViewById(R.id.emoji_message);
        textView.setText(R.string.durec_cut_save_query);
        dialog.setView(messageView);

        dialog.setPositiveButton(R.string.durec_common_save, (di, which) -> {
            di.dismiss();
            onConfirmClicked();
        });

        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (di, which) -> {
            di.dismiss();
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onAddClick() {
        SpeedDialog speedDialog = new SpeedDialog(mContext);
        // The dialog limits both handles to the free gap around the pointer, with the start at the
        // pointer and the end at the gap's end.
        Pair<Long, Long> emptySpace = mContainer.getTracks().get(0).findEditableSpaceByProgress(mProgress);
        speedDialog.setStartRange(emptySpace.first, emptySpace.second, mProgress);
        speedDialog.setEndRange(emptySpace.first, emptySpace.second, emptySpace.second);
        speedDialog.setOnSpeedListener(new SpeedDialog.OnSpeedListener() {
            @Override
            public void onConfirm(float speed, long startRange, long endRange) {
                // Piece and speed entry are created together with the same id, and the new piece
                // becomes the current one.
                long pieceId = mContainer.createPiece(Integer.MAX_VALUE);
                mContainer.updatePiece(pieceId, startRange, endRange);

                SpeedSnippetInfo speedInfo = new SpeedSnippetInfo();
                speedInfo.id = pieceId;
                speedInfo.startTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, (int) startRange);
                speedInfo.endTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, (int) endRange);
                speedInfo.speed = speed;
                mMergeItem.speedInfos.add(speedInfo);

                mContainer.setTextByPieceId(pieceId, String.format(SPEED_FORMAT, speed));
                mAddOrEditBtn.setImageResource(R.drawable.durec_merge_edit_icon);
                mCurrentPieceId = pieceId;
            }

            @Override
            public void onDelete() {
                deleteCurrentPiece();
            }

            @Override
            public void onCancel() {

            }
        });
        speedDialog.show();

    }

    private void onEditClick(long pieceId) {
        Piece clickedPiece = mContainer.getPieceById(pieceId);
        if (clickedPiece == null) {
            return;
        }

        // Bounds for the edit are the editable space around this piece on the first track; without
        // one the dialog is not shown.
        Pair<Long, Long> specifiedEmptySpace = mContainer.getTracks().get(0).findEditableSpace(pieceId);
        if (specifiedEmptySpace == null) {
            return;
        }

        SpeedDialog speedDialog = new SpeedDialog(mContext);
        speedDialog.setEditDialog(true);
        speedDialog.setStartRange(specifiedEmptySpace.first, specifiedEmptySpace.second, clickedPiece.getStartTime());
        speedDialog.setEndRange(specifiedEmptySpace.first, specifiedEmptySpace.second, clickedPiece.getEndTime());

        SpeedSnippetInfo foundSpeedInfo = null;
        for (SpeedSnippetInfo speedInfo : mMergeItem.speedInfos) {
            if (speedInfo.id == pieceId) {
                foundSpeedInfo = speedInfo;
                break;
            }
        }

        // A piece with no speed entry is not editable, and no dialog opens.
        if (foundSpeedInfo == null) {
            return;
        }
        speedDialog.setSpeed(foundSpeedInfo.speed);

        final SpeedSnippetInfo fSpeedInfo = foundSpeedInfo;
        speedDialog.setOnSpeedListener(new SpeedDialog.OnSpeedListener() {
            @Override
            public void onConfirm(float speed, long startRange, long endRange) {
                fSpeedInfo.startTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, (int) startRange);
                fSpeedInfo.endTime = MergeTimeTranslation.translateProgressToTime(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, (int) endRange);
                fSpeedInfo.speed = speed;
                mContainer.setTextByPieceId(pieceId, String.format(SPEED_FORMAT, speed));

                // After the range changes, the pointer jumps to the piece start and the track bar
                // notifies the move listener, which re-selects the piece and applies the new speed
                // to the player.
                mContainer.updatePiece(pieceId, startRange, endRange);
                mContainer.moveCenterToPieceStart(pieceId, false);
                mContainer.updateCenterPiecesAndNotify(true);
            }

            @Override
            public void onDelete() {
                // The edited piece may have been opened by a tap away from the pointer, so it is
                // made current before deletion.
                mCurrentPieceId = pieceId;
                deleteCurrentPiece();
                mContainer.updateCenterPiecesAndNotify(true);
            }

            @Override
            public void onCancel() {

            }
        });
        speedDialog.show();

    }

    /**
     * Removes the piece and speed entry for mCurrentPieceId; the edit dialog sets it to its piece
     * first. If no entry matches, remove is called with null.
     */
    private void deleteCurrentPiece() {
        mContainer.removePieceById(mCurrentPieceId);
        SpeedSnippetInfo fSpeedInfo = null;
        // No break, so if ids repeat the last matching entry is the one removed.
        for (SpeedSnippetInfo speedInfo : mMergeItem.speedInfos) {
            if (speedInfo.id == mCurrentPieceId) {
                fSpeedInfo = speedInfo;
            }
        }

        mMergeItem.speedInfos.remove(fSpeedInfo);
        mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
        mCurrentPieceId = -1;
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int deltaX, int newState) {
        super.onPictureRecyclerViewScrolled(deltaX, newState);
        // Keeps the track bar's pieces and pointer in step with the thumbnail strip's horizontal
        // scroll.
        mContainer.moveDeltaX(deltaX);
    }

    private void initThumbnails(MergeUnit mergeUnit) {
        // Pixels per progress unit: one thumbnail frame covers 2000 units, so with a 100 px frame
        // the ratio is 0.05, and the track bar uses it to place pieces over the thumbnails.
        double durationToFrameWidthRatio = (double) getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width) / 2000.0;
        setupThumbGenerator(mergeUnit, MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, durationToFrameWidthRatio);
        mContainer.setRatio(durationToFrameWidthRatio);
        // Needs mMaxProgress, which build() sets before calling this method.
        mContainer.setMaxDuration(mMaxProgress);
        mRightTimeTV.setText(RangeSeekBarContainer.longValueToTime(mMaxProgress, mMaxProgress));
    }

    private void prepareData() {
        // Rebuilds one piece per saved entry, reusing the entry id and labelling it with the plain
        // float text of the speed; times become track progress in speed-page mode.
        for (SpeedSnippetInfo speedSnippetInfo : mMergeItem.speedInfos) {
            long startProgress = MergeTimeTranslation.translateTimeToProgress(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, speedSnippetInfo.startTime);
            long endProgress = MergeTimeTranslation.translateTimeToProgress(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mMergeItem, speedSnippetInfo.endTime);
            mContainer.addPieceAtPosition(0, speedSnippetInfo.id, String.valueOf(speedSnippetInfo.speed), startProgress, endProgress);
        }
    }

    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit mergeUnit, MergeItem mergeItem, PreviewHelper previewHelper) {
        // A null item leaves the view unbuilt.
        if (mergeItem == null) {
            return;
        }

        mMediaPlayer = mediaPlayer;

        // Edits go to the result of copy(); mOriginItem keeps the passed item so isAdjust can tell
        // whether anything changed.
        mMergeUnit = mergeUnit.copy();
        mOriginItem = mergeItem;
        mMergeItem = mOriginItem.copy();

        // The player gets a unit holding only this item with the original canvas settings, so
        // playback and progress cover just this item.
        MergeUnit mergeInput = new MergeUnit();
        mergeInput.getCanvasInfo().update(mMergeUnit.getCanvasInfo());
        mergeInput.mergeItems = Collections.singletonList(mMergeItem);
        setMediaPlayerDataSource(mediaPlayer, MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, MergeRender.RENDER_TIMING, mergeInput);

        mPreviewHelper = previewHelper;
        mMaxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_SPEED_PAGE, mOriginItem);

        // Order matters: thumbnails and max duration must be set before pieces are added, and the
        // final notify runs the move listener once so the current piece, button icon and player
        // speed match the initial pointer position.
        initThumbnails(mergeInput);
        prepareData();
        mContainer.updateCenterPiecesAndNotify(true);
    }

    public void setCallback(ISpeedToolCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onProgressChanged(int progress) {
        mProgress = progress;
        mContainer.moveCenterTo(progress, false);
    }

    @Override
    public void startPreview() {
        // Previews the full unit copy with the edited item put back in, and this view receives the
        // preview's confirm and report callbacks.
        mMergeUnit.updateItem(mMergeItem);
        mPreviewHelper.setSource("function_speed");
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close button and discards the working copy.
        onCloseClicked();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Receives the edited copy on confirm; onDismiss is called for every close, including after a
     * confirm.
     */
    public interface ISpeedToolCallback {
        void onConfirm(MergeItem mergeItem);

        void onDismiss();
    }
}
