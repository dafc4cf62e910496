/*
 * Edits the mosaic segments of one merge item inside a video-editing tool panel. build copies the
 * incoming unit and item, gives the player a one-item unit, and lays each stored mosaic segment
 * onto a multi-track bar as a piece. Bar pieces and mosaics in the player's filter share ids, and
 * mCurrentPieceId tracks which one is selected. Adding or editing a piece opens a toolbar for its
 * times and style; the toolbar's confirm commits those values and its close reverts them. When the
 * panel is confirmed or closed, the bar and filter are rebuilt into the item's mosaic list,
 * compared with the original, and handed to the callback.
 */
package com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.player.filter.mosaic.MosaicItem;
import com.zensavan.videoandsetting.player.filter.mosaic.VideoMosaicFilter;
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
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.trim.toolview.TimeTranslator;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.effect.blur.BlurShape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MosaicToolView extends ToolViewWithPictureList implements View.OnClickListener {
    private static final String TAG = "MosaicToolView";
    private Context mContext;
    private MergeUnit mMergeUnit;
    private MultiTrackBar mContainer;
    private ImageView mAddOrEditBtn;
    private ImageView mPointer;
    private TextView mTimeTV;
    private TextView mRightTimeTV;
    private View mPointerLine;
    private MosaicToolbar mToolbar;
    private MergeMediaPlayer mMediaPlayer;
    private PreviewHelper mPreviewHelper;
    /**
     * Last playhead position in progress units, set by bar movement or player progress; shown
     * again in mTimeTV after a drag ends.
     */
    private long mProgress;
    /**
     * Upper bound of progress, derived from the original item's duration in build; user seeks
     * beyond it are not forwarded to the player.
     */
    private long mMaxProgress = 0;
    /**
     * -1 means nothing is selected. While negative, the add button adds a piece; otherwise it
     * deletes the selected one.
     */
    private long mCurrentPieceId = -1;
    private boolean isToolbarShow;
    /**
     * Caller's item, kept as passed in; isAdjust compares it against the edited copy below.
     */
    private MergeItem mOriginItem;
    private MergeItem mMergeItem;
    private ValueAnimator mZoomAnimator;
    /**
     * Style the piece had when its edit began, restored if the toolbar is closed without
     * confirming.
     */
    private BlurShape mOriginMosaicStyle;
    private boolean isModifyDuration;
    private boolean isModifyTexture;
    private MosaicPromptView mZoomingPromptView;
    private MosaicPromptView mSlidePromptView;
    /**
     * True while the toolbar is editing a piece created in this session. On toolbar close it
     * decides whether the piece is removed or only has its style reverted.
     */
    private boolean isAddMosaic;
    /**
     * Ids created in this session; their mosaics are removed from the filter if the user discards
     * changes.
     */
    private List<Long> mNewAddMosaicList = new ArrayList<>();
    /**
     * Ids deleted from the bar. getMosaicInfo skips them, and their filter mosaics are removed
     * only on confirm, so discarding keeps them.
     */
    private List<Long> mDeleteMosaicList = new ArrayList<>();

    private IMosaicToolCallback mCallback;
    /**
     * Caches the last enable state so changeUIStateBy only touches the views when the state flips.
     */
    private boolean mLastEnableState = true;
    /**
     * Player's mosaic filter, obtained in build; several listeners use it without a null check, so
     * build must run before any interaction.
     */
    private VideoMosaicFilter mMosaicWall;

    public MosaicToolView(Context context) {
        this(context, null);
    }

    public MosaicToolView(Context context,
                          AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicToolView(Context context,
                          AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.durec_merge_mosaic_tool_layout, this);
        findViewById(R.id.merge_mosaic_close).setOnClickListener(this);
        findViewById(R.id.merge_mosaic_confirm).setOnClickListener(this);
        mContainer = findViewById(R.id.merge_mosaic_multi_track_bar);
        mContainer.setPictureWallRecyclerView(mPictureRecyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));
        // Only user-driven moves seek the player, and only within mMaxProgress. Moves caused by
        // onProgressChanged therefore do not seek back into the player.
        mContainer.setMultiTrackMoveListener((progress, selectedView, isUser) -> {
            if (isUser && progress <= mMaxProgress && mMediaPlayer != null) {
                mMediaPlayer.seekTo((int) progress);
            }
            // The first piece under the center becomes the selection: the button switches to
            // delete and the filter highlights the matching mosaic.
            if (selectedView.size() > 0) {
                mAddOrEditBtn.setImageResource(R.drawable.durec_merge_delete_icon);
                mCurrentPieceId = selectedView.get(0).getId();
                mMosaicWall.selectMosaic(mCurrentPieceId);
            } else {
                mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
                mCurrentPieceId = -1;
                mMosaicWall.unSelected();
            }
            mProgress = progress;
            mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));
        });

        mContainer.setDragListener(new PieceSliderDragHelper.DragListener() {
            @Override
            public void onDraggingLeft(final Piece piece, final long newLeftTime) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(newLeftTime, mMaxProgress));
            }

            @Override
            public void onDraggingRight(final Piece piece, final long newRightTime) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(newRightTime, mMaxProgress));
            }

            @Override
            public void onDragEnd(Piece movedPiece) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(mProgress, mMaxProgress));
            }
        });
        mContainer.setMoveListener(new PieceSliderDragHelper.MoveListener() {
            @Override
            public void onMoving() {

            }

            @Override
            public void onMoveEnd(Piece piece) {
            }
        });
        // The pointer and add button stay enabled when there is free space at the center or a
        // piece is selected, so delete remains reachable on a crowded track.
        mContainer.setSpaceCheckListener(isExists -> {
            changeUIStateBy(isExists || mCurrentPieceId >= 0);
        });
        // A plain tap on a piece, outside edit mode and not a drag, opens it in the toolbar.
        mContainer.setSelectListener((piece, isEditMode, isDrag) -> {
            if (!isEditMode && !isDrag) {
                onEditClick(piece.getId());
            }
        });

        mPointer = findViewById(R.id.merge_mosaic_pointer);
        mPointerLine = findViewById(R.id.merge_mosaic_pointer_line);
        mTimeTV = findViewById(R.id.merge_mosaic_time);
        mRightTimeTV = findViewById(R.id.merge_mosaic_right_time);
        mAddOrEditBtn = findViewById(R.id.merge_mosaic_add_btn);
        mAddOrEditBtn.setOnClickListener(this);
        mToolbar = new MosaicToolbar(mContext);
        mToolbar.setCallback(new MosaicToolbar.ISubtitleToolboxCallback() {
            @Override
            public void onClose() {
                onCloseToolbar();
                notifyToolbarHide();
            }

            @Override
            public void onConfirm() {
                // Validation comes first; on success checkDurationValid has already written the
                // new times to the piece.
                if (!checkDurationValid()) {
                    return;
                }
                // A new piece left without a drawn area is discarded here; otherwise the bar
                // centers on the piece start and re-evaluates its selection.
                if (mMosaicWall.getMosaic(mCurrentPieceId) != null) {
                    checkAndRemoveWhenAddMosaic();
                    mContainer.moveCenterToPieceStart(mCurrentPieceId, false);
                    mContainer.updateCenterPiecesAndNotify(true);
                }
                notifyToolbarHide();
                isModifyDuration = false;
                isModifyTexture = false;
            }

            @Override
            public void onStartTimeChanged(long newStartTime) {
                isModifyDuration = true;
            }

            @Override
            public void onEndTimeChanged(long newEndTime) {
                isModifyDuration = true;
            }

            @Override
            public void onStyleChange(BlurShape style) {
                // Style changes apply at once to the filter and the piece label; closing the
                // toolbar restores mOriginMosaicStyle.
                mMosaicWall.setMosaicStyle(mCurrentPieceId, style);
                mContainer.setTextByPieceId(mCurrentPieceId, getMosaicStyleStr(style));
                isModifyTexture = true;
            }
        });
    }


    /**
     * Does nothing when the filter holds no mosaic for the current id; only pieces added in this
     * session can be removed here.
     */
    private void checkAndRemoveWhenAddMosaic(){
        MosaicItem mosaic = mMosaicWall.getMosaic(mCurrentPieceId);
        if (mosaic == null){
            return;
        }
        // 如果是新增的，并且没有画，则删除；
        if (isAddMosaic && !mosaic.isDrawMosaic){
            mContainer.removePieceById(mCurrentPieceId);
            mMosaicWall.removeMosaic(mCurrentPieceId);
        }
    }

    /**
     * Switches the pointer line and time colors between the primary color and the no-space colors,
     * and enables or disables the pointer and add button to match.
     */
    private void changeUIStateBy(boolean currentState) {
        if (mLastEnableState != currentState) {
            mPointerLine.setBackgroundColor(currentState ? getResources()
                    .getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
            mTimeTV.setTextColor(currentState ? getResources()
                    .getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
            mPointer.setEnabled(currentState);
            mAddOrEditBtn.setEnabled(currentState);
            mLastEnableState = currentState;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.merge_mosaic_close) {
            onCloseClicked();
        } else if (id == R.id.merge_mosaic_confirm) {
            onConfirmClicked();
        } else if (id == R.id.merge_mosaic_add_btn) {
            // The same button toggles between add and delete according to whether a piece is
            // selected.
            if (mCurrentPieceId < 0) {
                onAddClick();
            } else {
                onDeleteClick();
            }
        }
    }

    /**
     * Replaces the item's mosaic list with a snapshot rebuilt from the bar and filter. It runs
     * before every comparison, confirm or preview, so mMergeItem reflects the current edits.
     */
    private void loadDataToMergeItem() {
        mMergeItem.getMosaicInfoList().clear();
        mMergeItem.getMosaicInfoList().addAll(getMosaicInfo());
    }

    private void onCloseClicked() {
        loadDataToMergeItem();
        // Asks about saving only when the rebuilt item differs from the original; otherwise the
        // panel closes at once.
        if (isAdjust()) {
            querySave();
        } else {
            dismiss();
        }
    }

    private void onConfirmClicked() {
        loadDataToMergeItem();
        onConfirmClickedImpl();
    }

    /**
     * Deleted ids leave the filter just before the item goes to the callback. previewConfirm
     * reaches this directly, relying on startPreview having already loaded the data.
     */
    private void onConfirmClickedImpl() {
        deleteMosaicFromPlayer(mDeleteMosaicList);
        if (mCallback != null) {
            mCallback.onConfirm(mMergeItem);
        }
        dismiss();
    }

    private void deleteMosaicFromPlayer(List<Long> removeList) {
        // A null or empty list, or a filter not yet set, makes this a no-op.
        if (removeList != null && !removeList.isEmpty() && mMosaicWall != null) {
            for (Long id : removeList) {
                mMosaicWall.removeMosaic(id);
            }
        }
    }

    @Override
    public void previewConfirmClickReport() {
    }

    @Override
    public void previewConfirm() {
        onConfirmClickedImpl();
    }

    /**
     * Builds the text "style" with an image span over it, so the piece label shows an icon. The
     * icon is scaled to the text height at 12 dp: if the bounds are 14 px tall, it is decoded at
     * 14×14. RECT and HEXAGON get their own icons; any other shape gets the blur icon. A null
     * style yields an empty label.
     */
    private SpannableStringBuilder getMosaicStyleStr(BlurShape style) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (style == null) {
            return builder;
        }
        builder.append("style");
        Paint paint = new Paint();
        paint.setTextSize(FloatingWindowUtils.dpToPx(getContext(), 12.0F));
        Rect rect = new Rect();
        paint.getTextBounds("style", 0, "style".length(), rect);
        Bitmap iconBitmap;
        if (style == BlurShape.RECT) {
            iconBitmap = BitmapUtils.decodeResourceScaled(getContext(), R.drawable.durec_mosaic_texture_square_pressed,
                    rect.height(), rect.height());
        } else if (style == BlurShape.HEXAGON) {
            iconBitmap = BitmapUtils.decodeResourceScaled(getContext(), R.drawable.durec_mosaic_texture_hexagon_pressed,
                    rect.height(), rect.height());
        } else {
            iconBitmap = BitmapUtils.decodeResourceScaled(getContext(), R.drawable.durec_mosaic_texture_blur_pressed,
                    rect.height(), rect.height());
        }
        builder.setSpan(new FixCenterImageSpan(getContext(), iconBitmap), 0, "style".length(), 1);
        return builder;
    }


    /**
     * Pauses playback and asks the bar for a 2000-unit piece; an id of 0 means it could not be
     * placed and triggers the duration-limit toast. On success the time picker is bounded by the
     * piece's editable space, and the filter gets a mosaic under the same id. The label and icon
     * use the filter's default style for that mosaic.
     */
    private void onAddClick() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        long id = mContainer.createPiece(2000);
        if (id == 0) {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
        } else {
            Pair<Long, Long> startEndTimePair = mContainer.findEditableSpace(id);
            Piece piece = mContainer.getPieceById(id);
            mToolbar.prepareTimePicker(piece, startEndTimePair);
            mCurrentPieceId = id;
            isAddMosaic = true;
            notifyToolbarShow();
            mMosaicWall.addMosaic(id);
            mToolbar.selectIconByMosaicStyle(mMosaicWall.getMosaicStyle(id));
            mContainer.setTextByPieceId(id, getMosaicStyleStr(mMosaicWall.getMosaicStyle(id)));
            mNewAddMosaicList.add(id);
        }
    }

    /**
     * Only ids above 0 open the toolbar. The style read here is saved so that closing the toolbar
     * can revert it.
     */
    private void onEditClick(long pieceId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        mCurrentPieceId = pieceId;
        if (pieceId > 0) {
            Pair<Long, Long> startEndTimePair = mContainer.findEditableSpace(pieceId);
            Piece piece = mContainer.getPieceById(pieceId);
            mToolbar.prepareTimePicker(piece, startEndTimePair);
            isAddMosaic = false;
            mMosaicWall.selectMosaic(piece.getId());
            mOriginMosaicStyle = mMosaicWall.getMosaicStyle(piece.getId());
            mToolbar.selectIconByMosaicStyle(mOriginMosaicStyle);
            mContainer.setTextByPieceId(pieceId, getMosaicStyleStr(mOriginMosaicStyle));
            notifyToolbarShow();
        } else {
            RecorderLog.logInfo(TAG, "the caption your edit is not exist!!");
        }
    }

    private void onCloseToolbar() {
        // A piece added in this session is dropped from both bar and filter; an existing piece
        // only gets its style back. In this class, times reach the bar only through
        // checkDurationValid, so closing leaves them unchanged.
        if (isAddMosaic) {
            mContainer.removePieceById(mCurrentPieceId);
            mMosaicWall.removeMosaic(mCurrentPieceId);
        } else {
            mMosaicWall.setMosaicStyle(mCurrentPieceId, mOriginMosaicStyle);
            mContainer.setTextByPieceId(mCurrentPieceId, getMosaicStyleStr(mOriginMosaicStyle));
        }
    }

    /**
     * Hides the first-run zooming prompt and may start the slide-prompt animation.
     */
    private void notifyToolbarShow() {
        isToolbarShow = true;
        if (mCallback != null) {
            mCallback.onShowExtraView(mToolbar);
        }
        hideZoomingPrompt();
        displaySlidePromptIfNecessary();
    }

    /**
     * Hides only the slide prompt, then lets the host remove the toolbar.
     */
    private void notifyToolbarHide() {
        isToolbarShow = false;
        hideSlidePrompt();
        if (mCallback != null) {
            mCallback.onDismissExtraView();
        }
    }

    private void onDeleteClick() {
        deleteCurrentPiece();
    }

    /**
     * Save runs the full confirm path. Give up removes the mosaics added in this session from the
     * filter and closes the panel without onConfirm. Cancelling the dialog by touching outside
     * sets no listener, so the panel stays open.
     */
    private void querySave() {
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.showTitle(false);
        customDialog.showCloseButton(false);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) dialogView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
        (dialogView.findViewById(R.id.emoji_title)).setVisibility(GONE);
        ((TextView) dialogView.findViewById(R.id.emoji_message)).setText(R.string.durec_cut_save_query);
        customDialog.setView(dialogView);
        customDialog.setPositiveButton(R.string.durec_common_save, (dialog, which) -> {
            dialog.dismiss();
            onConfirmClicked();
        });
        customDialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialog, which) -> {
            deleteMosaicFromPlayer(mNewAddMosaicList);
            dialog.dismiss();
            dismiss();
        });
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    /**
     * Ends editing: disables scale and move, restores the video layer, makes the filter read-only,
     * hides both prompts and tells the host. Listeners are removed before cancel, because
     * cancelling fires onAnimationEnd, which would otherwise re-enable scale and move and show the
     * slide prompt.
     */
    private void dismiss() {
        mMediaPlayer.setEnableScaleAndMove(false);
        mMediaPlayer.recoveryVideoLayer();
        mMosaicWall.setEditable(false);
        hideZoomingPrompt();
        hideSlidePrompt();
        if (mCallback != null) {
            mCallback.onDismiss();
        }
        if (mZoomAnimator != null) {
            mZoomAnimator.removeAllListeners();
            mZoomAnimator.cancel();
        }
    }

    /**
     * Uses EqualsUtil on the original and the edited copy, so it is only meaningful after
     * loadDataToMergeItem has refreshed the copy.
     */
    private boolean isAdjust() {
        return !EqualsUtil.objectEquals(mOriginItem, mMergeItem);
    }

    /**
     * Removes the piece from the bar only. Its filter mosaic stays until confirm, so discarding
     * keeps it; the delete list keeps it out of getMosaicInfo.
     */
    private void deleteCurrentPiece() {
        mContainer.removePieceById(mCurrentPieceId);
        mMosaicWall.unSelected();
        mDeleteMosaicList.add(mCurrentPieceId);
        mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
        mCurrentPieceId = -1;
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
        super.onPictureRecyclerViewScrolled(dx, dy);
        // Keeps the bar scrolled in step with the thumbnail strip by the same pixel delta.
        mContainer.moveDeltaX(dx);
    }

    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit mergeUnit, MergeItem mergeItem, PreviewHelper mPreviewHelper) {
        // A null item is ignored and the panel keeps its previous state.
        if (mergeItem == null) {
            return;
        }
        // Copies are edited so the caller's unit and item change only through the confirm
        // callback.
        mNewAddMosaicList.clear();
        mDeleteMosaicList.clear();
        mMediaPlayer = mediaPlayer;
        mMergeUnit = mergeUnit.copy();
        mOriginItem = mergeItem;
        mMergeItem = mergeItem.copy();

        // A new unit holding just this item, with the same canvas settings, drives both the player
        // and the thumbnails.
        MergeUnit mUnit = new MergeUnit();
        mUnit.getCanvasInfo().update(mMergeUnit.getCanvasInfo());
        mUnit.mergeItems = Collections.singletonList(mMergeItem);

        mMediaPlayer.setEnableScaleAndMove(true);
        // The filter is taken from the player and made editable before the data source is set.
        mMosaicWall = mMediaPlayer.getMosaicWall();
        mMosaicWall.initMosaicStyle();
        mMosaicWall.setEditable(true);

        setMediaPlayerDataSource(mMediaPlayer, MergeTimeTranslation.TRANSLATION_MODE_ALL,
                MergeRender.RENDER_MOSAIC, mUnit);

        this.mPreviewHelper = mPreviewHelper;
        // mMaxProgress must be set before initThumbnails, which passes it to the bar and the
        // right-hand time label. prepareData then places the stored pieces.
        mMaxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mOriginItem);
        initThumbnails(mUnit);
        prepareData();
        mContainer.updateCenterPiecesAndNotify(true);
        displayZoomingPromptIfNecessary();
    }

    private void displayZoomingPromptIfNecessary() {
        // Shown only when the config flag allows it; a new prompt view is created each time.
        if (mMediaPlayer != null && VideoEditConfig.getInstance(getContext()).isShowMosaicZoomingPrompt()) {
            mZoomingPromptView = new MosaicPromptView(mContext);
            mZoomingPromptView.displayZoomingPromptIfNecessary(mMediaPlayer, false);
        }
    }

    private void displaySlidePromptIfNecessary() {
        // Scale and move are disabled while the video layer zooms from 1 to 1.1 over 500 ms. When
        // the zoom ends they are re-enabled and the slide prompt appears. Each toolbar opening
        // while the flag is on creates a new animator, and mZoomAnimator keeps the latest.
        if (mMediaPlayer != null && VideoEditConfig.getInstance(getContext()).isShowMosaicSlidePrompt()) {
            mMediaPlayer.setEnableScaleAndMove(false);
            mZoomAnimator = ValueAnimator.ofFloat(1, 1.1F).setDuration(500);
            mZoomAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mMediaPlayer.setEnableScaleAndMove(true);
                    mSlidePromptView = new MosaicPromptView(mContext);
                    mSlidePromptView.displaySlidePromptIfNecessary(mMediaPlayer, false);
                }
            });
            mZoomAnimator.addUpdateListener(animation -> mMediaPlayer.zoomVideoLayer((Float) animation.getAnimatedValue()));
            mZoomAnimator.start();
        }
    }

    private void hideZoomingPrompt() {
        if (mZoomingPromptView != null) {
            mZoomingPromptView.hidePrompt();
        }
    }

    private void hideSlidePrompt() {
        if (mSlidePromptView != null) {
            mSlidePromptView.hidePrompt();
        }
    }

    /**
     * Restores each stored segment under its saved track and id, so bar ids match filter ids. A
     * segment without a mosaic item is labelled as BLUR.
     */
    private void prepareData() {
        for (MosaicSnippetInfo info : mMergeItem.getMosaicInfoList()) {
            BlurShape style = BlurShape.BLUR;
            if (info.mosaicItem != null) {
                style = info.mosaicItem.style;
            }
            mContainer.addPieceAtPosition(info.trackId, info.id, getMosaicStyleStr(style),
                    info.startTime, info.endTime);
        }
    }

    /**
     * Follows the bar's piece order. It skips ids in the delete list and pieces with no mosaic in
     * the filter, such as a new undrawn piece already removed from the filter.
     */
    private List<MosaicSnippetInfo> getMosaicInfo() {
        List<MosaicSnippetInfo> infos = new ArrayList<>();
        List<Piece> pieces = mContainer.getAllPieces();
        for (Piece piece : pieces) {
            if (mDeleteMosaicList.contains(piece.getId())) {
                continue;
            }
            MosaicItem mosaic = mMosaicWall.getMosaic(piece.getId());
            if (mosaic == null) {
                continue;
            }
            MosaicSnippetInfo mosaicSnippetInfo = new MosaicSnippetInfo();
            mosaicSnippetInfo.id = piece.getId();
            mosaicSnippetInfo.trackId = piece.getTrackIndex();
            mosaicSnippetInfo.startTime = piece.getStartTime();
            mosaicSnippetInfo.endTime = piece.getEndTime();
            mosaicSnippetInfo.mosaicItem = mosaic;
            infos.add(mosaicSnippetInfo);

        }

        return infos;
    }

    private void initThumbnails(MergeUnit mergeUnit) {
        // ratio is pixels per progress unit: one frame width covers 2000 units. For example, a 100
        // px frame gives 100 / 2000 = 0.05. The bar gets the same ratio so its pieces line up with
        // the thumbnails.
        double frameThumbWidth = getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
        double viewThumbWidth = 2000;
        double ratio = frameThumbWidth / viewThumbWidth;
        setupThumbGenerator(mergeUnit,
                MergeTimeTranslation.TRANSLATION_MODE_ALL, ratio);
        mContainer.setRatio(ratio);
        mContainer.setMaxDuration(mMaxProgress);
        mRightTimeTV.setText(RangeSeekBarContainer.longValueToTime(mMaxProgress, mMaxProgress));
    }

    @Override
    public void onBackPressed() {
        // When the toolbar is showing, back reverts the toolbar edit only; otherwise it acts like
        // the panel's close button.
        if (mToolbar.isAttachedToWindow()) {
            onCloseToolbar();
            notifyToolbarHide();
        } else {
            onCloseClicked();
        }
    }

    @Override
    public void startPreview() {
        // The refreshed item is written into the unit copy before previewing, so the preview shows
        // the unsaved edits.
        loadDataToMergeItem();
        mMergeUnit.updateItem(mMergeItem);
        mPreviewHelper.setSource("function_mosaic");
        mPreviewHelper.setPreviewTask(mMergeUnit,
                0,
                0, this);
        mPreviewHelper.preview();
    }

    /**
     * Follows player progress by moving the bar center; the bar's move listener then refreshes the
     * selection and the time label.
     */
    @Override
    public void onProgressChanged(int progress) {
        mProgress = progress;
        mContainer.moveCenterTo(mProgress, false);
    }

    /**
     * Rejects an end time at or before the start time, then any span shorter than 1000. For
     * example, 3000–3500 fails the second check, while 3000–4200 passes; its end is adjusted
     * against mMaxProgress and both times are written to the selected piece.
     */
    private boolean checkDurationValid() {
        long startTime = mToolbar.getStartTime();
        long endTime = mToolbar.getEndTime();
        if (startTime >= endTime) {
            ToastUtil.showLongToast(R.string.durec_subtitles_time_warn);
            return false;
        } else if (startTime + 1000 > endTime) {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
            return false;
        } else {
            long adjustEndTime = TimeTranslator.adjustEndTime(endTime, mMaxProgress);
            mContainer.updatePiece(mCurrentPieceId, startTime, adjustEndTime);
        }
        return true;
    }

    public void setCallback(IMosaicToolCallback callback) {
        mCallback = callback;
    }

    /**
     * Host hooks: onShowExtraView receives the toolbar to display, and onConfirm receives the
     * rebuilt item copy.
     */
    public interface IMosaicToolCallback {
        void onConfirm(MergeItem mergeItem);

        void onDismiss();

        void onShowExtraView(View view);

        void onDismissExtraView();
    }
}
