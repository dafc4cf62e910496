/*
 * Edits which pictures are shown over a merged video, and when, on a multi-track timeline.
 * setPictureWall() must come before build(). build() works on a copy of the given unit, sums the
 * timeline length and turns the saved pictures into pieces. Timeline moves seek the player and
 * tell the picture wall which pictures to show, while removals and edit taps from the wall feed
 * back into the timeline. Close, confirm and preview first rebuild the copy's picture list from
 * the pieces. That list is then compared with the original to decide between a save prompt, a
 * confirm callback or a plain dismiss.
 */
package com.zensavan.videoandsetting.videos.merge.functions.picture.toolview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.videoandsetting.picker.MediaPicker;
import com.zensavan.videoandsetting.picker.data.ImageInfo;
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
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.picture.renderview.PictureWall;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureToolView extends ToolViewWithPictureList implements View.OnClickListener {

    /**
     * Length passed to createPiece for each newly added picture, in timeline time units.
     */
    public static final int DEFAULT_ADD_SNIPPET_TIME = 2000;
    private static final String TAG = "PictureToolView";

    private Context mContext;
    private PictureWall mPictureWall;

    private MultiTrackBar mContainer;
    private TextView mTimeTV;
    private TextView mRightTimeTV;
    private ImageView mPointer;
    private View mPointerLine;
    private ImageView mAddPictureBtn;
    private View mConfirmView;
    private View mCloseView;

    /**
     * Latest player progress. It restores the centre time label once a drag ends.
     */
    private int mProgress;

    /**
     * Working copy that the edits go into, and the unit handed to onConfirm.
     */
    private MergeUnit mMergeUnit;
    /**
     * Unchanged baseline. isAdjust() compares against it.
     */
    private MergeUnit mOriginUnit;

    private MergeMediaPlayer mMediaPlayer;
    private PreviewHelper mPreviewHelper;

    /**
     * Sum of the translated durations of all merge items. It limits seeking and is the top of both
     * picker ranges in the duration dialog.
     */
    private long mMaxProgress;

    private IPictureToolCallback mCallback;


    public PictureToolView(Context context) {
        this(context, null);
    }

    public PictureToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.durec_merge_picture_tool_layout, this);

        mContainer = findViewById(R.id.merge_picture_multi_track_bar);
        mContainer.setPictureWallRecyclerView(mPictureRecyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));

        // Seeks only for moves flagged as user-made that stay within mMaxProgress. Every move
        // still updates the wall to show exactly the pieces under the centre line, and updates the
        // time label.
        mContainer.setMultiTrackMoveListener((progress, pieces, changeByUser) -> {

            if (changeByUser && progress <= mMaxProgress && mMediaPlayer != null) {
                mMediaPlayer.seekTo((int) progress);
            }

            List<Long> ids = new ArrayList<>();

            for (Piece piece : pieces) {
                ids.add(piece.getId());
            }
            mPictureWall.displayPicture(ids);

            mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));
        });

        // While an edge is dragged, the label shows that edge's time. When the drag ends, the
        // label goes back to the playhead time in mProgress.
        mContainer.setDragListener(new PieceSliderDragHelper.DragListener() {
            @Override
            public void onDraggingLeft(Piece piece, long time) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(time, mMaxProgress));
            }

            @Override
            public void onDraggingRight(Piece piece, long time) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(time, mMaxProgress));
            }

            @Override
            public void onDragEnd(Piece piece) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(mProgress, mMaxProgress));
            }
        });

        mContainer.setSpaceCheckListener(hasSpace -> {
            if (mAddPictureBtn != null) {
                changeUIStateBy(hasSpace);
            }
        });

        // Tapping a piece's start or end edge only selects its picture. Tapping the body also
        // opens the duration dialog.
        mContainer.setSelectListener((piece, isStart, isEnd) -> {
            if (mPictureWall != null) {
                mPictureWall.selectPicture(piece.getId(), true);

                if (isStart || isEnd) {
                    return;
                }

                showPictureDisplayDurationDialog(piece.getId());
            }
        });

        mTimeTV = findViewById(R.id.merge_picture_time);
        mRightTimeTV = findViewById(R.id.merge_picture_right_time);
        mPointer = findViewById(R.id.merge_picture_pointer);
        mPointerLine = findViewById(R.id.merge_picture_pointer_line);
        mAddPictureBtn = findViewById(R.id.merge_picture_add_btn);
        mAddPictureBtn.setOnClickListener(this);

        mCloseView = findViewById(R.id.merge_picture_close);
        mCloseView.setOnClickListener(this);

        mConfirmView = findViewById(R.id.merge_picture_confirm);
        mConfirmView.setOnClickListener(this);

    }

    /**
     * Gives the pointer line and time label the primary colour when there is room to add a
     * picture, or the no-space colours otherwise. The pointer and add button are enabled to match.
     */
    private void changeUIStateBy(boolean hasSpace) {
        mPointerLine.setBackgroundColor(
                hasSpace ? getResources().getColor(R.color.durec_colorPrimary)
                        : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
        mTimeTV.setTextColor(
                hasSpace ? getResources().getColor(R.color.durec_colorPrimary)
                        : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
        mPointer.setEnabled(hasSpace);
        mAddPictureBtn.setEnabled(hasSpace);
    }


    private void initPictureWall() {
        mPictureWall.setEditable(true);
        mPictureWall.setOnPictureClickListener(new PictureWall.OnPictureClickListener() {
            @Override
            public void onPictureRemoved(long id) {
                // The piece is removed first, then the centre refresh runs so the wall shows only
                // the pieces that remain.
                mContainer.removePieceById(id);
                mContainer.updateCenterPiecesAndNotify(true);
            }

            @Override
            public void onPictureEditClick(long pieceId) {
                showPictureDisplayDurationDialog(pieceId);
            }

            @Override
            public void onPictureAdjust() {

            }

            @Override
            public void onPictureFocused(long pieceId) {

            }
        });
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
        super.onPictureRecyclerViewScrolled(dx, dy);
        mContainer.moveDeltaX(dx);
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseView) {
            onCloseBtnClick();
        } else if (v == mConfirmView) {
            onConfirmBtnClick();
        } else if (v == mAddPictureBtn) {
            onAddBtnClick();
        }
    }

    /**
     * The list is rebuilt before isAdjust(), because isAdjust() compares pictureInfos and those
     * are refreshed only here.
     */
    private void onCloseBtnClick() {
        loadDataToMergeUnit();
        if (isAdjust()) {
            querySave();
        } else {
            dismiss();
        }
    }

    /**
     * onConfirm is called only when the pictures differ from the original. The panel is dismissed
     * either way.
     */
    private void onConfirmBtnClick() {
        loadDataToMergeUnit();

        if (isAdjust() && mCallback != null) {
            mCallback.onConfirm(mMergeUnit);
        }

        dismiss();
    }

    @Override
    public void previewConfirm() {
        onConfirmBtnClick();
    }

    /**
     * The save button goes through the normal confirm path. The give-up button dismisses without
     * calling onConfirm.
     */
    private void querySave() {
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.showTitle(false);
        customDialog.showCloseButton(false);

        View v = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView imageView = v.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        v.findViewById(R.id.emoji_title).setVisibility(GONE);
        TextView textView = v.findViewById(R.id.emoji_message);
        textView.setText(R.string.durec_cut_save_query);

        customDialog.setView(v);

        customDialog.setPositiveButton(R.string.durec_common_save, (dialog, which) -> {
            dialog.dismiss();
            onConfirmBtnClick();
        });

        customDialog.setNegativeButton(R.string.durec_cut_save_query_giveup,
                (dialog, which) -> {
                    dialog.dismiss();
                    dismiss();
                });

        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    /**
     * Turns off editing on the wall and tells the callback the panel has closed.
     */
    private void dismiss() {
        mPictureWall.setEditable(false);

        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    private boolean isAdjust() {
        return !EqualsUtil.listEquals(mOriginUnit.pictureInfos, mMergeUnit.pictureInfos);
    }

    @Override
    public void previewConfirmClickReport() {

    }

    private void onAddBtnClick() {
        // Opens the media picker for a single image with no GIFs and no camera. The result comes
        // back in onActivityResult under request code 1004.
        MediaPicker.builder()
                .setPreviewEnabled(false)
                .setDataType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setShowCamera(false)
                .start((Activity) mContext, 1004);
    }

    private void onAddPicture(String path) {
        // An id of 0 is treated as "no piece created", so nothing is added to the wall.
        long id = mContainer.createPiece(DEFAULT_ADD_SNIPPET_TIME);
        if (id == 0) {
            return;
        }

        mContainer.setTextByPieceId(id, getNameFromPath(path));

        // The wall shares the piece id, so later selection, display and removal match on that id.
        mPictureWall.addPicture(id, path);
        mPictureWall.showPicture(id);

        mPictureWall.selectPicture(id, true);

        mContainer.updateCenterPiecesAndNotify(true);
    }

    public void showPictureDisplayDurationDialog(long id) {
        EditPictureDisplayDurationDialog dialog = new EditPictureDisplayDurationDialog(mContext);

        Piece piece = mContainer.getPieceById(id);
        if (piece == null) {
            return;
        }

        // Both times are cut down to a multiple of 100 for the pickers. For example, 2345 becomes
        // 2300.
        long start = piece.getStartTime() / 100 * 100;
        long end = piece.getEndTime() / 100 * 100;

        dialog.setStartRange(0, mMaxProgress, start);
        dialog.setEndRange(0, mMaxProgress, end);

        dialog.setOnDurationEditListener(new EditPictureDisplayDurationDialog.OnDurationEditListener() {
            @Override
            public void onSuccess(long startTime, long endTime) {
                // The edited piece is applied, the centre line moves to its new start, and the
                // pictures shown are refreshed.
                mContainer.updatePiece(id, startTime, endTime);
                mContainer.moveCenterToPieceStart(id, false);
                mContainer.updateCenterPiecesAndNotify(true);
            }

            @Override
            public void onFailed() {
            }
        });

        dialog.show();
    }

    private List<PictureSnippetInfo> getPictureInfos() {
        List<PictureSnippetInfo> list = new ArrayList<>();

        // Each piece becomes one PictureSnippetInfo. The wall fills in its picture data, and the
        // timeline supplies times, track and label text, with a missing label becoming "".
        for (Piece piece : mContainer.getAllPieces()) {
            PictureSnippetInfo info = new PictureSnippetInfo();
            mPictureWall.buildPicture(piece.getId(), info);

            info.startTime = piece.getStartTime();
            info.endTime = piece.getEndTime();
            info.trackIndex = piece.getTrackIndex();

            if (piece.getText() != null) {
                info.pictureName = piece.getText().toString();
            } else {
                info.pictureName = "";
            }

            list.add(info);
        }

        // The long difference is clamped to -1..1 before the int cast, so large gaps keep their
        // sign. For example, a difference of 5000 gives 1. Collections.sort is stable, so pieces
        // with equal starts keep the order getAllPieces() gave.
        Collections.sort(list, (p1, p2) -> (int) Math.max(Math.min(p1.startTime - p2.startTime, 1), -1));

        return list;
    }

    /**
     * Returns the text after the last '/'. For example, "/a/b.jpg" gives "b.jpg", while an empty
     * path or one ending in '/' gives "".
     */
    private String getNameFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index >= 0 && index < path.length() - 1) {
            return path.substring(index + 1);
        }
        return "";
    }

    /**
     * Recreates one piece per saved picture, on its saved track and with its saved id, so the wall
     * ids stay matched.
     */
    private void prepareData() {
        for (PictureSnippetInfo info : mMergeUnit.pictureInfos) {
            mContainer.addPieceAtPosition(
                    info.trackIndex, info.id, info.pictureName, info.startTime, info.endTime);
        }
    }

    private void initThumbnails() {

        int frameWidth = getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
        double maxDurationInRangeBar = 2000.0;
        // The scale in pixels per time unit: one thumbnail frame width covers 2000 units. A 100 px
        // frame gives 0.05.
        double ratio = frameWidth * 1.0 / maxDurationInRangeBar;

        setupThumbGenerator(mMergeUnit, MergeTimeTranslation.TRANSLATION_MODE_ALL, ratio);

        mContainer.setRatio(ratio);
        mContainer.setMaxDuration(mMaxProgress);
        mRightTimeTV.setText(RangeSeekBarContainer.longValueToTime(mMaxProgress, mMaxProgress));

    }

    public void setPictureWall(PictureWall pictureWall) {
        mPictureWall = pictureWall;
    }

    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit originUnit,
                      MergeItem item, PreviewHelper helper) {
        // build() depends on the wall, so it must already be set.
        if (mPictureWall == null) {
            throw new IllegalArgumentException("You need setPictureWall() first");
        }

        mMediaPlayer = mediaPlayer;
        mOriginUnit = originUnit;
        mMergeUnit = mOriginUnit.copy();

        // Read before setMediaPlayerDataSource resets the player, offset by 10, and used after
        // layout to place the centre line.
        long progress = mMediaPlayer.getProgress() + 10;

        setMediaPlayerDataSource(mediaPlayer, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_PICTURE, mMergeUnit);

        mPreviewHelper = helper;

        // Reset before summing, so a repeated build() does not add onto the old total.
        mMaxProgress = 0;

        for (MergeItem mergeItem : originUnit.mergeItems) {
            long duration = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
            mMaxProgress += duration;
        }

        // This runs after mMaxProgress is summed, because it passes that value to the container
        // and the right-hand time label.
        initThumbnails();
        initPictureWall();

        prepareData();
        // Posted to the container's queue, so it runs after build() returns and the pieces added
        // above are in place.
        mContainer.post(() -> {
            mContainer.moveCenterTo(progress, false);
            mContainer.updateCenterPiecesAndNotify(true);
        });
    }

    public void setCallback(IPictureToolCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onProgressChanged(int currProgress) {
        // Kept for the drag-end label. The timeline centre follows playback.
        mProgress = currProgress;
        mContainer.moveCenterTo(currProgress, false);
    }

    @Override
    public void onBackPressed() {
        onCloseBtnClick();
    }

    private void loadDataToMergeUnit() {
        // The list is replaced as a whole, so removed pieces do not linger in the unit.
        mMergeUnit.pictureInfos.clear();
        mMergeUnit.pictureInfos.addAll(getPictureInfos());
    }

    @Override
    public void startPreview() {
        // Preview uses the current, unsaved edits.
        loadDataToMergeUnit();
        mPreviewHelper.setSource("function_picture");
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // Only the first selected image with a non-empty path is added.
        if (requestCode == 1004) {
            ArrayList<ImageInfo> selectedList = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (selectedList!=null && selectedList.size()>0) {
                ImageInfo imageInfo = selectedList.get(0);
                if (!TextUtils.isEmpty(imageInfo.getPath())) {
                    onAddPicture(imageInfo.getPath());
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * onConfirm receives the edited copy. onDismiss marks the panel as closed.
     */
    public interface IPictureToolCallback {
        void onConfirm(MergeUnit unit);

        void onDismiss();
    }

    @Override
    public View getView() {
        return this;
    }

}
