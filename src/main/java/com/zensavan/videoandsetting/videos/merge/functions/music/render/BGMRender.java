/*
 * Keeps background music in step with the main MergeMediaPlayer during preview.
 * renderWhenDataChanged loads the unit's snippet list into a VideoEditBGMPlayer. renderProgress
 * passes each new timeline position to playAtTime while the main player is playing. A status
 * listener pauses the music when the main player pauses or stops, and re-seeks it to the last seen
 * progress when playback resumes. hasBuild keeps checkHasBGM from touching musicInfos before a
 * list has been loaded.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.render;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.ToastUtil;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.music.renderview.VideoEditBGMPlayer;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.util.List;

/**
 * 背景音乐渲染器
 */
public class BGMRender extends Render {

    public static final String NAME = "BGMRender";

    private final VideoEditBGMPlayer mBGMPlayer;

    private boolean hasBGM;

    private boolean hasBuild;

    private long mLastProgress;

    private List<MusicSnippetInfo> musicInfos;

    public BGMRender(MergeMediaPlayer player) {
        super(player);

        mBGMPlayer = new VideoEditBGMPlayer();
        // The error callback is posted to the main thread, so the toast and both player calls run
        // there whatever thread reported the error.
        mBGMPlayer.setOnErrorListener((errorPlayer, e) ->
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(R.string.durec_play_audio_error);
                        mBGMPlayer.stop();
                        mPlayer.pause();
                    }
                }));

        mPlayer.addOnPlayerStatusChangeListener((newStatus) -> {
            checkHasBGM();
            if(isEnable && hasBGM){
                if (newStatus == MergeRender.STATUS_PAUSED || newStatus == MergeRender.STATUS_STOP) {
                    mBGMPlayer.pause();
                }else if(newStatus == MergeRender.STATUS_PLAYING){
                    // On resume the music is seeked to mLastProgress, the last position
                    // renderProgress recorded. seekTo also reselects the snippet that covers that
                    // time.
                    mBGMPlayer.seekTo((int) mLastProgress);
                }
            }
        });
    }

    @Override
    public void renderWhenDataChanged(MergeUnit mergeUnit) {
        buildBgmMusic(mergeUnit);
    }

    @Override
    public void renderProgress(final MergeUnit mergeUnit, final long progress) {
        if(!isEnable()){
            return;
        }
        checkHasBGM();
        // A repeated position is skipped, so ticks without movement do not repeat the snippet
        // lookup and start call.
        if(mLastProgress == progress){
            return;
        }
        mLastProgress = progress;
        if (hasBGM && mPlayer.getStatus() == MergeRender.STATUS_PLAYING){
            // playAtTime picks the snippet covering this position and starts it only if its player
            // is prepared or paused.
            mBGMPlayer.playAtTime((int) mLastProgress);
        }
    }


    /**
     * 必须调用此方法更新数据，否则不能播放
     */
    private void buildBgmMusic(final MergeUnit mergeUnit) {
        // While disabled, the music is stopped and no list is loaded, so hasBuild and musicInfos
        // keep their earlier values.
        if (!isEnable) {
            mBGMPlayer.stop();
            return;
        }

        // hasBuild is set first so that checkHasBGM below actually runs. mergeUnit.musicInfos must
        // not be null, because checkHasBGM calls isEmpty on it.
        hasBuild = true;
        musicInfos = mergeUnit.musicInfos;
        checkHasBGM();
        // This clears the player's current snippet, so the next playAtTime or seekTo treats
        // whatever snippet it finds as new.
        mBGMPlayer.setMusicSnippetInfoList(musicInfos);
    }


    private void checkHasBGM() {
        if(!hasBuild){
            return;
        }
        // An empty list pauses the music and clears hasBGM, after which progress and status
        // changes no longer drive the BGM player.
        if (musicInfos.isEmpty()) {
            mBGMPlayer.pause();
            hasBGM = false;
        } else {
            hasBGM = true;
        }
    }

}
