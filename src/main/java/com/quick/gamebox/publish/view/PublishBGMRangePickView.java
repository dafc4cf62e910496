/*
 * Compound view that lets the user pick a time range of an audio file on a PublishRangeSeekBar1
 * and preview it with an AudioVolumePlayer. setDataSource builds the player and sets the seek
 * bar's maximum to the track length in milliseconds. The play button toggles playback; while the
 * player runs, a Poller task repeatedly pushes the player's position into the labels and the
 * needle. Seek bar events keep the player in step: dragging the needle seeks, releasing the left
 * cursor sets the player's range and resumes playback if it was playing, and releasing the right
 * cursor moves the end time. Label and button updates go through postOnMainThread so player
 * listeners can call them from any thread, and the player is released when the view is detached.
 */
package com.quick.gamebox.publish.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.util.DurationFormat;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.audio.AudioVolumePlayer;
import com.pelvalix.recorder.media.util.Poller;

/**
 * 音频编辑view-选取一段音频进行编辑
 */
public class PublishBGMRangePickView extends LinearLayout implements PublishRangeSeekBar1.CursorListener {

    /**
     * positionText shows the left value passed to updateTimeLabels (the current or start
     * position); durationText shows the right value, usually musicDurationMs.
     */
    private TextView positionText, durationText;
    private LinearLayout deleteContainer;
    private PublishRangeSeekBar1 rangeSeekBar;
    private ImageView playButton;
    private AudioVolumePlayer audioPlayer;

    private String dataSource;
    /**
     * Set to true when a left or right cursor is pressed; nothing in this class sets it back to
     * false.
     */
    public boolean isTrimming = false;

    /**
     * Track length in milliseconds taken from the player; it is 0 after a failed prepare.
     */
    private int musicDurationMs;
    private DurationFormat timeFormatter = new DurationFormat(DurationFormat.DurationUnit.MS);

    private Poller ticker = new Poller();
    /**
     * Updates the labels and needle only while the player is playing; it returns true as soon as
     * the player is no longer playing.
     */
    private Poller.PollTask tickReceiver = new Poller.PollTask(200, 200) {
        @Override
        public boolean onReceive(Object o) {
            boolean isPlaying = isPlaying();
            if (isPlaying) {
                int curPosition = audioPlayer != null ? audioPlayer.getPosition() : 0;
                int duration = audioPlayer != null ? audioPlayer.getDuration() : 0;
                // The needle flag is false here, unlike in updateCursors; the right label shows
                // the player's own duration.
                updateTimeLabels(curPosition, duration, false);
            }
            return !isPlaying;
        }
    };

    public PublishBGMRangePickView(Context context) {
        this(context, null);
    }

    public PublishBGMRangePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishBGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the root attaches the layout's children to this view, which must happen
        // before initViews looks them up.
        inflate(context, R.layout.bgm_edit_ranage_pick_view, this);
        initViews();
    }

    private void initViews() {
        positionText = (TextView) findViewById(R.id.cur_position);
        durationText = (TextView) findViewById(R.id.duration);
        deleteContainer = (LinearLayout) findViewById(R.id.delView);
        rangeSeekBar = (PublishRangeSeekBar1) findViewById(R.id.range_seek);
        // Registers this view so that onCursorMoved, onCursorPressed and onCursorReleased receive
        // the seek bar's events.
        rangeSeekBar.addListener(this);
        rangeSeekBar.setLabelFormat(timeFormatter);

        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        updateCursors(0, 0);
    }

    /**
     * Recorded in onCursorPressed and read when the left cursor is released, so playback resumes
     * only if it was running before the drag.
     */
    private boolean wasPlayingBeforeDrag = false;

    /**
     * Ties the ticker to the button state: it is scheduled when the icon switches to pause and
     * cancelled when it switches to play.
     */
    private void refreshPlayButton() {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    playButton.setImageResource(R.drawable.durec_bgm_pause_selector);
                    ticker.schedule(tickReceiver);
                } else {
                    playButton.setImageResource(R.drawable.durec_bgm_play_selector);
                    ticker.cancel(tickReceiver);
                }
            }
        });
    }

    /**
     * Runs the action inline on the main thread; from any other thread it is queued with
     * View.post.
     */
    private void postOnMainThread(Runnable action) {
        if (!Looper.getMainLooper().equals((Looper.myLooper()))) {
            post(action);
        } else {
            action.run();
        }
    }

    private void updateCursors(int leftMs, int rightMs) {
        updateTimeLabels(leftMs, rightMs, true);
    }

    private void updateTimeLabels(final int leftMs, final int rightMs, final boolean updateNeedle) {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                positionText.setText(timeFormatter.format(leftMs));
                durationText.setText(timeFormatter.format(rightMs));
                rangeSeekBar.updateNeedleCursor(leftMs, updateNeedle);
                rangeSeekBar.invalidate();
            }
        });
    }

    /**
     * Each call replaces the player and resets the cursors, so call it before setRange, which
     * relies on musicDurationMs and the player.
     */
    public void setDataSource(String path) {
        dataSource = path;
        preparePlayer();
    }

    public void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    /**
     * Values are in the seek bar's units, which are milliseconds because setMax receives the track
     * duration.
     */
    public Pair<Integer, Integer> getRange() {
        return new Pair<>(rangeSeekBar.getLeftCursorValue(), rangeSeekBar.getRightCursorValue());
    }

    /**
     * A null range is ignored. The labels then show the new start and the full track length.
     */
    public void setRange(Pair<Integer, Integer> range) {
        if (range != null) {
            rangeSeekBar.setLeftCursorValue(range.first);
            rangeSeekBar.setRightCursorValue(range.second);
            rangeSeekBar.postInvalidate();
            updateCursors(range.first, musicDurationMs);
            if (audioPlayer != null) {
                audioPlayer.setRange(range, true);
            }
        }
    }

    public long getMusicDurationMs() {
        return musicDurationMs;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling pauses playback first, so no audio keeps playing behind disabled controls.
        if (!enabled) {
            pausePlayback();
        }
        playButton.setEnabled(enabled);
        rangeSeekBar.setEnabled(enabled);
        positionText.setTextColor(enabled ? 0xFF585858 : 0xFFDDDDDD);
        durationText.setTextColor(enabled ? 0xFF585858 : 0xFFDDDDDD);
    }

    /**
     * Releases any previous player before creating a new one. On a failed prepare, audioPlayer
     * stays null, which is why every other player call checks for null, and the labels fall back
     * to 0/0.
     */
    private void preparePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        audioPlayer = new AudioVolumePlayer();
        audioPlayer.setDataSource(dataSource);
        if (audioPlayer.prepare()) {
            audioPlayer.setCompletionListener(completionListener);
            audioPlayer.setErrorListener(errorListener);
            musicDurationMs = audioPlayer.getDuration();
            rangeSeekBar.setMax(musicDurationMs);
            updateCursors(0, musicDurationMs);
        } else {
            audioPlayer = null;
            musicDurationMs = 0;
            ToastUtil.showLongToast(R.string.durec_play_audio_error);
            updateCursors(0, 0);
            showError("error: AudioVolumePlayer preparePlayer error_" + dataSource);
        }
    }

    private void startPlayback() {
        if (audioPlayer != null) {
            audioPlayer.start();
            refreshPlayButton();
            // Labels start from the player's current position; from then on the ticker scheduled
            // by refreshPlayButton keeps them moving.
            updateCursors(audioPlayer.getPosition(), musicDurationMs);
        }
    }

    private void pausePlayback() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            refreshPlayButton();
        }
    }

    private boolean isPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    private void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player and cancels the ticker so that no further ticks touch a detached
        // view.
        releasePlayer();
        if (ticker != null) {
            ticker.cancel(tickReceiver);
        }
    }

    @Override
    public void onCursorMoved(PublishRangeSeekBar1 _rangeSeekBar, PublishRangeSeekBar1.CursorStatus status, int value, boolean fromUser) {
        // Only user drags of the needle seek the player. While it is playing, the ticker refreshes
        // the labels, so they are set directly only when it is paused.
        if (fromUser && PublishRangeSeekBar1.CursorStatus.NEEDLE.equals(status)) {
            if (audioPlayer != null) {
                audioPlayer.seekTo(value);
            }
            if (!isPlaying()) {
                updateCursors(value, musicDurationMs);
            }
        }
    }

    @Override
    public void onCursorPressed(PublishRangeSeekBar1 _rangeSeekBar, PublishRangeSeekBar1.CursorStatus status) {
        // Captured before any pause below, so the release handler knows whether to resume.
        wasPlayingBeforeDrag = isPlaying();
        // Only a left cursor drag pauses playback; a right cursor drag lets it continue.
        if (PublishRangeSeekBar1.CursorStatus.LEFT.equals(status)) {
            pausePlayback();
        }

        if (PublishRangeSeekBar1.CursorStatus.LEFT.equals(status) || PublishRangeSeekBar1.CursorStatus.RIGHT.equals(status)) {
            isTrimming = true;
        }
    }

    @Override
    public void onCursorReleased(PublishRangeSeekBar1 _rangeSeekBar, PublishRangeSeekBar1.CursorStatus status) {
        final int leftCursorValue = _rangeSeekBar.getLeftCursorValue();
        final int rightCursorValue = _rangeSeekBar.getRightCursorValue();
        // After the start moves, playback restarts from the new left cursor value.
        final int playerPosition = leftCursorValue;
        if (PublishRangeSeekBar1.CursorStatus.LEFT.equals(status)) {
            if (audioPlayer != null) {
                audioPlayer.setRange(leftCursorValue, rightCursorValue, true);
            }
            updateCursors(playerPosition, musicDurationMs);
            if (wasPlayingBeforeDrag) {
                startPlayback();
            }
        } else if (PublishRangeSeekBar1.CursorStatus.RIGHT.equals(status)) {
            // Needle position before the end moved. With the needle at 30000 and the right cursor
            // released at 20000, the player seeks to 20000 and the label shows 20000; with the
            // needle at 10000, a paused player seeks back to 10000.
            int prevValue = _rangeSeekBar.getNeedleCursorValue();
            if (audioPlayer != null) {
                audioPlayer.setEndTime(rightCursorValue);
                if (prevValue >= rightCursorValue) {
                    audioPlayer.seekTo(rightCursorValue);
                } else if (!isPlaying()) {
                    audioPlayer.seekTo(prevValue);
                }
            }
            updateCursors(Math.min(prevValue, rightCursorValue), musicDurationMs);
        }
    }

    public void setOnClick(View.OnClickListener listener) {
        deleteContainer.setOnClickListener(listener);
    }

    /**
     * When the range finishes, the player pauses and rewinds to the left cursor, so the next press
     * of play starts the range again.
     */
    private AudioVolumePlayer.CompletionListener completionListener = new AudioVolumePlayer.CompletionListener() {
        @Override
        public void onCompletion(AudioVolumePlayer mp) {
            int leftTrim = rangeSeekBar.getLeftCursorValue();
            mp.pause();
            mp.seekTo(leftTrim);
            refreshPlayButton();
            updateCursors(leftTrim, musicDurationMs);
        }
    };

    private AudioVolumePlayer.ErrorListener errorListener = new AudioVolumePlayer.ErrorListener() {
        @Override
        public void onError(AudioVolumePlayer mp, final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshPlayButton();
                    updateCursors(rangeSeekBar.getLeftCursorValue(), musicDurationMs);
                    ToastUtil.showLongToast(R.string.durec_play_audio_error);
                    // The range is read before preparePlayer replaces the player and resets the
                    // cursors, then reapplied so the new player covers the same segment.
                    Pair<Integer, Integer> range = getRange();
                    preparePlayer();
                    setRange(range);
                    showError("error:" + e.getMessage() + "_" + dataSource);
                }
            });
        }
    };

    private void showError(String msg) {
    }
}
