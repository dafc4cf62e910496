package com.zensavan.videoandsetting.player.audio;

import android.text.TextUtils;
import android.util.Pair;

import com.zensavan.util.RecorderLog;
import com.pelvalix.recorder.media.audio.AudioVolumePlayer;

/**
 * Play background music
 */
public class BGMPlayer {

    /**
     * Playback states. Only start() after prepare() moves to PLAYING. COMPLETE blocks start()
     * unless looping, until seekTo() moves it back to PAUSED.
     */
    private static final String TAG = "BGMPlayer";
	
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_COMPLETE = 4;

    private String mPath;
    private AudioVolumePlayer mMediaPlayer;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private boolean mLoop;
    /**
     * Cleared once a seek reaches a prepared player. A pending seek of 0 is not replayed by
     * prepare().
     */
    private int mSeekWhenPrepared;  // recording the seek position requested before the player is prepared

    /**
     * Raw as passed in until prepare(), then clamped to the media duration. Left is start, right
     * is end.
     */
    private Pair<Integer, Integer> mRangeMs;
    private float mVolume;
    private int mState = STATE_IDLE;

    public BGMPlayer() {
        mVolume = 1f;
    }

    public void setDataSource(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The path is null!");
        }
        mPath = path;
    }

    /**
     * Set the background music start and end positions.All numbers are in milliseconds
     * @param startMs Pass in a negative number to mean the beginning of the background music
     * @param endMs Pass in a negative number to mean the end of the background music
     */
    public void setRange(int startMs, int endMs) {
        setRange(Pair.create(startMs, endMs));
    }

    /**
     * Set the background music start and end positions.All numbers are in milliseconds
     * @param rangeMs start position in left value, end position in right value
     *                Pass in a negative number to mean the beginning of the background music
     *                Pass in a negative number to mean the end of the background music
     */
    public void setRange(Pair<Integer, Integer> rangeMs) {
        if (rangeMs == null) {
            return;
        }
        // Before prepare() the duration is unknown, so the range is kept raw and clamped in
        // prepare(). After that it is clamped and applied at once.
        if (mState == STATE_IDLE || mMediaPlayer == null) {
            mRangeMs = rangeMs;
        } else {
            mRangeMs = adjustRange(rangeMs.first, rangeMs.second, mMediaPlayer.getDuration());
            mMediaPlayer.setRange(mRangeMs);
        }
    }

    /**
     * Adjust the start and end positions according to the duration
     * @param startMs Pass in a negative number to mean the beginning of the background music
     * @param endMs Pass in a negative number to mean the end of the background music
     * @return the first is start time, the second is end time
     */
    private Pair<Integer, Integer> adjustRange(int startMs, int endMs, int duration) {
        // Start is kept in [0, duration] and end in [start, duration], so the range length is
        // never negative. With duration 5000: (-200, 8000) gives (0, 5000), (3000, 1000) gives
        // (3000, 3000), and (1000, -1) gives (1000, 5000).
        startMs = Math.min(Math.max(startMs, 0), duration);
        if (endMs >= 0) {
            endMs = Math.min(Math.max(startMs, endMs), duration);
        } else {
            endMs = duration;
        }
        return new Pair<>(startMs, endMs);
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    /**
     * Set whether loop playback is required
     */
    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    /**
     * Builds a new player each time, releasing any previous one. Volume, range and listeners set
     * earlier are reapplied, and a seek requested before this call is replayed once the state is
     * READY. Returns false and leaves the state IDLE if the media cannot be prepared.
     */
    public boolean prepare() {
        RecorderLog.logInfo(TAG, "prepare BGMPlayer");
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new AudioVolumePlayer();
        mMediaPlayer.setDataSource(mPath);
        mMediaPlayer.setVolume(mVolume);
        if (mMediaPlayer.prepare()) {
            int duration = mMediaPlayer.getDuration();
            if (mRangeMs == null) {
                mRangeMs = new Pair<>(0, duration);
            }
            mRangeMs = adjustRange(mRangeMs.first, mRangeMs.second, duration);
            mMediaPlayer.setRange(mRangeMs);
            mMediaPlayer.setCompletionListener(mCompletionListener);
            mMediaPlayer.setErrorListener(mErrorListener);
            // The state must be READY before the pending seek, because seekTo() only defers while
            // IDLE.
            mState = STATE_READY;
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            return true;
        } else {
            mState = STATE_IDLE;
            return false;
        }
    }
	

    private AudioVolumePlayer.CompletionListener mCompletionListener = new AudioVolumePlayer.CompletionListener() {

        @Override
        public void onCompletion(AudioVolumePlayer mp) {
            // Set before start() runs, so a non-looping start() after completion is ignored, while
            // a looping one restarts playback.
            mState = STATE_COMPLETE;
            if (mLoop) {
                start();
            } else if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(BGMPlayer.this);
            }
        }
    };

    private AudioVolumePlayer.ErrorListener mErrorListener = new AudioVolumePlayer.ErrorListener() {

        @Override
        public void onError(AudioVolumePlayer mp, Exception e) {
            // Releases the player and returns to IDLE, so start() does nothing until prepare()
            // succeeds again.
            stop();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(BGMPlayer.this, e);
            }
        }
    };
	

    public void start() {
        RecorderLog.logInfo(TAG, "start when state is " + getStateStr(mState));
        if (mState == STATE_IDLE) {
            return;
        }
        if (mMediaPlayer != null) {
            // A finished, non-looping track needs seekTo() before it can play again.
            if (mState == STATE_COMPLETE && !mLoop) {
                RecorderLog.logInfo(TAG, "start when state is STATE_COMPLETE in no loop mode");
            } else {
                mMediaPlayer.start();
                mState = STATE_PLAYING;
            }
        }
    }

    public void stop() {
        RecorderLog.logInfo(TAG, "stop when state is " + getStateStr(mState));
        if (mMediaPlayer != null) {
            mState = STATE_IDLE;
            // Detached before release so no completion callback arrives for a released player. The
            // range is kept for the next prepare().
            mMediaPlayer.setCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void pause() {
        RecorderLog.logInfo(TAG, "pause when state is " + getStateStr(mState));
        if (mState == STATE_IDLE) {
            return;
        }
        if (mMediaPlayer != null) {
            // COMPLETE is kept so a later start() is still blocked for a finished track.
            if (mState != STATE_COMPLETE) {
                mState = STATE_PAUSED;
            }
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mState == STATE_PLAYING;
    }
	
	/**
     * Length of the playback range in milliseconds, or the whole duration if no range is set
     */
    public int getDuration() {
        if (mMediaPlayer == null) {
            return 0;
        } else if (mRangeMs != null) {
            return mRangeMs.second - mRangeMs.first;
        } else {
            return mMediaPlayer.getDuration();
        }
    }

    public int getCurrentTimeMs() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return mMediaPlayer.getPosition();
    }

    /**
     * msec is relative to the range start. The return value is the absolute position sought, the
     * range length when the seek reaches or passes the end without looping, or -1 when nothing was sought.
     */
    public int seekTo(int msec) {
        RecorderLog.logInfo(TAG, "seek to " + msec + " ms when state is " + getStateStr(mState));
        // Before prepare() the position is only remembered and applied by prepare().
        if (mState == STATE_IDLE) {
            mSeekWhenPrepared = msec;
            return -1;
        } else if (mMediaPlayer == null) {
            mSeekWhenPrepared = msec;
            return -1;
        }
        mSeekWhenPrepared = 0;
        int duration = getDuration();
        if (duration <= 0) {
            RecorderLog.logInfo(TAG, "seek when duration <= 0");
            return -1;
        } else if (msec >= duration && !mLoop) {
            mMediaPlayer.pause();
            mState = STATE_COMPLETE;
            return duration;
        } else {
            if (mState == STATE_COMPLETE) {
                mState = STATE_PAUSED;
            }
            // Looping seeks wrap inside the range. With range (1000, 4000) and msec 7000 the
            // position is 1000 + 7000 % 3000 = 2000.
            int position = mRangeMs.first + msec % duration;
            mMediaPlayer.seekTo(position);
            return position;
        }
    }
	

    /**
     * Register a callback to be invoked when the end of a media source has been reached during playback.
     */
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }
	

    /**
     * Register a callback to be invoked when an error has been encountered during playback
     */
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }
	

    /**
     * Callback invoked when the end of a media source has been reached during playback.
     */
    public interface OnCompletionListener {
        void onCompletion(BGMPlayer mp);
    }

    /**
     * Callback invoked when an error has been encountered during playback
     */
    public interface OnErrorListener {
        void onError(BGMPlayer mp, Exception e);
    }
	

    private String getStateStr(int state) {
        switch (state) {
            case STATE_COMPLETE:
                return "STATE_COMPLETE";
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_PAUSED:
                return "STATE_PAUSED";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_READY:
                return "STATE_READY";
        }
        return "STATE_UNKNOWN";
    }
}
