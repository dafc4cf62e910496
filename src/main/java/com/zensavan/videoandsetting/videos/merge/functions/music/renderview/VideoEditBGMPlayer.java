/*
 * Plays whichever music snippet covers a given timeline time, using one BGMPlayer at a time.
 * playAtTime and seekTo both call changeBGMIfNecessaryAt first. When the snippet found there
 * differs by identity, the old player is stopped and a new one is created and prepared for the new
 * file's range. When it is the same snippet, only volume and loop are refreshed. The private State
 * tracks the life cycle: start acts only from PREPARED or PAUSED, pause only from PLAYING, and
 * stop discards both the player and the current snippet. Errors from the inner player go to the
 * listener set through setOnErrorListener.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.renderview;

import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.player.audio.BGMPlayer;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;

import java.util.List;

public class VideoEditBGMPlayer {

    private static final String TAG = "VideoEditBGMPlayer";

    private enum State {
        IDLE,//Create
        PREPARED,
        PLAYING,
        PAUSED,
        STOPED,
        ERROR
    }

    /**
     * Held by reference and never copied, so later changes the caller makes to the list are seen
     * on the next lookup.
     */
    private List<MusicSnippetInfo> mMusicSnippetList;
    /**
     * A private copy of the active snippet, so edits to list entries do not reach it until update
     * is called.
     */
    private MusicSnippetInfo mCurMusicSnippet;
    private BGMPlayer          mBGMPlayer;
    /**
     * Starts as STOPED with no player, so pause and start only log until a snippet has been
     * prepared.
     */
    private State              mState     = State.STOPED;
    private BGMPlayer.OnErrorListener mOnErrorListener;

    /**
     * 设置全局音乐片段列表（全局时间轴）
     *
     * @param musicSnippetList 返回的music音频列表
     */
    public void setMusicSnippetInfoList(List<MusicSnippetInfo> musicSnippetList) {
        mMusicSnippetList = musicSnippetList;
        // With no current snippet, isSameMusic returns false on the next lookup, which stops and
        // rebuilds the player.
        mCurMusicSnippet = null;
    }

    public List<MusicSnippetInfo> getMusicSnippetInfoList() {
        return mMusicSnippetList;
    }

    /**
     * 根据时间更换musicinfo
     */
    private void changeBGMIfNecessaryAt(int currentTimeMs) {
        if (mMusicSnippetList == null || mMusicSnippetList.size() == 0) {
            stop();
            return;
        }

        //background music at time.
        MusicSnippetInfo musicSnippetAtTime = backgroundMusicAtTime(mMusicSnippetList, currentTimeMs);
        //the same music, no need to change.

        if (!VideoEditBGMPlayerUtil.isSameMusic(mCurMusicSnippet, musicSnippetAtTime)) {
            stop();
            // A timeline gap with no snippet, or a snippet without a path, leaves everything
            // stopped.
            if (musicSnippetAtTime == null || musicSnippetAtTime.musicPath == null) {
                return;
            }

            mCurMusicSnippet = musicSnippetAtTime.copy();
            // stop() above has just nulled mBGMPlayer, so this branch runs every time a new
            // snippet is chosen.
            if (mBGMPlayer == null) {
                initBGMPlayer(mCurMusicSnippet);//初始只创建，不播放，也不seek
                setBGMPlayerParam(mCurMusicSnippet);
                // If prepare fails, stop resets the state to STOPED with no player, so a later
                // start only logs.
                if (!mBGMPlayer.prepare()) {
                    stop();
                } else {
                    mState = State.PREPARED;
                }
            }
        } else {//update music info.
            // mCurMusicSnippet is non-null here, because isSameMusic is true only when both
            // arguments are non-null.
            mCurMusicSnippet.update(musicSnippetAtTime);
            RecorderLog.logInfo(TAG, "update music info..");
            setBGMPlayerParam(mCurMusicSnippet);
        }
    }

    /**
     * 切换到指定时间的对应音频进行播放
     */
    public void playAtTime(int currentTimeMs) {
        changeBGMIfNecessaryAt(currentTimeMs);
        // Called on every progress tick. If the player is already PLAYING, start only logs and
        // playback continues without interruption.
        start();
    }

    /**
     * 获取指定的进度所关联的音频.
     */
    private MusicSnippetInfo backgroundMusicAtTime(List<MusicSnippetInfo> musicSnippetInfoList, int time) {
        return VideoEditBGMPlayerUtil.getMusicInPosition(musicSnippetInfoList, time);
    }

    /**
     * 设置播放器参数
     */
    private void setBGMPlayerParam(MusicSnippetInfo info) {
        if (mBGMPlayer != null) {
            // The player receives half the snippet volume; for example, 1.0 becomes 0.5.
            mBGMPlayer.setVolume(info.musicVolume / 2);//音量减半
            mBGMPlayer.setLoop(info.looper);
        }
    }

    /**
     * 根据音乐片段信息新建背景音乐播放器
     */
    private void initBGMPlayer(MusicSnippetInfo info) {
        mBGMPlayer = new BGMPlayer();
        mBGMPlayer.setDataSource(info.musicPath);
        mBGMPlayer.setOnErrorListener(new BGMPlayer.OnErrorListener() {
            @Override
            public void onError(BGMPlayer player, Exception e) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(player, e);
                }
            }
        });
        mBGMPlayer.setRange((int) info.musicStartTime,
                (int) info.musicEndTime);
        // The state stays IDLE until prepare succeeds in changeBGMIfNecessaryAt.
        mState = State.IDLE;
    }

    public boolean isPlaying() {
        return mState == State.PLAYING;
    }

    public void setOnErrorListener(BGMPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void start() {
        if (mBGMPlayer != null && (mState == State.PREPARED || mState == State.PAUSED)) {
            mBGMPlayer.start();
            mState = State.PLAYING;
        } else {
            RecorderLog.logInfo(TAG, "BGMPlayer state is not PREPARED!");
        }
    }

    public void pause() {
        if (mBGMPlayer != null && mState == State.PLAYING) {
            mBGMPlayer.pause();
            mState = State.PAUSED;
        } else {
            RecorderLog.logInfo(TAG, "Failed to pause,BGMPlayer state is not PLAYING!");
        }
    }

    public void stop() {
        if (mBGMPlayer != null) {
            mBGMPlayer.stop();
        }
        mState = State.STOPED;
        mBGMPlayer = null;
        mCurMusicSnippet = null;
    }

    public void seekTo(int currTs) {
        changeBGMIfNecessaryAt(currTs);

        if (mCurMusicSnippet == null || mBGMPlayer == null) {
            stop();
            return;
        }
        // The seek target is the offset from the snippet's left edge on the timeline. For example,
        // currTs 12000 with positionLeft 10000 seeks to 2000.
        int seekPositionMs = (int) (currTs - mCurMusicSnippet.positionLeft);
        // The player is restarted only if the state is PLAYING. A player just rebuilt above is in
        // PREPARED, so it stays paused until start is called.
        mBGMPlayer.pause();
        mBGMPlayer.seekTo(seekPositionMs);
        if(isPlaying()){
            mBGMPlayer.start();
        }
    }

    public int getCurrentTimeMs() {
        if (mCurMusicSnippet == null || mBGMPlayer == null)
            return -1;
        // Converts player time back to timeline time by adding positionLeft. It returns -1 when no
        // snippet or player is loaded.
        return (int) (mBGMPlayer.getCurrentTimeMs() + mCurMusicSnippet.positionLeft);
    }
}
