/*
 * Plays one audio source at a time through a single shared MediaPlayer, or only checks whether a
 * source can be prepared without starting it. playMusic and checkValid set mAllowPlay and swap
 * listeners, then play validates the first track's format through CodecUtil in a task given to
 * ThreadHelper.execute. The result is handed back through ThreadHelper.runOnMain, which calls
 * prepareNextAudio to set the data source and call prepareAsync. When preparation finishes,
 * mOnPreparedListener either starts playback or reports support to the check listener. mState and
 * mAudioPath decide whether a late result still applies, and every failure goes through error,
 * which sets ERROR and notifies whichever listener is set.
 */
package com.zensavan.videoandsetting.picker.widget;

import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;
import com.zensavan.threading.ThreadHelper;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer {

    /**
     * Codes passed as the int argument of AudioPlayerListener.onError, together with a short
     * message string.
     */
    public static final int ERROR_IOEXCEPTION = 0;
    public static final int ERROR_FILENOTFOUND = 1;
    public static final int ERROR_PLAYER_IS_NULL = 2;
    public static final int ERROR_NO_NETWORK = 3;
    public static final int ERROR_PREPARE_ILLEGALSTATE = 4;
    public static final int ERROR_START_ILLEGALSTATE = 5;
    public static final int ERROR_SETDATASOURCE_ILLEGALSTATE = 6;
    public static final int ERROR_STOP_ILLEGALSTATE = 7;
    public static final int ERROR_FAILED_DOWNLOAD_MUSIC = 8;
    public static final int ERROR_MEDIAPLAYER_ERROR = 9;
    public static final int ERROR_FILE_NOT_SUPPORTED = 10;


    /**
     * Created lazily in getInstance under the class lock, so all callers share one player; a new
     * playMusic or checkValid call replaces the previous caller's listeners.
     */
    private static AudioPlayer sInstance;


    private AudioPlayerListener mPlayerListener;
    private OnAudioSupportListener mOnAudioSupportListener;
    // use to check if allow to play when audio prepared or not
    private boolean mAllowPlay = true;
    private String mAudioPath;
    private MediaPlayer mAudioPlayer;
    private State mState = State.NONE;


    public enum State {
        PREPARED,
        PLAYING,
        STOP,
        COMPLETED,
        ERROR,
        NONE
    }

    public interface AudioPlayerListener {
        void onPrepare();

        void onStart();

        void onStop();

        void onComplete();

        void onError(String message, int code);
    }

    public interface OnAudioSupportListener {

        void onSupport(boolean support, String msg);
    }

    public static AudioPlayer getInstance() {
        synchronized (AudioPlayer.class) {
            if (sInstance == null) {
                sInstance = new AudioPlayer();
            }
        }
        return sInstance;
    }

    /**
     * Runs when prepareAsync finishes. It starts only while the state is still PREPARED, so a
     * stop() that arrives during preparation (setting STOP) keeps playback from starting. In check
     * mode it reports support as true and leaves the player prepared but not started.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mAllowPlay) {
                if (mState == State.PREPARED) {
                    try {
                        mAudioPlayer.start();
                        mState = State.PLAYING;
                        if (mPlayerListener != null) {
                            mPlayerListener.onStart();
                        }
                    } catch (IllegalStateException e) {
                        error("ERROR_START_ILLEGALSTATE", ERROR_START_ILLEGALSTATE);
                    }
                }
            } else {

                if (mOnAudioSupportListener != null) {
                    mOnAudioSupportListener.onSupport(true, "");
                }
            }

        }
    };

    /**
     * Clearing mAudioPath makes checkCurrentPlaying stop matching this source. Returning true
     * tells MediaPlayer the error was handled, so the completion listener is not also called.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mAudioPath = null;
            error(what + "_" + extra, ERROR_MEDIAPLAYER_ERROR);
            return true;
        }
    };

    /**
     * Created on the first play and reused for later sources; prepareNextAudio calls reset() to
     * return it to idle before each new data source.
     */
    private void initMediaPlayer() {
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAudioPlayer.setLooping(false);
        mAudioPlayer.setOnPreparedListener(mOnPreparedListener);
        mAudioPlayer.setOnErrorListener(mOnErrorListener);
        mAudioPlayer.setOnCompletionListener(mOnCompletionListener);
    }

    /**
     * True only while this exact url is being prepared or played. play's callbacks use it to drop
     * results for a path that has since been replaced. For example, with play("a") then play("b")
     * before the check of "a" returns, mAudioPath is "b", so the result for "a" is ignored.
     */
    public boolean checkCurrentPlaying(String url) {
        return mAudioPlayer != null && (mState == State.PREPARED || mState == State.PLAYING) && TextUtils.equals(url, mAudioPath);
    }

    public State getPlayerState() {
        return this.mState;
    }

    public boolean isPlaying() {
        return mAudioPlayer != null && mAudioPlayer.isPlaying() && mState == State.PLAYING;
    }

    /**
     * Check mode: clearing mPlayerListener suppresses onPrepare and onStart, and mAllowPlay false
     * makes the prepared callback report support instead of starting.
     */
    public void checkValid(String url, OnAudioSupportListener listener) {
        mPlayerListener = null;
        this.mAllowPlay = false;
        this.mOnAudioSupportListener = listener;
        play(url);
    }

    public void playMusic(String url, AudioPlayerListener listener) {
        this.mAllowPlay = true;
        this.mPlayerListener = listener;
        mOnAudioSupportListener = null;
        play(url);
    }

    /**
     * State and path are set before the background check, so checkCurrentPlaying matches this path
     * when the check returns unless a newer call or a stop happened in between.
     */
    private void play(final String path) {

        if (mAudioPlayer == null) {
            initMediaPlayer();
        }
        this.mState = State.PREPARED;
        if (this.mPlayerListener != null) {
            this.mPlayerListener.onPrepare();
        }
        mAudioPath = path;

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Returns 0 for a usable track, 1 for no format, 2 for zero duration and 3 for an
                // unsupported channel count.
                final int resultCode = checkMediaExtractor(path);
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {

                        if (resultCode != 0) {
                            if (checkCurrentPlaying(path)) {
                                String scheme = Uri.parse(path).getScheme();
                                // For an http scheme any nonzero code is reported as a failed
                                // download instead of the specific format reason. "https" does not
                                // equal "http", so such URLs fall through to the format branch.
                                if (scheme != null && TextUtils.equals(scheme.toLowerCase(), SCHEME_HTTP)) {// http mp3 download failed.
                                    error("ERROR_FAILED_DOWNLOAD_MUSIC", ERROR_FAILED_DOWNLOAD_MUSIC);
                                } else {
                                    if (resultCode == 1) {
                                        error("ERROR_NO_AUDIO_FORMAT", ERROR_FILE_NOT_SUPPORTED);
                                    } else if (resultCode == 2) {
                                        error("ERROR_DURATION_IS_ZERO", ERROR_FILE_NOT_SUPPORTED);
                                    } else {
                                        error("ERROR_CHANNEL_COUNT_ERROR", ERROR_FILE_NOT_SUPPORTED);
                                    }
                                }
                                mAudioPath = null;
                            }
                        } else {
                            if (checkCurrentPlaying(path)) {
                                prepareNextAudio(path);
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Treats the first entry from CodecUtil.getTrackFormats as the audio track. Missing keys
     * default to 0 and so fail the checks. For example, a 6-channel track returns 3 before its
     * duration is read, and a stereo track with duration 0 returns 2.
     */
    private int checkMediaExtractor(String path) {
        MediaFormat audioTrackFormat = CodecUtil.getTrackFormats(path)[0];
        if (audioTrackFormat == null) {

            return 1;
        }

        int channelCount = MediaFormatUtil.getInt(audioTrackFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
        if (channelCount > 0 && channelCount <= 2) {
            long duration = MediaFormatUtil.getLong(audioTrackFormat, MediaFormat.KEY_DURATION, 0L);
            if (duration <= 0) {

                return 2;
            }

        } else {

            return 3;
        }

        return 0;
    }

    private static final String SCHEME_HTTP = "http";

    /**
     * Does nothing unless the state is still PREPARED, so a stop() made while the format check ran
     * cancels preparation.
     */
    private void prepareNextAudio(String url) {

        if (mAudioPlayer == null) {
            error("ERROR_PLAYER_IS_NULL", ERROR_PLAYER_IS_NULL);
            return;
        }
        if (mAudioPlayer != null && mState == State.PREPARED) {
            mAudioPlayer.reset();
            Uri uri = Uri.parse(url);
            // A non-empty path with no scheme, such as "/sdcard/a.mp3", is opened as a local file
            // through its descriptor. Any URI with a scheme, and an empty string, goes through
            // setDataSource(Context, Uri).
            if (TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(url)) {
                File file = new File(url);
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    FileDescriptor fd = fileInputStream.getFD();
                    mAudioPlayer.setDataSource(fd);
                    fileInputStream.close();
                    mAudioPath = url;
                } catch (FileNotFoundException e) {
                    error("ERROR_FILENOTFOUND", ERROR_FILENOTFOUND);
                    return;
                } catch (IOException e) {
                    error("ERROR_IOEXCEPTION", ERROR_IOEXCEPTION);
                    return;
                } catch (IllegalArgumentException | IllegalStateException ex) {
                    error("ERROR_SETDATASOURCE_ILLEGALSTATE", ERROR_SETDATASOURCE_ILLEGALSTATE);
                    return;
                }
            } else {
                try {
                    mAudioPlayer.setDataSource(AppContextHolder.getContext(), uri);
                    mAudioPath = url;
                } catch (IOException e) {
                    error("ERROR_IOEXCEPTION", ERROR_IOEXCEPTION);
                    return;
                } catch (IllegalArgumentException | IllegalStateException ex) {
                    error("ERROR_SETDATASOURCE_ILLEGALSTATE", ERROR_SETDATASOURCE_ILLEGALSTATE);
                    return;
                }
            }
            try {
                // Asynchronous: the outcome arrives later in mOnPreparedListener or
                // mOnErrorListener.
                mAudioPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                error("ERROR_PREPARE_ILLEGALSTATE", ERROR_PREPARE_ILLEGALSTATE);
            }

        }
    }

    /**
     * MediaPlayer.stop is called only while audio is actually playing. During preparation, only
     * the state and path change, and that alone makes the pending prepared callback and
     * format-check result be ignored. onStop is reported whenever a player exists, except when
     * stop throws, which leaves the state ERROR.
     */
    public void stop() {

        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                try {
                    mAudioPlayer.stop();
                } catch (IllegalStateException e) {
                    error("ERROR_STOP_ILLEGALSTATE", ERROR_STOP_ILLEGALSTATE);
                    return;
                }
            }
            mAudioPath = null;
            this.mState = State.STOP;
            if (this.mPlayerListener != null) {
                this.mPlayerListener.onStop();
            }
        }
    }

    /**
     * Stops first so the listener still receives onStop before it is cleared; the next play
     * creates a fresh MediaPlayer.
     */
    public void release() {
        if (mAudioPlayer != null) {
            stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
            mAudioPath = null;
        }
        mOnAudioSupportListener = null;
        mPlayerListener = null;
    }

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mAudioPath = null;
            AudioPlayer.this.mState = State.COMPLETED;
            if (AudioPlayer.this.mPlayerListener != null) {
                AudioPlayer.this.mPlayerListener.onComplete();
            }
        }
    };

    /**
     * playMusic and checkValid each clear the other listener, so at most one of the two is
     * notified.
     */
    private void error(String msg, int code) {
        RecorderLog.logInfo("AudioPlayer", "error msg:" + msg + ", code:" + code);
        this.mState = State.ERROR;
        if (mPlayerListener != null) {
            mPlayerListener.onError(msg, code);
        }
        if (mOnAudioSupportListener != null) {
            mOnAudioSupportListener.onSupport(false, msg);
        }

    }
}
