/*
 * Edits the playback speed of one clip on a timeline of thumbnails. A MultiTrackBar shows each
 * speed range as a piece, and each piece matches an entry in workingItem.speedInfos by id. build
 * copies the incoming item into workingItem and loads its ranges onto the bar. Seek-bar releases,
 * dialogs, drags, moves and deletes then change the bar and workingItem together, converting
 * between bar progress and clip time with MergeTimeTranslation. Thumbnail scrolling and player
 * progress move the bar's center, and the piece under the center sets the player speed and whether
 * the add-or-edit button adds or edits. build must run before any edit or preview, because
 * workingItem, the player and the bar's scale are set there.
 */
package com.quick.gamebox.publish.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.ToolViewWithPictureList;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.Piece;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PieceSliderDragHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.toolview.SpeedDialog;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.util.Collections;
import java.util.List;

public class PublishSpeedToolView extends ToolViewWithPictureList implements View.OnClickListener {

    private Context context;

    /**
     * onConfirm receives the edited working copy. onCancel follows every close, including after
     * a confirm.
     */
    public static interface SpeedEditCallback {
        public void onConfirm(MergeItem mergeItem);
        public void onCancel();
    }

    /**
     * Clip length in bar progress units, set in build from originalItem. It limits seeking and is
     * the reference for every time label.
     */
    private long maxProgress = 0;

    private ImageView pointer;
    private View pointerLine;
    private TextView currentTimeView;
    private TextView rightTimeView;
    private ImageView addOrEditButton;

    private MultiTrackBar trackBar;

    /**
     * mergeUnit 用于预览，更新预览时，用 workingItem 替换预览中的 mergeItem
     * 判断是否修改时比较 originalItem 与 workingItem
     */
    private MergeUnit mergeUnit;
    private MergeItem originalItem;
    private MergeItem workingItem;

    private SpeedEditCallback callback;
    private MergeMediaPlayer mediaPlayer;
    private PreviewHelper previewHelper;

    private SeekBar speedSeekBar;

    private TextView currentSpeedView;

    /**
     * Bar progress at the center pointer, updated by bar moves and player progress. New pieces and
     * the add dialog look for free space starting here.
     */
    private long currentProgress;

    /**
     * Id of the piece that is under the center or was just created, or -1 when there is none. It
     * decides whether the add-or-edit button adds or edits, and which piece deleteSelectedSpeed
     * removes.
     */
    private long selectedPieceId = -1;

    boolean isSeeking = false;

    /**
     * Last enabled state applied to the pointer and button. applySpaceState compares against it so
     * that it restyles only when the state actually changes.
     */
    private boolean spaceAvailable = true;

    public PublishSpeedToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public PublishSpeedToolView(Context context) {
        this(context, null);
    }

    public PublishSpeedToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Moves the seek bar to the speed of the last entry in info.speedInfos, so that list must not
     * be empty. workingItem is left alone; for example, a last speed of 1.5 gives progress 75.
     */
    public void setMergeItem(MergeItem info){
        speedSeekBar.setProgress(speedToProgress(info.speedInfos.get(info.speedInfos.size()-1).speed));
    }

    private void initViews() {
        inflate(context, R.layout.layout_edit_speed_tool_layout, this);

        ImageView close = findViewById(R.id.merge_speed_close);
        close.setOnClickListener(this);

        ImageView confirm = findViewById(R.id.merge_speed_confirm);
        confirm.setOnClickListener(this);

        trackBar = findViewById(R.id.merge_speed_multi_track_bar);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height));
        trackBar.setPictureWallRecyclerView(mPictureRecyclerView, layoutParams);
        // Every bar move goes to onMultiTrackMove, which updates the selection, the player speed
        // and the time label.
        trackBar.setMultiTrackMoveListener((progress, movedPieces, fromUser) -> onMultiTrackMove(progress, movedPieces, fromUser));
        trackBar.setDragListener(new PieceSliderDragHelper.DragListener() {
            @Override
            public void onDraggingLeft(Piece piece, long progress) {
                // While a handle is dragged, the center label shows the handle's position.
                // onDragEnd switches it back to currentProgress and writes the piece's new range
                // into its speed entry.
                currentTimeView.setText(RangeSeekBarContainer.longValueToTime(progress, maxProgress));
            }

            @Override
            public void onDraggingRight(Piece piece, long progress) {
                currentTimeView.setText(RangeSeekBarContainer.longValueToTime(progress, maxProgress));
            }

            @Override
            public void onDragEnd(Piece piece) {
                currentTimeView.setText(RangeSeekBarContainer.longValueToTime(currentProgress, maxProgress));
                updateSpeedSnippetTime(piece);
            }
        });
        trackBar.setMoveListener(new PieceSliderDragHelper.MoveListener() {
            @Override
            public void onMoving() {

            }

            @Override
            public void onMoveEnd(Piece piece) {
                // A whole piece that has been moved needs the same time sync as a resized one, or
                // its speed entry would keep the old times.
                updateSpeedSnippetTime(piece);
            }
        });
        // The bar reports whether free space exists at the center; updateSpaceState combines that
        // with the selection.
        trackBar.setSpaceCheckListener(spaceAvailable -> updateSpaceState(spaceAvailable));
        trackBar.setSelectListener((piece, isMove, isDrag) -> onPieceSelected(piece, isMove, isDrag));
        pointer = findViewById(R.id.merge_speed_pointer);
        pointerLine = findViewById(R.id.merge_speed_pointer_line);
        currentTimeView = findViewById(R.id.merge_speed_current_time);
        rightTimeView = findViewById(R.id.merge_speed_right_time);
        addOrEditButton = findViewById(R.id.merge_speed_add_or_edit);
        addOrEditButton.setOnClickListener(this);

        TextView minSpeed = findViewById(R.id.min_speed);
        // The end labels match the clamps in progressToSpeed and speedToProgress, which are 0.25x
        // and 2x.
        minSpeed.setText(String.format("%.2fx",0.25f));
        TextView maxSpeed = findViewById(R.id.max_speed);
        maxSpeed.setText(String.format("%.2fx",2f));
        currentSpeedView = findViewById(R.id.cur_speed);
        speedSeekBar = findViewById(R.id.speed_seek_bar);
        // The seek bar runs from 0 to 100, and progress 50 is exactly 1x.
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speedToProgress(1f));

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Dragging only updates the label. The model changes when the touch is released.
                currentSpeedView.setText(String.format("%.2fx",progressToSpeed(i)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the chosen speed becomes a new piece that fills the whole free gap
                // around currentProgress. The piece is added to the bar and to
                // workingItem.speedInfos, then selected. For example, with the center at 2500
                // inside a free gap of (1000, 5000), the new piece spans 1000 to 5000.
                float speed = progressToSpeed(speedSeekBar.getProgress());

                Pair<Long, Long> space = trackBar.getTracks().get(0).findEditableSpaceByProgress(currentProgress);
                long pieceId = trackBar.createPiece(Integer.MAX_VALUE);
                trackBar.updatePiece(pieceId, space.first, space.second);

                SpeedSnippetInfo speedSnippetInfo = new SpeedSnippetInfo();
                speedSnippetInfo.id = pieceId;
                // Both branches turn the long progress into an int for MergeTimeTranslation.
                // Math.toIntExact throws ArithmeticException and Integer.parseInt throws
                // NumberFormatException when the value falls outside the int range.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    speedSnippetInfo.startTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, Math.toIntExact(space.first));
                }else{
                    speedSnippetInfo.startTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, Integer.parseInt(String.valueOf(space.first)));
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    speedSnippetInfo.endTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, Integer.parseInt(String.valueOf(space.second)));
                }else{
                    speedSnippetInfo.endTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, Integer.parseInt(String.valueOf(space.second)));
                }
                speedSnippetInfo.speed = speed;

                workingItem.speedInfos.add(speedSnippetInfo);
                trackBar.setTextByPieceId(pieceId, String.format("%.2fx", speed));
                addOrEditButton.setImageResource(R.drawable.durec_merge_edit_icon);
                selectedPieceId = pieceId;
            }
        });
    }

    /**
     * Handles every bar move. Only moves flagged by notify, and within the clip length, seek the
     * player. If any pieces are active, the first one becomes the selection and its speed goes to
     * the player; with no entry, or no pieces, the player runs at 1x. The progress is stored last
     * and the center label updated.
     */
    private void onMultiTrackMove(long currentProgress, List<Piece> activatedPieces, boolean notify) {
        if (notify && currentProgress <= maxProgress) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo((int) currentProgress);
            }
        }
        if (activatedPieces.size() > 0) {
            addOrEditButton.setImageResource(R.drawable.durec_merge_edit_icon);
            selectedPieceId = activatedPieces.get(0).getId();
            SpeedSnippetInfo speedSnippetInfo = findSpeedInfoById(selectedPieceId);
            if (speedSnippetInfo != null) {
                setVideoPlayerSpeed(speedSnippetInfo.speed);
            } else {
                setVideoPlayerSpeed(1f);
            }
        } else {
            addOrEditButton.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
            selectedPieceId = -1;
            setVideoPlayerSpeed(1f);
        }

        this.currentProgress = currentProgress;
        currentTimeView.setText(RangeSeekBarContainer.longValueToTime(currentProgress, maxProgress));
    }

    private void updateSpaceState(boolean spaceAvailable) {
        // When a piece is selected, the controls stay enabled even without free space, because the
        // button will edit that piece rather than add one.
        applySpaceState(spaceAvailable || selectedPieceId >= 0);
    }

    private void onPieceSelected(Piece piece, boolean move, boolean drag) {
        // Select events caused by moving or dragging a piece are ignored, so only a plain tap
        // opens the editor.
        if (move || drag) {
            return;
        }
        showEditSpeedDialog(piece.getId());
    }

    /**
     * Maps seek-bar progress to speed in two linear pieces that meet at 1x. Below 50, the speed is
     * 0.25 + p/100 × 1.5, so 0 gives 0.25 and 49 gives 0.985. Above 50, it is p/100 × 2, so 75
     * gives 1.5 and 100 gives 2.
     */
    private float progressToSpeed(int progress) {
        progress = Math.min(100, progress);
        progress = Math.max(0, progress);
        float speed = progress / 100f;

        if (speed == 0.5f) {
            return 1f;
        }

        if (speed < 0.5f) {
            return 0.25f + speed * (1.5f);
        }

        return speed * 2f;
    }

    /**
     * Roughly inverts progressToSpeed, truncating to an int. Below 1x, progress is (2s − 0.5) / 3
     * × 100, so 0.25 gives 0 and 0.5 gives 16 (from 16.67); 16 maps back to 0.49. Above 1x,
     * progress is s × 50, so 1.5 gives 75.
     */
    private int speedToProgress(float speed) {
        speed = Math.min(2f, speed);
        speed = Math.max(0.25f, speed);

        if (speed == 1f) {
            return 50;
        }

        int denominator = 50;
        float progress;
        if (speed < 1f) {
            denominator = 100;
            progress = speed * 2f / 3f - 0.5f / 3f;
        } else {
            progress = speed;
        }

        return (int) (progress * denominator);
    }

    private void setVideoPlayerSpeed(float speed) {
        if (mediaPlayer != null) {
            mediaPlayer.setVideoSpeed(speed);
        }
    }

    /**
     * Writes a piece's current bar range back into its speed entry as clip time. A null piece, or
     * a piece without an entry, changes nothing.
     */
    private void updateSpeedSnippetTime(Piece piece) {
        if (piece == null) {
            return;
        }
        SpeedSnippetInfo speedSnippetInfo = findSpeedInfoById(piece.getId());
        if (speedSnippetInfo == null) {
            return;
        }
        speedSnippetInfo.startTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, (int) piece.getStartTime());
        speedSnippetInfo.endTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, (int) piece.getEndTime());
    }

    /**
     * Linear scan of workingItem.speedInfos that returns the first entry with this id, or null.
     */
    private SpeedSnippetInfo findSpeedInfoById(long id) {
        for (SpeedSnippetInfo item : workingItem.speedInfos) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private void applySpaceState(boolean spaceAvailable) {
        if (this.spaceAvailable == spaceAvailable) {
            return;
        }
        // With no space, the pointer line and the center time switch to the no-space colors, and
        // the pointer and add-or-edit button are disabled.
        pointerLine.setBackgroundColor(spaceAvailable ? getResources().getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
        currentTimeView.setTextColor(spaceAvailable ? getResources().getColor(R.color.durec_colorPrimary) : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
        pointer.setEnabled(spaceAvailable);
        addOrEditButton.setEnabled(spaceAvailable);
        this.spaceAvailable = spaceAvailable;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.merge_speed_close) {
            cancelEdit();
        } else if (id == R.id.merge_speed_confirm) {
            onConfirmClick();
        } else if (id == R.id.merge_speed_add_or_edit) {
            // With no selection the button opens the add dialog; otherwise it edits the selected
            // piece.
            if (selectedPieceId < 0) {
                showAddSpeedDialog();
            } else {
                showEditSpeedDialog(selectedPieceId);
            }
        }
    }

    private void cancelEdit() {
        notifyCancelled();
    }


    /**
     * If nothing differs from originalItem, only onCancel is sent, so a confirm with no edits
     * looks the same to the callback as closing.
     */
    private void onConfirmClick() {
        if (hasChanges()) {
            confirmEdit();
        } else {
            notifyCancelled();
        }
    }

    /**
     * The callback receives onConfirm and then onCancel, so onCancel runs on every exit,
     * confirmed or not.
     */
    private void confirmEdit() {
        if (callback != null) {
            callback.onConfirm(workingItem);
        }
        notifyCancelled();
    }

    @Override
    public void previewConfirm() {
        confirmEdit();
    }

    @Override
    public void previewConfirmClickReport() {
        reportConfirmClick();
    }

    private void reportConfirmClick() {
        workingItem.speedInfos.size();
    }

    private boolean hasChanges() {
        return !EqualsUtil.objectEquals(originalItem, workingItem);
    }

    private void notifyCancelled() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * The dialog's ranges are limited to the free gap around currentProgress. The start defaults
     * to the center and the end to the end of the gap; for example, with gap (1000, 5000) and
     * center 2500, the defaults are 2500 and 5000.
     */
    private void showAddSpeedDialog() {
        SpeedDialog speedDialog = new SpeedDialog(context);
        Pair<Long, Long> space = trackBar.getTracks().get(0).findEditableSpaceByProgress(currentProgress);
        speedDialog.setStartRange(space.first, space.second, currentProgress);
        speedDialog.setEndRange(space.first, space.second, space.second);
        speedDialog.setOnSpeedListener(new SpeedDialog.OnSpeedListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(float speed, long startProgress, long endProgress) {
                // Same bookkeeping as a seek-bar release, but using the range picked in the dialog
                // instead of the whole gap.
                long pieceId = trackBar.createPiece(Integer.MAX_VALUE);
                trackBar.updatePiece(pieceId, startProgress, endProgress);

                SpeedSnippetInfo speedSnippetInfo = new SpeedSnippetInfo();
                speedSnippetInfo.id = pieceId;
                speedSnippetInfo.startTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, (int) startProgress);
                speedSnippetInfo.endTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, (int) endProgress);
                speedSnippetInfo.speed = speed;

                workingItem.speedInfos.add(speedSnippetInfo);
                trackBar.setTextByPieceId(pieceId, String.format("%.2fx", speed));
                addOrEditButton.setImageResource(R.drawable.durec_merge_edit_icon);
                selectedPieceId = pieceId;
            }

            @Override
            public void onDelete() {
                // Deletes whatever piece is selected at that moment.
                deleteSelectedSpeed();
            }
        });
        speedDialog.show();
    }

    /**
     * Opens the editor for an existing piece, with its ranges limited to the space the track
     * allows for that piece. Nothing is shown if the piece, its space or its speed entry is
     * missing.
     */
    private void showEditSpeedDialog(long pieceId) {
        Piece piece = trackBar.getPieceById(pieceId);

        if (piece == null) {
            return;
        }

        Pair<Long, Long> space = trackBar.getTracks().get(0).findEditableSpace(pieceId);
        if (space == null) {
            return;
        }

        SpeedDialog speedDialog = new SpeedDialog(context);
        speedDialog.setEditDialog(true);
        speedDialog.setStartRange(space.first, space.second, piece.getStartTime());
        speedDialog.setEndRange(space.first, space.second, piece.getEndTime());

        SpeedSnippetInfo speedSnippetInfo = null;
        for (SpeedSnippetInfo item : workingItem.speedInfos) {
            if (item.id == pieceId) {
                speedSnippetInfo = item;
                break;
            }
        }
        if (speedSnippetInfo == null) {
            return;
        }
        final SpeedSnippetInfo target = speedSnippetInfo;
        speedDialog.setSpeed(target.speed);
        speedDialog.setOnSpeedListener(new SpeedDialog.OnSpeedListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDelete() {
                // The selection is set to this piece first, so deleteSelectedSpeed removes the
                // piece being edited and not one selected elsewhere.
                selectedPieceId = pieceId;
                deleteSelectedSpeed();
            }

            @Override
            public void onConfirm(float speed, long startProgress, long endProgress) {
                // Updates the speed entry first and then the bar piece. After that, the center
                // moves to the piece start and the center pieces are refreshed.
                target.startTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, (int) startProgress);
                target.endTime = MergeTimeTranslation.translateProgressToTime(1, workingItem, (int) endProgress);
                target.speed = speed;

                trackBar.setTextByPieceId(pieceId, String.format("%.2fx", speed));
                trackBar.updatePiece(pieceId, startProgress, endProgress);
                trackBar.moveCenterToPieceStart(pieceId, false);
                trackBar.updateCenterPiecesAndNotify(true);
            }
        });
        speedDialog.show();
    }

    /**
     * Removes the selected piece from the bar, and removes the last speed entry with a matching id
     * from workingItem. The button then returns to add mode and the selection to -1.
     */
    private void deleteSelectedSpeed() {
        trackBar.removePieceById(selectedPieceId);

        SpeedSnippetInfo temp = null;
        for (SpeedSnippetInfo speedSnippetInfo : workingItem.speedInfos) {
            if (speedSnippetInfo.id == selectedPieceId) {
                temp = speedSnippetInfo;
            }
        }
        workingItem.speedInfos.remove(temp);

        addOrEditButton.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
        selectedPieceId = -1;
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
        super.onPictureRecyclerViewScrolled(dx, dy);
        // The bar scrolls by the same pixel delta as the thumbnail list, so pieces stay lined up
        // with their frames.
        trackBar.moveDeltaX(dx);
    }

    private void setupTimeline(MergeUnit mergeUnit) {
        //一帧缩略图的像素宽度对应 2000 个进度单位
        double scaleRatio = getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width) / (double) (2000);
        setupThumbGenerator(mergeUnit, 1, scaleRatio);
        trackBar.setRatio(scaleRatio);
        trackBar.setMaxDuration(maxProgress);
        rightTimeView.setText(RangeSeekBarContainer.longValueToTime(maxProgress, maxProgress));
    }

    /**
     * Turns each saved speed range from clip time into bar progress and adds it under its saved
     * id, so findSpeedInfoById still finds it later. The label is the raw float text, for example
     * "1.5".
     */
    private void loadSpeedPieces() {
        for (SpeedSnippetInfo item : workingItem.speedInfos) {
            long start = MergeTimeTranslation.translateTimeToProgress(1, workingItem, item.startTime);
            long end = MergeTimeTranslation.translateTimeToProgress(1, workingItem, item.endTime);
            trackBar.addPieceAtPosition(0, item.id, String.valueOf(item.speed), start, end);
        }
    }

    /**
     * Prepares the editor for one item; a null mergeItem leaves the view untouched. originalItem
     * keeps the given reference, and later comparisons against it drive hasChanges. All edits go
     * to the copy in workingItem.
     */
    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit mergeUnit, MergeItem mergeItem, PreviewHelper previewHelper) {
        if (mergeItem == null) {
            return;
        }

        this.mediaPlayer = mediaPlayer;
        this.mergeUnit = mergeUnit.copy();
        this.originalItem = mergeItem;
        this.workingItem = mergeItem.copy();

        // A separate unit that holds only workingItem, with the canvas settings of mergeUnit. It
        // is used as the player source and for the thumbnails, so both cover just this clip.
        MergeUnit tempUnit = new MergeUnit();
        tempUnit.getCanvasInfo().update(this.mergeUnit.getCanvasInfo());
        tempUnit.mergeItems = Collections.singletonList(workingItem);
        setMediaPlayerDataSource(mediaPlayer, 1, 5, tempUnit);

        this.previewHelper = previewHelper;

        // The clip length comes from originalItem, before any speed edits.
        maxProgress = MergeTimeTranslation.translateDurationToMaxProgress(1, originalItem);

        // The bar's ratio and maximum duration are set before the saved pieces are added. The
        // center refresh then picks up whichever piece sits under the pointer.
        setupTimeline(tempUnit);
        loadSpeedPieces();
        trackBar.updateCenterPiecesAndNotify(true);

    }

    public void setCallback(SpeedEditCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(int progress) {
        // Playback progress moves the bar's center to follow the player.
        currentProgress = progress;
        trackBar.moveCenterTo(currentProgress, false);
    }

    @Override
    public void onBackPressed() {
        cancelEdit();
    }

    @Override
    public void startPreview() {
        // The edited copy goes into this view's mergeUnit before the preview starts, so the
        // preview plays the unconfirmed speed changes.
        mergeUnit.updateItem(workingItem);
        previewHelper.setSource("function_speed");
        previewHelper.setPreviewTask(mergeUnit, 0, 0, this);
        previewHelper.preview();
    }

    @Override
    public View getView() {
        return this;
    }

}
