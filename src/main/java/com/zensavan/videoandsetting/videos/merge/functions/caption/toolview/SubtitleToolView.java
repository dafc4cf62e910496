/*
 * Runs the subtitle editing panel for a merge project: a multi-track bar of caption pieces kept in
 * step with a media player, a shared CaptionWall overlay, and a pop-up toolbar for text, color,
 * typeface and time range. setCaptionWall must be called before build, which copies the incoming
 * unit, sums the total progress, sets up thumbnails and loads the existing snippets as pieces.
 * Adding a piece, or tapping one, enters edit mode, where text typed in the toolbar flows to both
 * the wall and the piece. Closing the editor reverts to the saved origin values, while confirming
 * first checks the time range. Leaving the panel rebuilds the copy's snippet list from the pieces
 * and compares it with the original to choose between saving, asking or just dismissing.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.toolview;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.util.ColorUtil;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditConfig;
import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.CaptionWall;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.DuCaptionPicker;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.SubtitleReporter;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.CaptionTypefaceWrapper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.ToolViewWithPictureList;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.Piece;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PieceSliderDragHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PieceView;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.trim.toolview.TimeTranslator;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubtitleToolView extends ToolViewWithPictureList implements View.OnClickListener {
    private static final String TAG = "SubtitleToolView";
    private View mCloseView;
    private View mConfirmView;
    private MultiTrackBar mContainer;
    private CaptionWall mCaptionWall;
    private ImageView mPointer;
    private View mPointerLine;
    private TextView mTimeTV;
    private TextView mRightTimeTV;
    private ImageView mAddCaptionBtn;
    /**
     * Sum of every merge item's translated duration, computed in build; it bounds seeking and the
     * time labels.
     */
    private long mMaxProgress;
    private MergeMediaPlayer mMediaPlayer;
    /**
     * Id of the caption being added or edited; it starts at -1 and is what the toolbar callbacks,
     * the text watcher and the editor close path act on.
     */
    private long mCurrentSnippetId = -1L;
    private ISubtitleToolCallback mCallback;
    private Context mContext;
    private SubtitleToolbar mToolBar;
    private EditText mCaptionEditText;
    /**
     * Last progress pushed by the player through onProgressChanged, used to restore the time label
     * once a drag ends.
     */
    private int mProgress;
    /**
     * True between opening the caption editor and closing, confirming or removing it; while it is
     * set the add button does nothing.
     */
    private boolean isOnEditMode;
    /**
     * Unit passed to build, kept unchanged so isAdjust can compare it with the edited copy.
     */
    private MergeUnit mOriginUnit;
    /**
     * Edited copy of the origin unit; its subtitle list is rebuilt from the track pieces before
     * every compare, preview or confirm.
     */
    private MergeUnit mMergeUnit;
    private int mOriginColor;
    private CaptionTypefaceWrapper mOriginTypeface;
    /**
     * Picks the revert path in onCloseEditor: a new caption is removed, while an existing one gets
     * its saved text, color and typeface back.
     */
    private boolean isNewCaption = true;

    private boolean isFirstTextChange = true; // 仅用于统计使用，判断该次改动是否为输入框出现时的初始赋值
    private boolean isFirstColorChange = true; // 仅用于统计使用，判断该次颜色改动是否为编辑开始时的初始颜色回调
    // 字幕编辑器保存点击的相关参数统计
    private boolean isUseKeyboard; // 保存编辑的过程中是否使用了软键盘
    private boolean isUseDuration; // 保存编辑的过程中在startTime或是EndTime是否有过拖动
    private String mSelectedColorStr = "none"; // 保存编辑界面中被选中颜色的字符, 默认为none的时候，是指没有选择过编辑颜色，保持原始的默认颜色
    private String mSelectedTypeface = "none"; // 保存编辑界面中被选中字体的字符，默认为none的时候，是指没有选择过编辑字体，保持原始的默认字体

    public SubtitleToolView(Context context) {
        this(context, null);
    }

    public SubtitleToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitleToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.durec_merge_subtitle_tool_layout, this);
        mCloseView = findViewById(R.id.merge_subtitle_close);
        mCloseView.setOnClickListener(this);
        mConfirmView = findViewById(R.id.merge_subtitle_confirm);
        mConfirmView.setOnClickListener(this);
        mContainer = findViewById(R.id.merge_subtitle_multi_track_bar);
        // The track bar shares the picture list's RecyclerView, shown at the snippet background
        // height.
        mContainer.setPictureWallRecyclerView(mPictureRecyclerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));
        // Fires as the track center moves; box holds the pieces under the center, and only those
        // captions are shown on the wall.
        mContainer.setMultiTrackMoveListener((progress, box, fromUser) -> {
            // Only user-driven moves within the total length seek the player, so moves caused by
            // player progress don't seek back into it.
            if (fromUser && progress <= mMaxProgress) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo((int) progress);
                }
            }

            mTimeTV.setText(RangeSeekBarContainer.longValueToTime(progress, mMaxProgress));

            List<Long> displayCaptionIds = new ArrayList<>();
            for (Piece piece : box) {
                displayCaptionIds.add(piece.getId());
            }

            mCaptionWall.displayCaptions(displayCaptionIds);
        });
        mContainer.setDragListener(new PieceSliderDragHelper.DragListener() {
            @Override
            public void onDraggingLeft(Piece piece, long position) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(position, mMaxProgress));
            }

            @Override
            public void onDraggingRight(Piece piece, long position) {
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(position, mMaxProgress));
            }

            @Override
            public void onDragEnd(Piece piece) {
                // When the drag ends, the label goes back to the last player progress.
                mTimeTV.setText(RangeSeekBarContainer.longValueToTime(mProgress, mMaxProgress));
                SubtitleReporter.reportSubtitleItemAdjust();
            }
        });
        // Any selection highlights the matching caption, but the editor only opens when the user
        // selects a piece that was not already selected; automatic selection never opens it.
        mContainer.setSelectListener((piece, wasSelected, isAutoSelect) -> {
            if (mCaptionWall != null) {
                mCaptionWall.selectCaption(piece.getId(), true);
                if (!wasSelected && !isAutoSelect) {
                    mCaptionWall.editCaption(piece.getId(), true);
                }
            }

            SubtitleReporter.reportSubtitleItemSelect("subtitle_track");
        });
        mContainer.setMoveListener(new PieceSliderDragHelper.MoveListener() {
            @Override
            public void onMoveEnd(Piece piece) {
                SubtitleReporter.reportSubtitleItemDrag();
            }

            @Override
            public void onMoving() {
            }
        });
        // The track bar reports whether a new piece fits at the center, and the pointer, time
        // color and add button follow that.
        mContainer.setSpaceCheckListener(spaceToAdd -> {
            if (mAddCaptionBtn != null) {
                changeUIStateBy(spaceToAdd);
            }
        });
        mPointer = findViewById(R.id.merge_subtitle_pointer);
        mPointerLine = findViewById(R.id.merge_subtitle_pointer_line);
        mTimeTV = findViewById(R.id.merge_subtitle_time);
        mRightTimeTV = findViewById(R.id.merge_subtitle_right_time);
        mAddCaptionBtn = findViewById(R.id.merge_subtitle_add_btn);
        mAddCaptionBtn.setOnClickListener(this);

        mToolBar = new SubtitleToolbar(mContext);
        mToolBar.setCallback(new SubtitleToolbar.ISubtitleToolboxCallback() {
            @Override
            public void onClose() {
                hideKeyboard();
                onCloseEditor();
                if (mCallback != null) {
                    mCallback.onDismissExtraView();
                }
            }

            @Override
            public void onConfirm() {
                // An invalid range keeps the editor open; a valid one has already been written to
                // the piece by checkDurationValid.
                if (!checkDurationValid()) {
                    return;
                }
                isOnEditMode = false;
                hideKeyboard();
                // A caption left blank or whitespace-only is dropped on confirm rather than saved,
                // and only kept captions are reported.
                if (isCaptionEmpty()) {
                    mCaptionWall.removeCaption(mCurrentSnippetId);
                } else {
                    reportCaptionEditConfirm();
                }
                mCaptionWall.setSelectedState();
                // The track recenters on the confirmed piece's start, and the pieces under the
                // center are recomputed so the wall shows the right captions.
                mContainer.moveCenterToPieceStart(mCurrentSnippetId, false);
                mContainer.updateCenterPiecesAndNotify(true);
                if (mCallback != null) {
                    mCallback.onDismissExtraView();
                }
                if (VideoEditConfig.getInstance(mContext).isCaptionItemFirstShown()) {
                    // The hint bubble is posted after a short delay so it can anchor to the piece
                    // view once the toolbar has gone.
                    getRootView().postDelayed(() -> showFirstDisplayCaptionItemTipIfNecessary(), 150);
                }
            }

            @Override
            public void showColorTypeface() {
                hideKeyboard();
                mCaptionWall.showColorTypeface();
            }

            @Override
            public void showKeyboard() {
                SubtitleToolView.this.showKeyboard();
            }

            @Override
            public void hideKeyboard() {
                SubtitleToolView.this.hideKeyboard();
            }

            @Override
            public void onStartTimeChanged(long newStartTime) {
                isUseDuration = true;
            }

            @Override
            public void onEndTimeChanged(long newEndTime) {
                isUseDuration = true;
            }
        });
        mCaptionEditText = mToolBar.getSubtitleEditText();
        mCaptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                RecorderLog.logInfo(TAG, "text changed:" + s.toString());
                mCaptionWall.setCurCaptionText(s.toString());
                mContainer.setTextByPieceId(mCurrentSnippetId, s.toString());
                // The first change after initReportParameter comes from the setText done when the
                // editor opens, so it is not counted as keyboard use.
                if (isFirstTextChange) {
                    isFirstTextChange = false;
                } else {
                    isUseKeyboard = true;
                }
            }
        });
    }

    /**
     * Resets the per-edit statistics; it must run before the editor's setText so that assignment
     * is absorbed by the first-change flag.
     */
    private void initReportParameter() {
        isUseKeyboard = false;
        isUseDuration = false;
        mSelectedColorStr = "none";
        mSelectedTypeface = "none";
        isFirstColorChange = true;
        isFirstTextChange = true;
    }

    /**
     * Reports "add" for a new caption and "edit" otherwise, together with the flags and choices
     * collected since the last reset.
     */
    private void reportCaptionEditConfirm() {
        SubtitleReporter.reportSubtitleEditorSaveClick(isNewCaption ? "add" : "edit",
                isUseKeyboard, mSelectedColorStr, mSelectedTypeface, isUseDuration);
    }

    /**
     * Wires the shared CaptionWall for this panel: removal from the wall also removes the piece,
     * entering the edit state opens the editor, and color and font picks feed the statistics.
     */
    private void initCaptionWall() {

        mCaptionWall.setEditable(true);
        mCaptionWall.setOnCaptionClickListener(new CaptionWall.OnCaptionClickListener() {
            @Override
            public void onRemoveCaption(long id) {
                // Removing a caption from the wall ends edit mode and deletes the matching piece,
                // so wall and track keep the same set of ids.
                isOnEditMode = false;
                mContainer.removePieceById(id);
                mContainer.updateCenterPiecesAndNotify(true);
                if (mCallback != null) {
                    mCallback.onDismissExtraView();
                }
                hideKeyboard();
            }

            @Override
            public void onChangeCaption(long id) {
            }
        });
        mCaptionWall.setOnStateChangedListener((state, id) -> {
            // state 2: the caption entered edit state
            if (state == CaptionWall.STATE_EDIT) {
                onEditCaption(id);
            }
        });

        mCaptionWall.setOnCaptionChangeListener(new DuCaptionPicker.OnCaptionChangeListener() {
            @Override
            public void onColorChange(int color) {
                // The first color callback is the editor reporting its starting color, so only
                // later ones count as a user choice.
                if (isFirstColorChange) {
                    isFirstColorChange = false;
                } else {
                    mSelectedColorStr = ColorUtil.colorToHex(color);
                }
            }

            @Override
            public void onFontChange(CaptionTypefaceWrapper typeface) {
                mSelectedTypeface = typeface.name;
            }
        });
        // The wall's color and typeface picker is placed inside the toolbar's container; dismiss
        // and onBackPressed detach or re-attach it.
        mCaptionWall.attachColorView(mToolBar.getColorTypefaceContainer());
    }

    /**
     * Reverts the current caption: a new caption is removed outright, and an existing one gets the
     * text, color and typeface captured by saveOriginInfo, on both the wall and the piece.
     */
    private void onCloseEditor() {
        isOnEditMode = false;
        if (isNewCaption) {
            mCaptionWall.removeCaption(mCurrentSnippetId);
        } else {
            mCaptionWall.setCurCaptionText(mOriginText);
            mCaptionWall.setCurCaptionColor(mOriginColor);
            mCaptionWall.setCurCaptionTypeface(mOriginTypeface);
            mCaptionWall.selectCaption(mCurrentSnippetId, false);
            mContainer.setTextByPieceId(mCurrentSnippetId, mOriginText);
        }
    }

    @Override
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
        super.onPictureRecyclerViewScrolled(dx, dy);
        // Scrolling the thumbnail list moves the track bar by the same pixel amount so the pieces
        // stay aligned with the frames.
        mContainer.moveDeltaX(dx);
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseView) {
            onCloseClicked();
        } else if (v == mConfirmView) {
            onConfirmClicked();
        } else if (v == mAddCaptionBtn) {
            onAddBtnClick();
        }
    }

    /**
     * Syncs the pieces into the copy first, then asks whether to save only if the subtitle list
     * differs from the original.
     */
    private void onCloseClicked() {
        loadDataToMergeUnit();
        if (isAdjust()) {
            querySave();
        } else {
            dismiss();
        }
    }

    /**
     * The host only receives the edited copy when something changed, but the panel is dismissed in
     * both cases.
     */
    private void onConfirmClicked() {

        loadDataToMergeUnit();
        if (isAdjust()) {
            if (mCallback != null) {
                mCallback.onConfirm(mMergeUnit);
            }
        }
        dismiss();
    }

    @Override
    public void previewConfirm() {
        onConfirmClicked();
    }

    @Override
    public void previewConfirmClickReport() {

    }

    /**
     * Shared exit path: leaves edit mode, hands the color picker back and makes the wall read-only
     * before telling the host.
     */
    private void dismiss() {
        isOnEditMode = false;
        detachColorView();
        mCaptionWall.setEditable(false);

        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    private void detachColorView() {
        mCaptionWall.detachColorView(mToolBar.getColorTypefaceContainer());
    }

    /**
     * Dialog for unsaved changes: save goes through onConfirmClicked, while give up dismisses and
     * drops the copy's changes.
     */
    private void querySave() {
        CustomDialog dialog = new CustomDialog(mContext);
        dialog.showTitle(false);
        dialog.showCloseButton(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView img = view.findViewById(R.id.emoji_icon);
        img.setImageResource(R.drawable.durec_share_guide_dialog_img);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView text = view.findViewById(R.id.emoji_message);
        text.setText(R.string.durec_cut_save_query);

        dialog.setView(view);
        dialog.setPositiveButton(R.string.durec_common_save,
                (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    onConfirmClicked();
                });

        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup,
                (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    dismiss();
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds one snippet per track piece: the wall fills in the caption content for the piece id,
     * and the piece supplies the start, end and track index.
     */
    private List<SubtitleSnippetInfo> getSubtitleInfos() {
        List<SubtitleSnippetInfo> snippetInfoList = new ArrayList<>();
        for (Piece piece : mContainer.getAllPieces()) {
            SubtitleSnippetInfo subtitleSnippetInfo = new SubtitleSnippetInfo();
            mCaptionWall.buildCaption(piece.getId(), subtitleSnippetInfo);
            subtitleSnippetInfo.startTime = piece.getStartTime();
            subtitleSnippetInfo.endTime = piece.getEndTime();
            subtitleSnippetInfo.trackIndex = piece.getTrackIndex();
            snippetInfoList.add(subtitleSnippetInfo);
        }

        // Sorts by start time; the difference is clamped to -1..1 before the int cast, so large
        // long gaps can't overflow. For example, starts of 5000 and 2000 give a difference of
        // 3000, which clamps to 1.
        Collections.sort(snippetInfoList, (o1, o2) ->
                (int) Math.max(Math.min(o1.startTime - o2.startTime, 1), -1));

        return snippetInfoList;
    }

    /**
     * Decides if anything changed by comparing the original and edited snippet lists, so
     * loadDataToMergeUnit must run first.
     */
    private boolean isAdjust() {
        return !EqualsUtil.listEquals(mOriginUnit.subtitleSnippetInfos,
                mMergeUnit.subtitleSnippetInfos);
    }

    public void setEditToolBarPaddingBottom(int padding) {
        if (mToolBar != null) {
            mToolBar.setEditToolPaddingBottom(padding);
        }
    }

    public void clearInputEditTextFocus() {
        if (mToolBar != null) {
            mToolBar.clearInputEditTextFocus();
        }
    }

    public void requestInputEditTextFocus(){
        if (mToolBar != null) {
            mToolBar.requestInputEditTextFocus();
        }
    }

    private boolean isEditMode() {
        return isOnEditMode;
    }

    private boolean isCaptionEmpty() {
        Editable editable = mCaptionEditText.getText();
        // Text that trims to nothing counts as empty, so a caption of spaces is removed on
        // confirm.
        return editable == null || TextUtils.isEmpty(editable.toString().trim());
    }

    /**
     * Rejects an end time at or before the start, then any span under 1000. For example, a start
     * of 3000 and an end of 3500 gives 4000 > 3500, so the duration prompt is shown. On success
     * the end time is adjusted against the total length and written to the piece.
     */
    private boolean checkDurationValid() {
        long startTime = mToolBar.getStartTime();
        long endTime = mToolBar.getEndTime();
        if (startTime >= endTime) {
            ToastUtil.showLongToast(R.string.durec_subtitles_time_warn);
            return false;
        } else if (startTime + 1000 > endTime) {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
            return false;
        }

        endTime = TimeTranslator.adjustEndTime(endTime, mMaxProgress);
        mContainer.updatePiece(mCurrentSnippetId, startTime, endTime);
        return true;
    }

    /**
     * Starts editing a freshly created piece: a blank caption with the same id is added to the
     * wall and opened, and its blank state becomes the origin.
     */
    private void onAddCaption(long id) {
        isNewCaption = true;
        isOnEditMode = true;

        mCaptionWall.setEditable(true);
        mCurrentSnippetId = id;
        mCaptionWall.addCaption(id, "");
        mCaptionWall.setHandleVisibility(true);
        mCaptionWall.editCaption(id);
        mCaptionEditText.setText("");

        saveOriginInfo();

        if (mCallback != null) {
            mCallback.onShowExtraView(mToolBar);
        }
    }

    /**
     * Primary color when a piece fits at the center; otherwise the no-space colors are used, and
     * the pointer and add button are disabled.
     */
    private void changeUIStateBy(boolean spaceToAdd) {
        mPointerLine.setBackgroundColor(spaceToAdd ? getResources().getColor(R.color.durec_colorPrimary)
                : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color));
        mTimeTV.setTextColor(spaceToAdd ? getResources().getColor(R.color.durec_colorPrimary)
                : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color));
        mPointer.setEnabled(spaceToAdd);
        mAddCaptionBtn.setEnabled(spaceToAdd);
    }

    private String mOriginText;

    /**
     * Captures the caption's current text, color and typeface so onCloseEditor can restore them if
     * the edit is cancelled.
     */
    private void saveOriginInfo() {
        mOriginText = mCaptionWall.getCurCaptionText();
        mOriginColor = mCaptionWall.getCurCaptionColor();
        mOriginTypeface = mCaptionWall.getCurCaptionTypeface();
    }

    private void onAddBtnClick() {
        RecorderLog.logInfo(TAG, "onAddBtnClick:");
        // Only one caption can be edited at a time, so a tap here is ignored while the editor is
        // open.
        if (isEditMode()) {
            RecorderLog.logInfo(TAG, "your can not add caption on edit mode!!");
            return;
        }

        initReportParameter();
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

        // A returned id of 0 means no piece could be created, and the duration prompt is shown
        // instead of opening the editor.
        long id = mContainer.createPiece(2000);
        if (id == 0) {
            ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
        } else {
            // The free space around the new piece limits the range the toolbar's time picker
            // offers.
            Pair<Long, Long> time = mContainer.findEditableSpace(id);
            final Piece currentPiece = mContainer.getPieceById(id);
            mToolBar.prepareTimePicker(currentPiece, time);

            onAddCaption(id);
            showKeyboard();
        }
        // The add click is reported whether or not a piece was created.
        SubtitleReporter.reportSubtitleAddCaptionClick();
    }

    /**
     * Opens the editor for an existing caption after the wall enters its edit state; the current
     * id is updated even when it is invalid, before the early return.
     */
    private void onEditCaption(long id) {

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

        mCurrentSnippetId = id;
        if (id <= 0) {
            RecorderLog.logInfo(TAG, "the caption your edit is not exist!!");
            return;
        }
        isOnEditMode = true;
        // Statistics are reset before setText so the programmatic text load counts as the initial
        // change.
        initReportParameter();
        mCaptionEditText.setText(mCaptionWall.getCurCaptionText());
        Editable editable = mCaptionEditText.getText();
        if (null != editable) {
            // Puts the cursor after the existing text so typing appends to it.
            mCaptionEditText.setSelection(editable.length());
        }

        mCaptionWall.setEditable(true);
        mCaptionWall.setHandleVisibility(true);
        Pair<Long, Long> time = mContainer.findEditableSpace(id);
        final Piece currentPiece = mContainer.getPieceById(id);
        mToolBar.prepareTimePicker(currentPiece, time);
        isNewCaption = false;

        saveOriginInfo();

        if (mCallback != null) {
            mCallback.onShowExtraView(mToolBar);
        }
        showKeyboard();
    }

    /**
     * Focuses the edit text before asking for the soft keyboard; the editor-show report is sent
     * even if the input service is unavailable.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mCaptionEditText != null) {
            mCaptionEditText.requestFocus();
            imm.showSoftInput(mCaptionEditText, 0);
        }
        SubtitleReporter.reportSubtitleEditorShow("keyboard");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mCaptionEditText != null) {
            imm.hideSoftInputFromWindow(mCaptionEditText.getWindowToken(), 0);
        }
    }

    /**
     * Recreates one track piece per stored snippet, on its saved track and with its saved id, text
     * and times, so ids match the captions already on the wall.
     */
    private void prepareData() {
        for (SubtitleSnippetInfo info : mMergeUnit.subtitleSnippetInfos) {
            mContainer.addPieceAtPosition(info.trackIndex, info.id, info.text, info.startTime, info.endTime);
        }
    }

    private void initThumbnails() {
        // Pixels per unit of time: the frame width divided by 2000. For example, a 100 px frame
        // gives a ratio of 0.05, which is shared by the thumbnails and the track bar.
        double ratio = getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width)
                / (double) 2000;

        super.setupThumbGenerator(mMergeUnit, MergeTimeTranslation.TRANSLATION_MODE_ALL, ratio);
        mContainer.setRatio(ratio);
        mContainer.setMaxDuration(mMaxProgress);
        mRightTimeTV.setText(RangeSeekBarContainer.longValueToTime(mMaxProgress, mMaxProgress));
    }

    public void setCaptionWall(CaptionWall captionWall) {
        mCaptionWall = captionWall;
    }

    private PreviewHelper mPreviewHelper;

    /**
     * Entry point for the panel; it needs the wall set first, copies the unit, sums the total
     * length over all merge items and then sets up thumbnails, wall listeners and pieces, in that
     * order.
     */
    @Override
    public void build(MergeMediaPlayer player, MergeUnit originUnit, MergeItem item,
                      PreviewHelper previewHelper) {
        if (mCaptionWall == null) {
            throw new IllegalArgumentException("You need setCaptionWall() first");
        }
        mMediaPlayer = player;
        mOriginUnit = originUnit;
        mMergeUnit = originUnit.copy();

        // Player progress is read before the data source is replaced and then offset by 10, for
        // the initial center position.
        final long progress = mMediaPlayer.getProgress() + 10;
        super.setMediaPlayerDataSource(player, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_SUBTITLE, mMergeUnit);
        mPreviewHelper = previewHelper;
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);

        mMaxProgress = 0;
        for (MergeItem mergeItem : originUnit.mergeItems) {
            mMaxProgress += MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
        }

        initThumbnails();
        initCaptionWall();
        prepareData();

        // Centering is posted so it runs after the track bar has been laid out.
        mContainer.post(() -> {
            mContainer.moveCenterTo(progress, false);
            mContainer.updateCenterPiecesAndNotify(true);
        });

        // The listener removes itself on the first layout, so the add-caption hint is tried once
        // per build, when the button has a position to anchor to.
        mAddCaptionBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mAddCaptionBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showFirstDisplayAddCaptionTipIfNecessary();
            }
        });
    }

    /**
     * Shows the add-caption hint only the first time; the config flag is cleared before the bubble
     * appears.
     */
    private void showFirstDisplayAddCaptionTipIfNecessary() {
        if (mAddCaptionBtn != null
                && VideoEditConfig.getInstance(mContext).isAddCaptionFirstShown()) {
            VideoEditConfig.getInstance(mContext).setAddCaptionFirstShown(false);
            DismissNotifier notifier = new DismissNotifier(mContext);
            DismissNotifier.BubbleConfig config = new DismissNotifier.BubbleConfig.BubbleConfigBuilder()
                    .setMessage(mContext.getString(R.string.durec_tab_to_add_subtitle))
                    .setGravity(Gravity.TOP)
                    .setAnchorView(mAddCaptionBtn)
                    .build();
            notifier.addBubble(config);
            notifier.show();
        }
    }

    /**
     * Anchors the long-press hint to the current piece's view, and only while the first-shown flag
     * is still set.
     */
    private void showFirstDisplayCaptionItemTipIfNecessary() {
        if (mContainer != null) {
            PieceView pieceView = mContainer.findPieceViewById(mCurrentSnippetId);
            if (pieceView != null && VideoEditConfig.getInstance(mContext).isCaptionItemFirstShown()) {
                VideoEditConfig.getInstance(mContext).setCaptionItemFirstShown(false);
                DismissNotifier notifier = new DismissNotifier(mContext);
                DismissNotifier.BubbleConfig config = new DismissNotifier.BubbleConfig.BubbleConfigBuilder()
                        .setMessage(mContext.getString(R.string.durec_long_press_to_adjust_position))
                        .setGravity(Gravity.TOP)
                        .setAnchorView(pieceView)
                        .build();
                notifier.addBubble(config);
                notifier.show();
            }
        }
    }

    public void setCallback(ISubtitleToolCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onProgressChanged(int progress) {
        // The progress is stored for the drag listener, and the center moves without marking the
        // move as user-driven, so the player is not sought back.
        mProgress = progress;
        mContainer.moveCenterTo(progress, false);
    }

    @Override
    public void onBackPressed() {
        // When the toolbar is attached, the editor is open, and back cancels the edit and
        // re-attaches the color picker; otherwise back acts like the close button.
        if (mToolBar.isAttachedToWindow()) {
            onCloseEditor();
            detachColorView();
            mCaptionWall.attachColorView(mToolBar.getColorTypefaceContainer());
            mCallback.onDismissExtraView();
        } else {
            onCloseClicked();
        }
    }

    /**
     * Replaces the copy's subtitle list with the sorted snippets built from the current pieces.
     */
    private void loadDataToMergeUnit() {
        mMergeUnit.subtitleSnippetInfos.clear();
        mMergeUnit.subtitleSnippetInfos.addAll(getSubtitleInfos());
    }

    @Override
    public void startPreview() {
        // Pieces are synced into the copy before it is handed to the preview task, so the preview
        // shows the unsaved edits.
        loadDataToMergeUnit();
        mPreviewHelper.setSource("function_subtitle");
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, final Intent data) {
    }

    /**
     * Host hooks: onShowExtraView receives the toolbar to display, onDismissExtraView removes it,
     * onConfirm gets the edited copy only when it differs from the original, and onDismiss closes
     * the panel.
     */
    public interface ISubtitleToolCallback {
        void onDismiss();

        void onConfirm(MergeUnit mergeUnit);

        void onShowExtraView(View view);

        void onDismissExtraView();
    }
}
