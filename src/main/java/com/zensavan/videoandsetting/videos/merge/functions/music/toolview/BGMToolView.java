/*
 * Edits the background-music snippets of a merge unit, working on a copy and showing them as
 * pieces on a multi-track bar over a scrollable thumbnail strip. build copies the unit, sums its
 * total progress, lays out thumbnails and adds one piece per snippet. After that, drags, moves and
 * playback progress keep the piece positions, the center time label and the current piece id in
 * step. Adding a snippet goes through a music picker opened with request 1003, then a
 * BGMToolbarView, whose onComplete clamps the snippet's end, records it and confirms. Confirm
 * hands the copy to the host only when its music list differs from the unit passed to build.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.toolview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.MusicPickerActivity;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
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
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tool panel that also owns the picture-list thumbnails inherited from its base class; the track
 * bar scrolls with them.
 */
public class BGMToolView extends ToolViewWithPictureList {
    private static final String TAG = "BGMToolView";
    private MultiTrackBar mContainer;
    private ImageView mAddOrEditBtn;
    private MergeMediaPlayer mMergeMediaPlayer;

    private MergeUnit mMergeUnit;

    private TextView mTimeTV;
    private TextView mRightTimeTV;
    private View mPointerLine;
    private ImageView mPointer;
    private Context mContext;

    private PreviewHelper mPreviewHelper;
    /**
     * Sum of the translated durations of all merge items; bounds seeks, snippet ends and the
     * right-hand time label.
     */
    private long mMaxProgress;
    /**
     * Video volume handed to each new toolbar; build sets it, and onComplete replaces it with the
     * toolbar's result.
     */
    private float mAudioVolume;
    /**
     * The unit passed to build, compared against mMergeUnit by isAdjust; the edits in this class
     * go to the copy in mMergeUnit.
     */
    private MergeUnit mOriginUnit;
    /**
     * Restored to the host on close; build takes it from the last merge item in its loop.
     */
    private float mOriginAudioVolume;
    private BGMToolbarView mBgmToolbarView;
    private IBGMToolCallback mCallback;
    /**
     * Last progress reported by the player; the time label returns to it when a drag ends.
     */
    private int mProgress;
    /**
     * Id of the piece under the center line, or -1 when there is none; it decides between add and
     * edit.
     */
    private long mCurrentPieceId = -1;
    /**
     * Becomes true once any merge item reports audio; build never sets it back to false.
     */
    private boolean mHasAudio;

    /**
     * Opens the toolbar for the last snippet of the given unit; the list must be non-empty, and
     * the unit itself is not stored.
     */
    public void setMergeUnit(MergeUnit mergeUnit) {
        List<MusicSnippetInfo> musicInfos = mergeUnit.musicInfos;
        showBGMToolBarView(musicInfos.get(musicInfos.size() - 1));
    }

    /**
     * Host hooks: confirm hands over the edited unit, the extra-view calls show and hide the
     * toolbar, and changeVideoVolume previews the volume.
     */
    public interface IBGMToolCallback {
        void onConfirm(MergeUnit mergeUnit);

        void onDismiss();

        void onDismissExtraView();

        void onShowExtraView(View view);

        void changeVideoVolume(float audioVolume);
    }

    public BGMToolView(Context context) {
        this(context, null);
    }

    public BGMToolView(Context context, AttributeSet attrs) {
        this(context, attrs , 0);
    }

    public BGMToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * Inflates the layout and wires every listener; the handlers read mMergeUnit and
     * mMergeMediaPlayer, so they need build to have run first.
     */
    private void initView() {
        inflate(mContext, R.layout.durec_merge_bgm_tool_layout, this);

        findViewById(R.id.merge_bgm_close).setOnClickListener(view -> onCloseClicked());
        findViewById(R.id.merge_bgm_confirm).setOnClickListener(v -> {
            reportBGMConfirmClick();
            onConfirmClicked();
            Analytics.getInstance().report("video_music_right_click");
        });

        mContainer = findViewById(R.id.merge_bgm_multi_track_bar);
        mContainer.setPictureWallRecyclerView(mPictureRecyclerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));
        // Seeks the player only for automatic moves that stay within the total progress, then
        // makes the first piece under the center line the current one.
        mContainer.setMultiTrackMoveListener((center, pieces, auto) -> {
            if (auto && center <= mMaxProgress) {
                mMergeMediaPlayer.seekTo((int)center);
            }
            if (pieces.size() > 0) {
                mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
                Piece target = pieces.get(0);
                mCurrentPieceId = target.getId();
            } else {
                mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
                mCurrentPieceId = -1;
            }

            mTimeTV.setText(RangeSeekBarContainer.longValueToTime(center, mMaxProgress));
        });

        // leftProgress and rightProgress hold the latest edge position during a drag, with -1
        // meaning that edge was not moved.
        mContainer.setDragListener(new PieceSliderDragHelper.DragListener() {
            private long leftProgress = -1;
            private long rightProgress = -1;
            @Override
            public void onDraggingLeft(Piece piece, long left) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(left, mMaxProgress));
                leftProgress = left;
            }

            @Override
            public void onDraggingRight(Piece piece, long right) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(right, mMaxProgress));
                rightProgress = right;
            }

            @Override
            public void onDragEnd(Piece pieceInDrag) {
                // Drops the edge time from the label and shows the playback time again.
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(mProgress, mMaxProgress));
                if (pieceInDrag == null) {
                    return;
                }
                MusicSnippetInfo musicSnippetInfo = getMusicInfoById(pieceInDrag.getId());
                if (musicSnippetInfo == null) {
                    return;
                }
                // Writes back only the edges that moved, then resets them to -1 so the next drag
                // does not reuse stale values.
                if (leftProgress > -1) {
                    musicSnippetInfo.positionLeft = leftProgress;
                    leftProgress = -1;
                }
                if (rightProgress > -1) {
                    musicSnippetInfo.positionRight = rightProgress;
                    rightProgress = -1;
                }
            }
        });

        mContainer.setMoveListener(new PieceSliderDragHelper.MoveListener() {
            @Override
            public void onMoving() {
            }

            // A whole-piece move shifts both ends, so the snippet takes the piece's new start and
            // end together.
            @Override
            public void onMoveEnd(Piece pieceInMove) {
                if (pieceInMove == null) {
                    return;
                }
                MusicSnippetInfo musicSnippetInfo = getMusicInfoById(pieceInMove.getId());
                if (musicSnippetInfo == null) {
                    return;
                }
                musicSnippetInfo.positionLeft = pieceInMove.getStartTime();
                musicSnippetInfo.positionRight = pieceInMove.getEndTime();
            }
        });

        mContainer.setSpaceCheckListener(hasSpace -> changeUIStateBy(hasSpace));

        // Taps on an edge handle are ignored; a tap on the piece body opens that snippet for
        // editing.
        mContainer.setSelectListener((pieceInSelect, leftSelected, rightSelected) -> {
            if (leftSelected || rightSelected) {
                return;
            }
            long id = pieceInSelect.getId();
            onEditClick(id);
        });

        mTimeTV = findViewById(R.id.merge_bgm_time);
        mRightTimeTV = findViewById(R.id.merge_bgm_right_time);

        mPointerLine = findViewById(R.id.merge_bgm_pointer_line);
        mPointer = findViewById(R.id.merge_bgm_pointer);
        mAddOrEditBtn = findViewById(R.id.merge_bgm_add_btn);
        mAddOrEditBtn.setOnClickListener(view -> {
            Analytics.getInstance().report("video_music_add_click");

            // A negative id means no piece sits under the center line, so the button adds a
            // snippet instead of editing one.
            if (mCurrentPieceId < 0) {
                // add
                onAddClick();
            } else {
                // edit
                onEditClick(mCurrentPieceId);
            }
        });
    }

    /**
     * Controls stay enabled while a piece with an id above zero is current, or while the track bar
     * reports free space at the center.
     */
    private void changeUIStateBy(boolean hasSpace) {
        boolean enabled = mCurrentPieceId > 0 || hasSpace;
        mPointerLine.setBackgroundColor(enabled ?
                getResources().getColor(R.color.durec_colorPrimary) : getResources()
                .getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
        mTimeTV.setTextColor(enabled ? getResources().getColor(R.color.durec_colorPrimary) :
                getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
        mPointer.setEnabled(enabled);
        mAddOrEditBtn.setEnabled(enabled);
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
        super.onPictureRecyclerViewScrolled(dx, dy);
        // Shifts the track bar by the same dx so the pieces stay aligned with the thumbnails
        // beneath them.
        mContainer.moveDeltaX(dx);
    }

    private void onCloseClicked() {
        List<MusicSnippetInfo> musicInfos = mMergeUnit.musicInfos;
        if (musicInfos != null) {
            // Clamps the long difference to -1, 0 or 1 before the int cast, so large gaps cannot
            // overflow; for example, 5000 minus 200 gives 4800, which becomes 1.
            Collections.sort(musicInfos, (o1, o2) -> (int) Math.max(Math.min(o1.positionLeft - o2.positionLeft, 1), -1));
        }
        if (mCallback != null)
        mCallback.changeVideoVolume(mOriginAudioVolume);
        dismiss();
    }

    /**
     * Compares only the music lists; a change to the video volume alone leaves this false.
     */
    private boolean isAdjust() {
        return !EqualsUtil.listEquals(mOriginUnit.musicInfos, mMergeUnit.musicInfos);
    }

    /**
     * Passes the edited copy on only when the music changed, and dismisses in either case.
     */
    private void onConfirmClicked() {
        if (isAdjust() && mCallback != null) {
            mCallback.onConfirm(mMergeUnit);
        }
        dismiss();
    }

    /**
     * Only sorts the snippets by start position; the confirm handler runs it before
     * onConfirmClicked so the confirmed list is in order.
     */
    private void reportBGMConfirmClick() {
        List<MusicSnippetInfo> musicInfos = mMergeUnit.musicInfos;
        if (musicInfos != null) {
            Collections.sort(musicInfos, (o1, o2) -> (int) Math.max(Math.min(o1.positionLeft - o2.positionLeft, 1), -1));
        }
    }

    @Override
    public void previewConfirm() {
        onConfirmClicked();
    }

    @Override
    public void previewConfirmClickReport() {
        reportBGMConfirmClick();
    }

    private void dismiss() {
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    /**
     * One thumbnail frame width covers 2000 ms, so a 120 px frame gives 0.06 px/ms and 10 s of
     * video spans 600 px; the thumbnails and the track bar share this ratio.
     */
    private void initThumbnails() {
        int pieceLen = getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
        // px/ms
        double ratio = (double)pieceLen / 2000;
        setupThumbGenerator(mMergeUnit, MergeTimeTranslation.TRANSLATION_MODE_ALL, ratio);
        mContainer.setRatio(ratio);
        mContainer.setMaxDuration(mMaxProgress);
        mRightTimeTV.setText(RangeSeekBarContainer.longValueToTime(mMaxProgress, mMaxProgress));
    }

    /**
     * Places one piece per existing snippet, on that snippet's track and at its stored positions.
     */
    private void prepareData() {
        List<MusicSnippetInfo> musicInfos = mMergeUnit.musicInfos;
        if (musicInfos == null) {
            return;
        }
        for (MusicSnippetInfo musicInfo : musicInfos) {
            mContainer.addPieceAtPosition(musicInfo.trackIndex, musicInfo.id, musicInfo.musicName, musicInfo.positionLeft, musicInfo.positionRight);
        }
    }

    /**
     * Request code 1003 must match the check in onActivityResult; the cast requires the view's
     * context to be an Activity.
     */
    private void onAddClick() {
        Intent intent = new Intent(mContext, MusicPickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity)mContext).startActivityForResult(intent, 1003);
    }

    /**
     * Pauses playback before opening the toolbar; an unknown id passes null to showBGMToolBarView.
     */
    private void onEditClick(long id) {
        if (mMergeMediaPlayer != null) {
            mMergeMediaPlayer.pause();
        }
        showBGMToolBarView(getMusicInfoById(id));
    }

    /**
     * Linear search by id; returns null when the list is null or has no match.
     */
    private MusicSnippetInfo getMusicInfoById(long id) {
        List<MusicSnippetInfo> musicInfos = mMergeUnit.musicInfos;
        if (musicInfos == null) {
            return null;
        }
        for (MusicSnippetInfo musicInfo : musicInfos) {
            if (musicInfo.id == id) {
                return musicInfo;
            }
        }
        return null;
    }

    /**
     * Asks whether to keep the edits: save confirms as the confirm button does, and give up
     * dismisses without handing anything to the host.
     */
    private void querySave() {
        CustomDialog dialog = new CustomDialog(mContext);
        dialog.showTitle(false);
        dialog.showCloseButton(false);

        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView img = dialogView.findViewById(R.id.emoji_icon);
        img.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View title = dialogView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView message = dialogView.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_cut_save_query);
        dialog.setView(dialogView);

        dialog.setPositiveButton(R.string.durec_common_save , (dialogInterface, which) -> {
            dialogInterface.dismiss();
            onConfirmClicked();
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void build(MergeMediaPlayer previewer, MergeUnit mergeUnit, MergeItem position, PreviewHelper helper) {
        mMergeMediaPlayer = previewer;
        mOriginUnit = mergeUnit;
        mMergeUnit = mergeUnit.copy();
        // Read from the player before the data source is replaced, then shifted 10 ms, and used
        // below to place the center line.
        long progress = mMergeMediaPlayer.getProgress() + 10L;

        setMediaPlayerDataSource(previewer, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_COMMON_TOOLS_MODE, mMergeUnit);
        // build data
        mPreviewHelper = helper;
        // Reset before summing, so that calling build again does not add to the old total.
        mMaxProgress = 0;
        for (MergeItem item : mMergeUnit.mergeItems) {
            mMaxProgress += MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, item);
            mOriginAudioVolume = item.audioVolume;
            mAudioVolume = item.audioVolume;

            if (!mHasAudio) {
                mHasAudio = item.isHasAudio();
            }
        }

        initThumbnails();
        prepareData();
        // Runs later on the UI thread, after the pieces added above, to center the bar on the
        // saved progress and update the current piece.
        mContainer.post(() -> {
            mContainer.moveCenterTo(progress, false);
            mContainer.updateCenterPiecesAndNotify(true);
        });

    }

    public void setCallback(IBGMToolCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onProgressChanged(int progress) {
        mProgress = progress;
        // Keeps the center line on the playback position while the player runs.
        mContainer.moveCenterTo(progress, false);
    }

    @Override
    public void onCompleted() {
        stopPreview();
    }

    @Override
    public void onError(MergeItem position) {
        stopPreview();
    }

    @Override
    public void onBackPressed() {
        // While a toolbar is attached, back stops its preview and asks the host to remove it;
        // otherwise back acts as close.
        if (mBgmToolbarView != null && mBgmToolbarView.isAttachedToWindow()) {
            stopPreview();

            if (mCallback != null) {
                mCallback.onDismissExtraView();
            }
        } else {
            onCloseClicked();
        }
    }

    @Override
    public void startPreview() {
        // Previews the edited copy, not the original unit.
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    private void stopPreview() {
        if (mBgmToolbarView != null) {
            mBgmToolbarView.stopPreview();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        stopPreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPreview();
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        if (requestCode == 1003) {
            // Only the first selected audio is used; the intent passed in must not be null.
            ArrayList<AudioInfo> audioInfos = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (audioInfos != null && audioInfos.size() > 0 ) {
                onMusicSelect(audioInfos.get(0));
            }
        }
    }

    private void onMusicSelect(AudioInfo audioInfo) {
        // Refuses the pick when the track bar has no room for another piece at the current
        // position.
        if (mContainer != null && !mContainer.canInsertPiece()) {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);

            return;
        }
        MusicSnippetInfo bgm = new MusicSnippetInfo();
        // An id of -1 marks a snippet that has no piece yet, which sends onComplete down the
        // create path.
        bgm.id = -1;
        bgm.musicName = audioInfo.getName();
        bgm.musicPath = audioInfo.getPath();
        bgm.musicStartTime = 0;
        bgm.musicEndTime = audioInfo.getDuration();
        bgm.musicVolume = 1;
        long time = mContainer.getCurTime();
        // Loops when the video left after the center is longer than the audio; for example, a
        // 60000 total, 10000 center and 30000 audio give 50000 > 30000, so looping is on.
        bgm.looper = mMaxProgress - time > audioInfo.getDuration();
        bgm.positionLeft = time;

        showBGMToolBarView(bgm);
    }

    /**
     * Builds a new toolbar on every call, and its listener captures this bgm; mCallback must
     * already be set, because the last line calls it without a check.
     */
    private void showBGMToolBarView(MusicSnippetInfo bgm) {
        mBgmToolbarView = new BGMToolbarView(mContext);
        mBgmToolbarView.build(mAudioVolume, mHasAudio, bgm, new BGMToolbarView.OnBGMToolBarListener() {

            @Override
            public void onStartPreview(float audioVolume) {
                changeVideoVolume(audioVolume);
                mMergeMediaPlayer.start();
            }

            @Override
            public void onStopPreview(long temp) {
                mMergeMediaPlayer.pause();
                mMergeMediaPlayer.seekTo((int)temp);
            }

            @Override
            public void onChangeAudioVolume(float aVolume) {
                changeVideoVolume(aVolume);
            }

            // The end is left plus the chosen audio length, capped at the next snippet's start.
            // For example, left 5000 with a range of 0 to 8000 gives right 13000. If the next
            // snippet starts at 10000, both the looping and the non-looping end are 10000. With no
            // next snippet and a total of 60000, the non-looping end is 13000 and the looping end
            // is 60000.
            @Override
            public void onComplete(float videoVolume, float bgmVolume, boolean looper, Pair<Integer, Integer> startEnd, long videoDuration) {
                mAudioVolume = videoVolume;
                changeVideoVolume(mAudioVolume);
                long id = bgm.id;

                // 即, bgm在视频中的结束位置
                int left = (int)bgm.positionLeft;
                int right = startEnd.second - startEnd.first + left;

                int rightNearestStart = getRightNearestProgressStart(left);
                int nearestDelta = rightNearestStart - left;
                int finalRight = right;

                if (looper) {
                    finalRight = left + nearestDelta;
                } else {
                    finalRight = Math.min(right, rightNearestStart);
                }

                // The piece is created at a 2000 width and then resized; a negative id means
                // creation failed, so nothing is recorded.
                if (id < 0) {
                    long newId = mContainer.createPiece(2000);
                    if (newId < 0) {
                        return;
                    }

                    mContainer.setTextByPieceId(newId, bgm.musicName);
                    mContainer.updatePiece(newId, left, finalRight);
                    mContainer.updateCenterPiecesAndNotify(false);
                    Piece piece = mContainer.getPieceById(newId);
                    // The list entry takes the piece's id and track, so later drags and moves can
                    // find it by id.
                    addMusicToList(newId, bgm.musicPath, bgm.musicName, startEnd.first, startEnd.second, bgmVolume, left, finalRight, looper, piece.getTrackIndex());

                    // 记录有效id, id以合成的mergeUnit中的为准
                    mCurrentPieceId = newId;
                } else {
                    mContainer.updatePiece(id, left, finalRight);
                    mContainer.updateCenterPiecesAndNotify(false);
                    updateMusic(id, startEnd.first, startEnd.second, left, finalRight, bgmVolume, looper);
                }
                boolean bgmShorter = startEnd.first <= 0 && startEnd.second < videoDuration;
                // Each completed edit confirms at once, which also dismisses this tool.
                onConfirmClicked();
            }

            @Override
            public void onDelete() {
                // Removes the piece that is current, which after an add is the newly created one.
                removeMusic(mCurrentPieceId);
                mContainer.updateCenterPiecesAndNotify(true);
            }

            @Override
            public void onDismiss() {
                // Clearing the reference makes onBackPressed and stopPreview treat the toolbar as
                // gone.
                mCallback.onDismissExtraView();
                mBgmToolbarView = null;
            }

            @Override
            public void onError() {
                removeMusic(mCurrentPieceId);
                ToastUtil.showToast(R.string.durec_play_audio_error);
            }
        });
        mCallback.onShowExtraView(mBgmToolbarView);
    }

    /**
     * Writes the volume into every item of the copy, so a confirmed unit carries it, and tells the
     * host for preview.
     */
    private void changeVideoVolume(float aVolume) {
        for (MergeItem item : mMergeUnit.mergeItems) {
            item.audioVolume = aVolume;
        }
        if (mCallback != null) {
            mCallback.changeVideoVolume(aVolume);
        }
    }

    /**
     * Creates the list on first use; an existing entry with the same id is updated in place
     * instead of added again.
     */
    private void addMusicToList(long newId, String musicPath, String musicName, int musicStartTime, int musicEndTime,
                                float musicVolume, int positionLeft, int positionRight, boolean looper, int trackIndex) {
        MusicSnippetInfo info = new MusicSnippetInfo();
        info.id = newId;
        info.musicName = musicName;
        info.musicPath = musicPath;
        info.musicStartTime = musicStartTime;
        info.musicEndTime = musicEndTime;
        info.musicVolume = musicVolume;
        info.looper = looper;
        info.positionLeft = positionLeft;
        info.positionRight = positionRight;
        info.trackIndex = trackIndex;
        if (mMergeUnit.musicInfos == null) {
            mMergeUnit.musicInfos = new ArrayList<>();
        }

        MusicSnippetInfo musicInfoById = getMusicInfoById(newId);
        if (musicInfoById == null) {
            mMergeUnit.musicInfos.add(info);
        } else {
            musicInfoById.update(info);
        }
        RecorderLog.logInfo(TAG, "addMusicToList:" + info.toString());
    }

    /**
     * Does nothing when no snippet has this id; the track index is left unchanged.
     */
    private void updateMusic(long id, int musicStart, int musicEnd,
                             int positionLeft, int positionRight, float musicVolume , boolean looper) {
        MusicSnippetInfo musicInfoById = getMusicInfoById(id);
        if (musicInfoById != null) {
            musicInfoById.musicStartTime = musicStart;
            musicInfoById.musicEndTime = musicEnd;
            musicInfoById.musicVolume = musicVolume;
            musicInfoById.looper = looper;
            musicInfoById.positionLeft = positionLeft;
            musicInfoById.positionRight = positionRight;
            RecorderLog.logInfo(TAG, "updateMusic"+ musicInfoById.toString());
        }
    }

    /**
     * Removes the list entry and the piece, then clears the selection so the button adds again.
     */
    private void removeMusic(long pieceId) {
        removeMusicInfoFromListById(pieceId);
        mContainer.removePieceById(pieceId);
        mCurrentPieceId = -1;
        mAddOrEditBtn.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
    }

    /**
     * Returns the smallest snippet start strictly after progress, capped at the total; starts of
     * 2000, 9000 and 15000 with progress 9000 give 15000. The strict test skips the snippet that
     * starts at progress itself.
     */
    private int getRightNearestProgressStart(int progress) {
        List<MusicSnippetInfo> musicInfos = mMergeUnit.musicInfos;
        long nearest = mMaxProgress;
        if (musicInfos == null) {
           return (int)nearest;
        }

        for (MusicSnippetInfo musicInfo : musicInfos) {
            int distance = (int) musicInfo.positionLeft;
            if (distance > progress) {
                nearest = Math.min(nearest, distance);
            }
        }
        return (int)nearest;
    }

    /**
     * Does nothing when the id is not found.
     */
    private void removeMusicInfoFromListById(long id) {
        MusicSnippetInfo musicInfoById = getMusicInfoById(id);
        if (musicInfoById != null) {
            mMergeUnit.musicInfos.remove(musicInfoById);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
