/*
 * Edits background-music snippets laid over a video timeline. build works on a copy of the
 * incoming MergeUnit: it sums the item durations into the timeline length, scales the multi-track
 * bar and adds one piece per stored MusicSnippetInfo. Drag and move callbacks from the bar write
 * piece positions back into that copy's musicInfos. New audio arrives from the music picker
 * through onActivityResult; it, like choosing an existing piece, opens a PublishBGMToolbarView
 * whose confirm step creates or updates both the piece and its snippet. Results reach the host
 * only through Callback, and build must run before the other paths, since they use player and
 * mergeUnit.
 */
package com.quick.gamebox.publish.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.Analytics;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.MusicPickerActivity;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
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
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublishBGMToolView extends ToolViewWithPictureList {
  private Context context;
  /**
   * Video audio volume of the last merge item at build time; confirmEdit reports it back so a
   * discarded edit restores the volume.
   */
  private float originalVolume;
  /**
   * True when at least one merge item has audio; passed to every toolbar.
   */
  private boolean hasAudio;
  /**
   * Unit handed to build, kept apart from the edited copy so hasChanges can compare the two
   * snippet lists.
   */
  private MergeUnit originUnit;
  private MergeUnit mergeUnit;
  private MergeMediaPlayer player;
  private MultiTrackBar multiTrackBar;
  private PublishBGMToolbarView toolbarView;
  /**
   * Timeline length: the sum of every merge item's translated duration, computed in build.
   */
  private long duration;
  private TextView timeText;
  private TextView rightTimeText;
  private View pointerLine;
  private ImageView pointer;
  private ImageView addButton;
  private PreviewHelper previewHelper;
  /**
   * Video volume last confirmed in a toolbar; it seeds the next toolbar.
   */
  private float currentVolume;
  /**
   * Id of the piece under the centre pointer, or -1 when there is none; it decides whether the add
   * button edits or inserts.
   */
  private long selectedPieceId = -1;
  private Callback mCallback;
  /**
   * Last player progress, used to restore the time label after a drag ends.
   */
  private int progress;

  public PublishBGMToolView(Context context) {
    this(context, null);
  }

  public PublishBGMToolView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PublishBGMToolView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    initViews();
  }

  /**
   * Opens the toolbar for the last snippet of the given unit; an empty musicInfos list makes
   * get(size - 1) throw.
   */
  public void setMergeUnit(MergeUnit mergeUnit) {
    MusicSnippetInfo lastMusic = mergeUnit.musicInfos.get(mergeUnit.musicInfos.size() - 1);
    showToolbar(lastMusic);
  }

  private void initViews() {
    inflate(context, R.layout.durec_merge_bgm_tool_layout, this);
    findViewById(R.id.merge_bgm_close).setOnClickListener(this::onCloseClick);
    findViewById(R.id.merge_bgm_confirm).setOnClickListener(this::onConfirmClick);


    multiTrackBar = findViewById(R.id.merge_bgm_multi_track_bar);
    // The thumbnail strip is attached to the track bar, its height taken from the snippet
    // background dimension.
    multiTrackBar.setPictureWallRecyclerView(mPictureRecyclerView,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height)));
    multiTrackBar.setMultiTrackMoveListener(this::onTrackMoved);
    multiTrackBar.setDragListener(new PieceSliderDragHelper.DragListener() {
      // Bounds reached while dragging an edge; -1 means that edge was not dragged since the last
      // drag end.
      private long mTempLeftBound = -1;
      private long mTempRightBound = -1;

      @Override
      public void onDraggingLeft(Piece piece, long time) {
        timeText.setText(RangeSeekBarContainer.longValueToTime(time, duration));
        mTempLeftBound = time;
      }

      @Override
      public void onDraggingRight(Piece piece, long time) {
        timeText.setText(RangeSeekBarContainer.longValueToTime(time, duration));
        mTempRightBound = time;
      }

      @Override
      public void onDragEnd(Piece piece) {
        // When the drag ends, the label goes back from the dragged edge time to the playback
        // position.
        timeText.setText(RangeSeekBarContainer.longValueToTime(
            progress, duration));

        if (piece == null) {
          return;
        }

        MusicSnippetInfo musicInfo = findMusicInfo(piece.getId());
        if (musicInfo == null) {
          return;
        }
        // Only an edge that was actually dragged is written, and it is reset to -1 so a later drag
        // end cannot reapply a stale bound.
        if (mTempLeftBound > -1) {
          musicInfo.positionLeft = mTempLeftBound;
          mTempLeftBound = -1;
        }

        if (mTempRightBound > -1) {
          musicInfo.positionRight = mTempRightBound;
          mTempRightBound = -1;
        }
      }
    });

    multiTrackBar.setMoveListener(new PieceSliderDragHelper.MoveListener() {
      @Override
      public void onMoving() {
      }

      @Override
      public void onMoveEnd(Piece piece) {
        if (piece == null) {
          return;
        }
        MusicSnippetInfo musicInfo = findMusicInfo(piece.getId());
        if (musicInfo == null) {
          return;
        }
        // A move shifts the whole piece, so both edges are copied from it.
        musicInfo.positionLeft = piece.getStartTime();
        musicInfo.positionRight = piece.getEndTime();
      }
    });
    multiTrackBar.setSpaceCheckListener(this::updateAddState);
    multiTrackBar.setSelectListener(this::onPieceSelected);

    timeText = findViewById(R.id.merge_bgm_time);
    rightTimeText = findViewById(R.id.merge_bgm_right_time);
    pointerLine = findViewById(R.id.merge_bgm_pointer_line);
    pointer = findViewById(R.id.merge_bgm_pointer);
    addButton = findViewById(R.id.merge_bgm_add_btn);
    addButton.setOnClickListener(this::onAddClick);
  }

  private void onCloseClick(View view) {
    confirmEdit();
  }

  private void onConfirmClick(View view) {
    sortMusicInfos();
    commitChanges();
    Analytics.getInstance().logEvent("video_music_right_click");
  }

  /**
   * Seeks only on user drags that stay inside the timeline; the first piece under the centre
   * becomes the selection, and none clears it to -1.
   */
  private void onTrackMoved(long time, List<Piece> pieces, boolean byDrag) {
    if (byDrag && time <= duration) {
      player.seekTo((int) time);
    }
    if (pieces.size() > 0) {
      addButton.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
      selectedPieceId = pieces.get(0).getId();
    } else {
      addButton.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
      selectedPieceId = -1;
    }
    timeText.setText(RangeSeekBarContainer.longValueToTime(time, duration));
  }

  /**
   * Only a direct selection of a piece opens its toolbar; selections that come from selecting the
   * last piece or from the add button are ignored here.
   */
  private void onPieceSelected(Piece selectedPiece, boolean selectLast, boolean byClickAddButton) {
    if (!selectLast && !byClickAddButton) {
      selectPieceById(selectedPiece.getId());
    }
  }

  /**
   * With nothing under the pointer this opens the picker for new audio; otherwise the selected
   * piece is edited.
   */
  private void onAddClick(View view) {
    Analytics.getInstance().logEvent("video_music_add_click");
    if (selectedPieceId < 0) {
      openMusicPicker();
    } else {
      selectPieceById(selectedPieceId);
    }
  }

  /**
   * Add stays enabled when a piece is selected, since it then edits, or when the bar reports room
   * to insert; otherwise the pointer and label switch to the no-space colours.
   */
  private void updateAddState(boolean canInsert) {
    boolean enable = selectedPieceId >= 0 || canInsert;
    int lineColor = enable
        ? getResources().getColor(R.color.durec_colorPrimary)
        : getResources().getColor(R.color.durec_caption_no_space_to_add_anchor_line_color);
    pointerLine.setBackgroundColor(lineColor);
    int textColor = enable
        ? getResources().getColor(R.color.durec_colorPrimary)
        : getResources().getColor(R.color.durec_caption_no_space_to_add_center_time_color);
    timeText.setTextColor(textColor);
    pointer.setEnabled(enable);
    addButton.setEnabled(enable);
  }

  @Override
  protected void onPictureRecyclerViewScrolled(int dx, int dy) {
    super.onPictureRecyclerViewScrolled(dx, dy);
    // Keeps the track bar scrolled in step with the thumbnail strip.
    multiTrackBar.moveDeltaX(dx);
  }

  /**
   * Leaves without reporting the edited unit: only the original volume goes back to the host
   * before onEditFinished.
   */
  private void confirmEdit() {
    if (mergeUnit.musicInfos != null) {
      // Orders by positionLeft, clamping the long difference to -1..1 before the int cast, so 5000
      // - 1000 gives 1 and a difference too large for int cannot wrap its sign.
      Collections.sort(mergeUnit.musicInfos, (o1, o2) -> (int) Math.max(Math.min(o1.positionLeft - o2.positionLeft, 1), -1));
    }
    if (mCallback != null) {
      mCallback.onVolumeChanged(originalVolume);
    }
    notifyEditDone();
  }

  private boolean hasChanges() {
    // A change means the snippet lists differ under EqualsUtil.listEquals; volume alone does not
    // count.
    return !EqualsUtil.listEquals(originUnit.musicInfos, mergeUnit.musicInfos);
  }

  private void commitChanges() {
    // The copy goes to the host only when it differs from the original, but the edit is always
    // reported finished.
    if (hasChanges() && mCallback != null) {
      mCallback.onMergeUnitChanged(mergeUnit);
    }
    notifyEditDone();
  }

  /**
   * Same clamped positionLeft ordering as confirmEdit, without ending the edit.
   */
  private void sortMusicInfos() {
    if (mergeUnit.musicInfos != null) {
      Collections.sort(mergeUnit.musicInfos, (o1, o2) -> (int) Math.max(Math.min(o1.positionLeft - o2.positionLeft, 1), -1));
    }
  }

  @Override
  public void previewConfirm() {
    commitChanges();
  }

  @Override
  public void previewConfirmClickReport() {
    sortMusicInfos();
  }

  private void notifyEditDone() {
    if (mCallback != null) {
      mCallback.onEditFinished();
    }
  }

  /**
   * Ratio is pixels per millisecond: one thumbnail frame covers 2000 ms, so a 120 px frame gives
   * 0.06, and 10 s of timeline spans 600 px.
   */
  private void initTimeline() {
    Resources res = getResources();
    int bmpWidth = res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
    int bmpTimeLength = 2000; //ms
    double ratio = ((double) bmpWidth) / (double) bmpTimeLength;
    setupThumbGenerator(mergeUnit, 0, ratio);
    multiTrackBar.setRatio(ratio);
    multiTrackBar.setMaxDuration(duration);
    rightTimeText.setText(RangeSeekBarContainer.longValueToTime(duration, duration));
  }

  /**
   * Recreates each stored snippet as a piece on its saved track and between its saved positions.
   */
  private void addPieces() {
    for (MusicSnippetInfo musicInfo : mergeUnit.musicInfos) {
      multiTrackBar.addPieceAtPosition(musicInfo.trackIndex, musicInfo.id, musicInfo.musicName, musicInfo.positionLeft, musicInfo.positionRight);
    }
  }

  /**
   * Request code 1003 is the one onActivityResult checks for.
   */
  private void openMusicPicker() {
    Intent intent = new Intent(context, MusicPickerActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ((Activity) context).startActivityForResult(intent, 1003);
  }

  /**
   * Playback is paused before the toolbar opens; an id with no snippet passes null on to
   * showToolbar.
   */
  private void selectPieceById(long pieceId) {
    if (player != null) {
      player.pause();
    }
    MusicSnippetInfo musicInfo = findMusicInfo(pieceId);
    showToolbar(musicInfo);
  }

  /**
   * Linear search by id; it returns null when the list is null or no snippet has the id, as for a
   * new snippet still at -1.
   */
  private MusicSnippetInfo findMusicInfo(long pieceId) {
    if (mergeUnit.musicInfos == null) {
      return null;
    }
    for (MusicSnippetInfo next : mergeUnit.musicInfos) {
      if (next.id == pieceId) return next;
    }
    return null;
  }

  /**
   * Host side of the editor: it displays the toolbar view, applies volume, and receives dismissal,
   * completion and the changed unit.
   */
  public interface Callback {
    void onViewClicked(View view);

    void onVolumeChanged(float volume);

    void onEditFinished();

    void onToolbarDismissed();

    void onMergeUnitChanged(MergeUnit mergeUnit);
  }

  @Override
  public void build(MergeMediaPlayer player, MergeUnit mergeUnit, MergeItem selectedItem, PreviewHelper previewHelper) {
    this.player = player;
    this.originUnit = mergeUnit;
    // Edits go to a copy, so originUnit stays as the baseline for hasChanges.
    this.mergeUnit = mergeUnit.copy();
    // The centre time is read before the player gets the copy as its data source.
    long center = this.player.getProgress() + 10L;
    setMediaPlayerDataSource(this.player, 0, 1, this.mergeUnit);
    this.previewHelper = previewHelper;
    duration = 0;
    for (MergeItem item : this.mergeUnit.mergeItems) {
      duration += MergeTimeTranslation.translateDurationToMaxProgress(0, item);
      // Each pass overwrites the volumes, so the last merge item's volume wins.
      originalVolume = item.audioVolume;
      currentVolume = item.audioVolume;
      hasAudio = hasAudio || item.isHasAudio();
    }
    initTimeline();
    addPieces();
    // Posted to the bar, so centring runs on a later UI message after build returns.
    multiTrackBar.post(() -> centerTrackAt(center));
  }

  private void centerTrackAt(long time) {
    multiTrackBar.moveCenterTo(time, false);
    // Recomputes the pieces under the new centre and notifies listeners, which updates selection
    // and the label through onTrackMoved.
    multiTrackBar.updateCenterPiecesAndNotify(true);
  }


  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  @Override
  public void startPreview() {
    // Previews the edited copy with this view as the listener for progress, completion and errors.
    previewHelper.setPreviewTask(mergeUnit, 0, 0, this);
    previewHelper.preview();
  }


  @Override
  public void onActivityResult(int requestCode, Intent data) {
    // Only the first selected audio is used; data must not be null for this request code.
    if (requestCode == 1003) {
      ArrayList<AudioInfo> selectedList = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
      if (selectedList != null && selectedList.size() > 0) {
        addAudio(selectedList.get(0));
      }
    }
  }

  /**
   * A new snippet keeps id -1 so the toolbar's confirm creates a piece; insertion is refused with
   * a toast when the bar has no room.
   */
  private void addAudio(AudioInfo audio) {
    if (multiTrackBar != null && !multiTrackBar.canInsertPiece()) {
      ToastUtil.showLongToast(R.string.durec_subtitle_duration_limit_prompt);
      return;
    }
    MusicSnippetInfo musicInfo = new MusicSnippetInfo();
    musicInfo.id = -1;
    musicInfo.musicName = audio.getName();
    musicInfo.musicPath = audio.getPath();
    musicInfo.musicStartTime = 0;
    musicInfo.musicEndTime = audio.getDuration();
    musicInfo.musicVolume = 1.0f;
    long center = multiTrackBar.getCurTime();
    // Loops when the rest of the timeline outlasts the audio: duration 60000, centre 10000, audio
    // 30000 gives 50000 > 30000, so true.
    musicInfo.looper = duration - center > audio.getDuration();
    musicInfo.positionLeft = center;
    showToolbar(musicInfo);
  }

  /**
   * A fresh toolbar is built on every call, and its listener closes over this snippet.
   */
  private void showToolbar(MusicSnippetInfo musicInfo) {
    toolbarView = new PublishBGMToolbarView(context);
    toolbarView.bind(currentVolume, hasAudio, musicInfo, new PublishBGMToolbarView.PlaybackListener() {
      @Override
      public void onPreviewStart(float videoAudioVolume) {
        setVolumeForAll(videoAudioVolume);
        player.start();
      }

      @Override
      public void onPreviewPause(long startTime) {
        player.pause();
        player.seekTo((int) startTime);
      }

      @Override
      public void onAudioVolumeChanged(float videoAudioVolume) {
        setVolumeForAll(videoAudioVolume);
      }

      @Override
      public void onConfirm(float videoVolume, float audioVolume, boolean looper, Pair<Integer, Integer> timeRange, long maxAudioDuration) {
        currentVolume = videoVolume;
        setVolumeForAll(currentVolume);
        long pieceId = musicInfo.id;
        int startPosition = (int) musicInfo.positionLeft;
        int endPosition = startPosition + timeRange.second - timeRange.first;
        int availableLength = findNearestLeftPosition(startPosition) - startPosition;
        int actualEnd = looper
            ? startPosition + availableLength
            : Math.min(endPosition, startPosition + availableLength);
        if (pieceId < 0) {
          // A negative id from createPiece means no piece could be made, and then nothing is
          // stored.
          pieceId = multiTrackBar.createPiece(2000);
          if (pieceId < 0) return;

          multiTrackBar.setTextByPieceId(pieceId, musicInfo.musicName);
          multiTrackBar.updatePiece(pieceId, startPosition, actualEnd);
          multiTrackBar.updateCenterPiecesAndNotify(false);
          Piece piece = multiTrackBar.getPieceById(pieceId);
          // The track index is whatever track the bar placed the new piece on.
          addMusicInfo(pieceId, musicInfo.musicPath, musicInfo.musicName, timeRange.first, timeRange.second, audioVolume, startPosition, actualEnd, looper, piece.getTrackIndex());
          selectedPieceId = pieceId;
        } else {
          multiTrackBar.updatePiece(pieceId, startPosition, actualEnd);
          multiTrackBar.updateCenterPiecesAndNotify(false);
          updateMusicInfo(pieceId, timeRange.first, timeRange.second, startPosition, actualEnd, audioVolume, looper);
        }
        if (timeRange.first > 0 || timeRange.second < maxAudioDuration) {

        }
        // Every confirm commits at once, so the host gets the unit whenever the snippets changed.
        commitChanges();
      }

      @Override
      public void onDelete() {
        // Removes the piece this toolbar was opened for.
        removePiece(musicInfo.id);
        // Re-notifying refreshes the selection now that the piece is gone.
        multiTrackBar.updateCenterPiecesAndNotify(true);
      }

      @Override
      public void onStop() {
        // Clearing toolbarView makes onBackPressed fall through to confirmEdit next time.
        mCallback.onToolbarDismissed();
        toolbarView = null;
      }

      @Override
      public void onPrepareFailed() {
        // A snippet that cannot be prepared for playback is removed from both the list and the
        // bar.
        removePiece(musicInfo.id);
        ToastUtil.showToast(R.string.durec_play_audio_error);
      }
    });
    mCallback.onViewClicked(toolbarView);
  }

  /**
   * Applies one video volume to every merge item of the copy and tells the host.
   */
  private void setVolumeForAll(float volume) {
    for (MergeItem item : mergeUnit.mergeItems) {
      item.audioVolume = volume;
    }
    if (mCallback != null) {
      mCallback.onVolumeChanged(volume);
    }
  }

  /**
   * Creates the list on first use; an existing id is updated in place, so ids stay unique in
   * musicInfos.
   */
  private void addMusicInfo(long pieceId, String musicPath, String musicName, int musicStartTime, int musicEndTime, float musicVolume, int positionLeft, int positionRight, boolean looper, int trackIndex) {
    MusicSnippetInfo musicInfo = new MusicSnippetInfo();
    musicInfo.id = pieceId;
    musicInfo.musicName = musicName;
    musicInfo.musicPath = musicPath;
    musicInfo.musicStartTime = musicStartTime;
    musicInfo.musicEndTime = musicEndTime;
    musicInfo.musicVolume = musicVolume;
    musicInfo.looper = looper;
    musicInfo.positionLeft = positionLeft;
    musicInfo.positionRight = positionRight;
    musicInfo.trackIndex = trackIndex;
    if (mergeUnit.musicInfos == null) {
      mergeUnit.musicInfos = new ArrayList<>();
    }
    MusicSnippetInfo oldMusicInfo = findMusicInfo(pieceId);
    if (oldMusicInfo == null) {
      mergeUnit.musicInfos.add(musicInfo);
    } else {
      oldMusicInfo.update(musicInfo);
    }
    RecorderLog.logInfo("BGMToolView", "addMusicToList:" + musicInfo.toString());
  }

  /**
   * Does nothing for an unknown id; the name, path and track index keep their values.
   */
  private void updateMusicInfo(long pieceId, int musicStartTime, int musicEndTime, int positionLeft, int positionRight, float musicVolume, boolean looper) {
    MusicSnippetInfo musicInfo = findMusicInfo(pieceId);
    if (musicInfo != null) {
      musicInfo.musicStartTime = musicStartTime;
      musicInfo.musicEndTime = musicEndTime;
      musicInfo.musicVolume = musicVolume;
      musicInfo.looper = looper;
      musicInfo.positionLeft = positionLeft;
      musicInfo.positionRight = positionRight;
      RecorderLog.logInfo("BGMToolView", "updateMusic" + musicInfo.toString());
    }
  }

  /**
   * Removing a piece also clears the selection, so the next add opens the picker.
   */
  private void removePiece(long pieceId) {
    removeMusicInfo(pieceId);
    multiTrackBar.removePieceById(pieceId);
    selectedPieceId = -1;
    addButton.setImageResource(R.drawable.durec_caption_editor_add_icon_bg);
  }

  /**
   * Returns the smallest positionLeft strictly greater than value, or duration when no snippet
   * starts after it; e.g. starts {0, 14000, 30000} and value 10000 give 14000.
   */
  private int findNearestLeftPosition(int value) {
    long nearestRight = duration;
    if (mergeUnit.musicInfos == null) {
      return (int) nearestRight;
    }
    for (MusicSnippetInfo musicInfo : mergeUnit.musicInfos) {
      int left = (int) musicInfo.positionLeft;
      if (left > value) {
        nearestRight = Math.min(nearestRight, left);
      }
    }
    return (int) nearestRight;
  }

  private void removeMusicInfo(long pieceId) {
    MusicSnippetInfo musicInfo = findMusicInfo(pieceId);
    if (musicInfo != null) {
      mergeUnit.musicInfos.remove(musicInfo);
    }
  }

  @Override
  public void onProgressChanged(int progress) {
    this.progress = progress;
    multiTrackBar.moveCenterTo(progress, false);
  }

  @Override
  public void onCompleted() {
    hideToolbar();
  }

  @Override
  public void onError(MergeItem mergeItem) {
    hideToolbar();
  }

  /**
   * The first back press closes an open toolbar; a later one ends the edit without reporting it.
   */
  @Override
  public void onBackPressed() {
    if (toolbarView != null && toolbarView.isAttachedToWindow()) {
      hideToolbar();
      if (mCallback != null) {
        mCallback.onToolbarDismissed();
      }
    } else {
      confirmEdit();
    }
  }

  @Override
  public void onActivityPause() {
    super.onActivityPause();
    hideToolbar();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    hideToolbar();
  }

  /**
   * Pauses the toolbar's preview only; toolbarView is left set.
   */
  private void hideToolbar() {
    if (toolbarView != null) toolbarView.pausePreview();
  }

  @Override
  public View getView() {
    return this;
  }
}
