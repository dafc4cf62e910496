/*
 * Previews a background-music file and lets the user pick a start and end range on a RangeSeekBar1
 * while listening through an AudioVolumePlayer. setDataSource builds and prepares the player and
 * sizes the bar to the track length, so the range and play controls only act once it has
 * succeeded. updatePlayState keeps the play icon and a Poller task in step with the player, and
 * that task refreshes the needle and time labels while audio plays. The seek bar callbacks turn
 * drags of the left, right and needle cursors into seeks and range changes on the player.
 * Detaching from the window releases the player and cancels polling.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.toolview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.util.DurationFormat;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.audio.AudioVolumePlayer;
import com.pelvalix.recorder.media.util.Poller;

public class BGMRangePickView extends LinearLayout implements RangeSeekBar1.OnSeekBarChangeListener {
    private static final int TEXT_NORMAL_COLOR = 0xFF585858;
    /**
     * Becomes true once the user starts dragging the left or right range cursor; it is public so
     * callers can read it.
     */
    public boolean isDrag = false;
    private static final int TEXT_DISABLED_COLOR = 0xFFdddddd;

    private TextView mCurPositionTV;
    private TextView mDurationTV;
    private RangeSeekBar1 mRangeSeekBar;
    private LinearLayout delView;
    private ImageView mPlayBtn;
    private String mPath;
    private int mDurationMs;
    private DurationFormat mDurationFormat = new DurationFormat(DurationFormat.DurationUnit.MS);
    private Poller mPoller = new Poller();
    private AudioVolumePlayer mPlayer;
    // Refreshes the progress while playing; returning true stops polling
    private Poller.PollTask mUpdateTask = new Poller.PollTask(200, 200) {
        @Override
        public boolean onReceive(Object message) {
            if (isPlaying()) {
                int current = mPlayer != null ? mPlayer.getPosition() : 0;
                int duration = mPlayer != null ? mPlayer.getDuration() : 0;
                updateProgress(current, duration, false);
                return false;
            }
            return true;
        }
    };


    private AudioVolumePlayer.CompletionListener mCompletionListener = new AudioVolumePlayer.CompletionListener() {
        @Override
        public void onCompletion(AudioVolumePlayer volumePlayer) {
            // Rewinds to the left cursor rather than zero so the next play starts at the chosen
            // start; pausing makes isPlaying false, so updatePlayState stops the poller.
            int start = mRangeSeekBar.getLeftCursorValue();
            volumePlayer.pause();
            volumePlayer.seekTo(start);
            updatePlayState();
            updateProgress(start, mDurationMs);
        }
    };
    private AudioVolumePlayer.ErrorListener mErrorListener = new AudioVolumePlayer.ErrorListener() {
        @Override
        public void onError(AudioVolumePlayer volumePlayer, Exception e) {
            // Posting moves the recovery onto the view's message queue; preparePlayer then
            // rebuilds a fresh player from mPath so the play button works again.
            post(new Runnable() {
                @Override
                public void run() {
                    updatePlayState();
                    updateProgress(mRangeSeekBar.getLeftCursorValue(), mDurationMs);
                    ToastUtil.showLongToast(R.string.durec_play_audio_error);
                    preparePlayer();
                    reportPlayAudioError("error:" + e.getMessage() + "_" + mPath);
                }
            });
        }
    };
    /**
     * Snapshot taken when a drag starts, so a left-cursor drag, which pauses playback, can resume
     * it on release.
     */
    private boolean isPlayingBeforeTouch = false;

    public BGMRangePickView(Context context) {
        this(context, null);
    }

    public BGMRangePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.durec_video_edit_bgm_range_pick_view, this);
        initViews();
    }

    private void initViews() {
        mCurPositionTV = (TextView) findViewById(R.id.cur_position);
        mDurationTV = (TextView) findViewById(R.id.duration);
        delView = findViewById(R.id.delView);
        mRangeSeekBar = (RangeSeekBar1) findViewById(R.id.range_seek);
        mRangeSeekBar.addOnSeekBarChangeListener(this);
        mRangeSeekBar.setLabelFormat(mDurationFormat);

        mPlayBtn = (ImageView) findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
            }
        });
        // Shows zero for position and duration until setDataSource supplies a real length.
        updateProgress(0, 0);
    }

    private void updatePlayState() {
        // Icon and polling both follow isPlaying() at the moment this runs, not the action that
        // was requested.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    mPlayBtn.setImageResource(R.drawable.durec_bgm_pause_selector);
                    mPoller.schedule(mUpdateTask);
                } else {
                    mPlayBtn.setImageResource(R.drawable.durec_bgm_play_selector);
                    mPoller.cancel(mUpdateTask);
                }
            }
        });
    }


    private void runOnUiThread(Runnable r) {
        // Runs inline on the main thread, so clicks update the UI at once; calls from other
        // threads are posted to this view's queue.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            r.run();
        } else {
            post(r);
        }
    }

    private void updateProgress(final int positionMs, final int durationMs) {
        updateProgress(positionMs, durationMs, true);
    }

    /**
     * defModCursor is passed straight to setNeedleCursorValue; the two-argument overload passes
     * true, while the poll task passes false.
     */
    private void updateProgress(final int positionMs, final int durationMs, final boolean defModCursor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurPositionTV.setText(mDurationFormat.format(positionMs));
                mDurationTV.setText(mDurationFormat.format(durationMs));
                mRangeSeekBar.setNeedleCursorValue(positionMs, defModCursor);
                mRangeSeekBar.invalidate();
            }
        });
    }

    public long getMusicDurationMs() {
        return mDurationMs;
    }

    @Override
    public void setEnabled(boolean aff) {
        super.setEnabled(aff);
        // Pausing before the controls are disabled stops audio from playing on behind a greyed-out
        // view.
        if (!aff) {
            pausePlay();
        }
        mPlayBtn.setEnabled(aff);
        mRangeSeekBar.setEnabled(aff);
        mCurPositionTV.setTextColor(aff ? TEXT_NORMAL_COLOR : TEXT_DISABLED_COLOR);
        mDurationTV.setTextColor(!aff ? TEXT_DISABLED_COLOR : TEXT_NORMAL_COLOR);
    }

    private void preparePlayer() {
        // Releasing the old player first means repeated setDataSource calls hold only one player
        // at a time.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new AudioVolumePlayer();
        mPlayer.setDataSource(mPath);
        if (mPlayer.prepare()) {
            mPlayer.setCompletionListener(mCompletionListener);
            mPlayer.setErrorListener(mErrorListener);
            mDurationMs = mPlayer.getDuration();
            mRangeSeekBar.setMax(mDurationMs);
            updateProgress(0, mDurationMs);
        } else {
            // With mPlayer null, start, pause, seek and volume calls do nothing through their null
            // checks, and the bar's max keeps its previous value.
            mPlayer = null;
            mDurationMs = 0;
            ToastUtil.showLongToast(R.string.durec_play_audio_error);
            updateProgress(0, 0);
            reportPlayAudioError("error: AudioVolumePlayer preparePlayer error_" + mPath);
        }
    }

    private void startPlay() {
        if (mPlayer != null) {
            mPlayer.start();
            updatePlayState();
            // The position is read after start so the label shows where playback resumed.
            updateProgress(mPlayer.getPosition(), mDurationMs);
        }
    }

    private void pausePlay() {
        if (mPlayer != null) {
            mPlayer.pause();
            updatePlayState();
        }
    }

    private boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setDataSource(String path) {
        mPath = path;
        preparePlayer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancelling the task as well stops any pending poll from touching the player or views
        // after detach.
        releasePlayer();
        if (mPoller != null) {
            mPoller.cancel(mUpdateTask);
        }
    }

    public void setAudioVolume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }

    private void reportEvent(String event) {
    }

    private void reportPlayAudioError(String info) {
    }

    @Override
    public void onCursorChanged(RangeSeekBar1 progressBar, RangeSeekBar1.Select where, int curVal, boolean fromUser) {
        // Only user drags of the needle seek; while playing, the poll task refreshes the labels,
        // so they are updated here only when paused.
        if (fromUser && RangeSeekBar1.Select.NEEDLE.equals(where)) {
            if (mPlayer != null) mPlayer.seekTo(curVal);
            if (!isPlaying()) {
                updateProgress(curVal, mDurationMs);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(RangeSeekBar1 progressBar, RangeSeekBar1.Select where) {
        isPlayingBeforeTouch = isPlaying();
        // Only left-cursor drags pause playback; right-cursor and needle drags leave it running.
        if (RangeSeekBar1.Select.LEFT.equals(where)) {
            pausePlay();
        }
        if (RangeSeekBar1.Select.LEFT.equals(where) || RangeSeekBar1.Select.RIGHT.equals(where))
            isDrag = true;
    }

    @Override
    public void onStopTrackingTouch(RangeSeekBar1 progressBar, RangeSeekBar1.Select where) {
        int leftCursorValue = progressBar.getLeftCursorValue();
        int rightCursorValue = progressBar.getRightCursorValue();
        // Example: the left cursor is released at 5000 with the right at 30000, so the player
        // range becomes 5000 to 30000, the needle and label jump to 5000, and playback restarts if
        // it was running when the drag began.
        if (RangeSeekBar1.Select.LEFT.equals(where)) {
            if (mPlayer != null) {
                mPlayer.setRange(leftCursorValue, rightCursorValue, true);
            }
            updateProgress(leftCursorValue, mDurationMs);
            if (isPlayingBeforeTouch) {
                startPlay();
            }
        } else if (RangeSeekBar1.Select.RIGHT.equals(where)) {
            // If the needle is at or past the new end, such as needle 28000 with the end moved to
            // 25000, the player seeks to 25000; otherwise a paused player is re-seeked to the
            // needle, and a playing one keeps its position.
            int curProgressValue = progressBar.getNeedleCursorValue();
            if (mPlayer != null) {
                mPlayer.setEndTime(rightCursorValue);
                if (curProgressValue >= rightCursorValue) {
                    mPlayer.seekTo(rightCursorValue);
                } else if (!isPlaying()) {
                    mPlayer.seekTo(curProgressValue);
                }
            }
            updateProgress(curProgressValue, mDurationMs);
        }
    }

    public Pair<Integer, Integer> getRange() {
        return new Pair<>(mRangeSeekBar.getLeftCursorValue(), mRangeSeekBar.getRightCursorValue());
    }

    public void setRange(Pair<Integer, Integer> range) {
        // A null range is ignored; the cursors are set on the bar even when no player exists, so
        // getRange reports them either way.
        if (range != null) {
            mRangeSeekBar.setLeftCursorValue(range.first);
            mRangeSeekBar.setRightCursorValue(range.second);
            mRangeSeekBar.postInvalidate();
            updateProgress(range.first, mDurationMs);
            if (mPlayer != null) {
                mPlayer.setRange(range, true);
            }
        }
    }

    public void setOnClick(OnClickListener onClick) {
        // The listener goes on the delete view inside the layout, not on this view itself.
        delView.setOnClickListener(onClick);
    }

}
