/*
 * Shows a dialog where the user sets the background music volume, time range and looping, and also
 * the volume of the video's own audio when it has any, with a live preview. show() prepares the
 * music player, and the video-audio player when there is one, on a background thread. It shows the
 * dialog on the main thread only if the music player prepared. The Preview/Stop button starts or
 * pauses both players together, and a poller keeps the video audio's speed in step with the speed
 * segments. Confirm reads the picked range and slider values and passes them to the listener.
 * Dismissing stops and releases the players and cancels the poller.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.toolview;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.player.audio.BGMPlayer;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.zensavan.videoandsetting.view.LpSwitchButton;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.audio.AudioVolumePlayer;
import com.pelvalix.recorder.media.util.Poller;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.util.List;

/**
 * 背景音乐音量、时定调节对话框
 */
public class BGMVolumeDialog extends CustomDialog {
    private BGMPlayer mMusicPlayer;
    private AudioVolumePlayer mAudioPlayer;
    private SeekBar mMusicSeekBar, mAudioSeekBar;
    private BGMRangePickView mBGMRangePickView;
    private LpSwitchButton mSwitchButton;
    private String mVideoPath;
    private float mAudioVolume;
    private List<SpeedSnippetInfo> mAudioSpeedInfos;
    private boolean mVideoHasAudio;
    private String mMusicPath;
    private Pair<Integer, Integer> mAudioPreviewRangeMs; //音频预览时定
    private Pair<Integer, Integer> mMusicRangeMs;  //背景音乐时定
    private float mMusicVolume;
    private boolean mMusicLoop;
    /**
     * In loop mode, the video audio preview runs for this many milliseconds from the range start
     * instead of using the stored preview end.
     */
    private int mMaxPreviewTime;
    private IBGMVolumeListener mMusicListener; //设置背景音乐监听器
    /**
     * Shared by previewVideo, which schedules the speed task, and by the pause branch and the
     * dismiss listener, which cancel it.
     */
    private Poller mPoller = new Poller();
    private View mAudioItemContainer;
    /**
     * Looks up the speed segment that covers the current audio position and applies its speed, so
     * each part of the video audio previews at its edited speed. It returns true when there is no
     * playing audio player and false after updating the speed.
     */
    private Poller.PollTask mAudioTimeUpdateTask = new Poller.PollTask(200, 200) { //更新音频时间任务：200-200
        @Override
        public boolean onReceive(Object msg) { //重写接收消息的方法
            AudioVolumePlayer audioPlayer = mAudioPlayer; //获取音频播放器
            if (audioPlayer == null || !audioPlayer.isPlaying()) { //如果音频播放器为空或者没有播放
                return true; //返回true
            }
            int currTime = audioPlayer.getPosition(); //获取音频播放器的当前位置
            audioPlayer.setSpeed(getSpeedAt(currTime, mAudioSpeedInfos)); //设置播放速度
            return false; //返回false
        }
    };

    /**
     * 构造方法
     */
    public BGMVolumeDialog(Context context, String videoPath, float audioVolume, List<SpeedSnippetInfo> audioSpeedInfos,
                           boolean videoHasAudio, int previewMaxMs, MusicSnippetInfo musicSnippet,
                           boolean canEdit, IBGMVolumeListener removeListener) {
        super(context);
        mVideoPath = videoPath;
        mAudioVolume = audioVolume;
        mAudioSpeedInfos = audioSpeedInfos;
        mVideoHasAudio = videoHasAudio;
        mMaxPreviewTime = previewMaxMs;
        // musicSnippet is dereferenced at once, so it must not be null; its positions and times
        // are cast to int milliseconds.
        mMusicPath = musicSnippet.musicPath;
        mAudioPreviewRangeMs = new Pair<>((int) musicSnippet.positionLeft, (int) musicSnippet.positionRight);
        mMusicRangeMs = new Pair<>((int) musicSnippet.musicStartTime, (int) musicSnippet.musicEndTime);
        mMusicVolume = musicSnippet.musicVolume;
        mMusicLoop = musicSnippet.looper;
        mMusicListener = removeListener;

        setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_bgm_dialog_width));
        View view = LayoutInflater.from(context).inflate(R.layout.durec_video_edit_bgm_dialog, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(view);
        // The fields above must be assigned first, because initView builds the players and sliders
        // from the loop flag, volumes, path and range.
        initView(view);
        setTitle(R.string.durec_background_music);
        showCloseButton(true);
        setCanceledOnTouchOutside(true);
        //若可以编辑，设置预览，若否设置删除
        setNegativeButton(canEdit ? R.string.durec_common_preview : R.string.durec_common_delete,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // canEdit is fixed at construction, so the same button always either toggles
                // preview or deletes the music and closes the dialog.
                if(canEdit) { //可以编辑
                    previewVideo(dialog); //预览视频
                } else { //若否
                    if (mMusicListener != null) {
                        mMusicListener.onDelete(); //删除
                    }
                    dismiss();
                }
            }
        });
        //点击确定的监听器
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the latest range from the picker, so edits made after the last preview are
                // included.
                updateMusicAndAudioRange(); //更新音频范围
                // An empty or reversed range, for example 5000..5000 giving 0, shows the limit
                // toast and returns without calling the listener, so the dialog stays open.
                if (mMusicRangeMs.second - mMusicRangeMs.first <= 0) { //没有背景音乐范围
                    ToastUtil.showLongToast(R.string.durec_music_duration_limit_prompt); //显示背景音乐的时限
                    return;
                }
                if (mVideoHasAudio) { //音频
                    // Slider progress 0..200 divided by 100 gives a factor of 0.0..2.0, for
                    // example 150 becomes 1.5. Without video audio, mAudioVolume keeps the value
                    // passed to the constructor.
                    mAudioVolume = mAudioSeekBar.getProgress() / 100f; //音频音量
                    mMusicVolume = mMusicSeekBar.getProgress() / 100f; //背景音乐音量
                } else { //若否，只有背景音乐
                    mMusicVolume = mMusicSeekBar.getProgress() / 100f;
                }
                if (mMusicListener != null) {
                    //完成
                    mMusicListener.onComplete(mAudioVolume, mMusicVolume, mMusicLoop,
                            mMusicRangeMs, mBGMRangePickView.getMusicDurationMs());
                }
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // initView always creates mMusicPlayer, so it is not null here, while mAudioPlayer
                // may be.
                mMusicPlayer.stop(); //背景音乐播放器停止
                if (mAudioPlayer != null) {
                    mAudioPlayer.release(); //释放音频播放器
                }
                if (mMusicListener != null) {
                    mMusicListener.onDismiss(mMusicLoop); //对话框关闭
                }
                if(mPoller != null) { //轮询器存在
                    mPoller.cancel(mAudioTimeUpdateTask); //移除
                }
            }
        });
    }

    /**
     * When a video-audio player exists, it starts both players only if neither is playing, and
     * otherwise pauses both. Without one, it toggles the music player alone. The button text and
     * the picker's enabled state follow each change.
     */
    private void previewVideo(DialogInterface dialog) {
        //音频播放器
        if (mAudioPlayer != null) {
            //if 音频播放器没有播放，背景音乐没有播放
            if (!mAudioPlayer.isPlaying() && !mMusicPlayer.isPlaying()) {
                updateMusicAndAudioRange(); //更新音频范围
                // In loop mode the audio range ends at start plus mMaxPreviewTime, for example
                // 3000..13000 for a start of 3000 and a limit of 10000. Otherwise the snippet's
                // own left and right positions are used.
                if (mMusicLoop) { //如果背景音乐循环
                    //设置范围
                    mAudioPlayer.setRange(new Pair<>(mAudioPreviewRangeMs.first,
                            mAudioPreviewRangeMs.first + mMaxPreviewTime));
                } else {
                    mAudioPlayer.setRange(mAudioPreviewRangeMs);
                }
                //跳到首位，开始
                mAudioPlayer.seekTo((long) mAudioPreviewRangeMs.first);
                mAudioPlayer.start();
                //若背景音乐范围不为空
                if (mMusicRangeMs != null) {
                    mMusicPlayer.setRange(mMusicRangeMs); //设置背景音乐范围
                }
                // 跳到首位，开始
                mMusicPlayer.seekTo(0);
                mMusicPlayer.start();
                //设置“停止”
                ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_stop);
                // The picker is locked while previewing so the range cannot change mid-playback.
                // Pausing and completion unlock it again.
                mBGMRangePickView.setEnabled(false);
                //轮询音频
                mPoller.schedule(mAudioTimeUpdateTask);
            } else { //若否，暂停
                mAudioPlayer.pause();
                mMusicPlayer.pause();
                //设置"预览"
                ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_preview);
                mBGMRangePickView.setEnabled(true);
                mPoller.cancel(mAudioTimeUpdateTask);
            }
        } else if (mMusicPlayer.isPlaying()) { //若背景音乐正在播放
            mMusicPlayer.pause(); //停顿播放
            ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_preview);
            mBGMRangePickView.setEnabled(true);
        } else {
            // Music-only preview refreshes the range and restarts from the beginning, like the
            // branch with video audio.
            updateMusicAndAudioRange();
            if (mMusicRangeMs != null) {
                mMusicPlayer.setRange(mMusicRangeMs);
            }
            mMusicPlayer.seekTo(0);
            mMusicPlayer.start();
            ((CustomDialog) dialog).setNegativeButtonText(R.string.durec_common_stop);
            mBGMRangePickView.setEnabled(false);
        }
    }

    private void initView(View view) {
        mAudioItemContainer = view.findViewById(R.id.bgm_audio_item);
        mMusicSeekBar = (SeekBar) view.findViewById(R.id.bgm_music_seekbar);
        mAudioSeekBar = (SeekBar) view.findViewById(R.id.bgm_audio_seekbar);
        mSwitchButton = (LpSwitchButton) view.findViewById(R.id.bgm_loop_switch);
        mSwitchButton.setChecked(mMusicLoop);
        mBGMRangePickView = (BGMRangePickView) view.findViewById(R.id.bgm_range_panel);
        initMusicPlayer(); //初始化背景音乐播放器
        // Leaves mAudioPlayer null when the video has no audio, which the callers of that player
        // check for.
        initAudioPlayer();
        //进度条
        mMusicSeekBar.setMax(200); //最高：2倍
        mMusicSeekBar.setProgress((int) (mMusicVolume * 100)); //设置进度：倍数
        mMusicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //音量进度
                float volumeProgress = progress / 100f;
                // Applies the halved value live, so progress 200 plays at volume 1.0 and progress
                // 100 at 0.5. The picker gets the same value.
                mMusicPlayer.setVolume(getPlayVolume(volumeProgress));
                mBGMRangePickView.setAudioVolume(getPlayVolume(volumeProgress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //音频,原理同上
        mAudioSeekBar.setMax(200);
        mAudioSeekBar.setProgress((int) (mAudioVolume * 100));
        mAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float volumeProgress = progress / 100f;
                //音频播放器
                mAudioPlayer.setVolume(getPlayVolume(volumeProgress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //设置监听器
        mSwitchButton.setOnCheckedChangeListener(new LpSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(LpSwitchButton switchButton, boolean isChecked) {
                // The loop flag is also what onComplete and onDismiss report later.
                mMusicLoop = isChecked;
                mMusicPlayer.setLoop(isChecked); //设置是否循环播放
            }
        });
        mBGMRangePickView.setDataSource(mMusicPath); //设置数据源
        mBGMRangePickView.setAudioVolume(getPlayVolume(mMusicVolume)); //设置音量
        if (mMusicRangeMs != null) { //若范围不为空
            mBGMRangePickView.setRange(mMusicRangeMs); //设置范围
        }
    }

    //初始化背景音乐播放器
    private void initMusicPlayer() {
        mMusicPlayer = new BGMPlayer();
        mMusicPlayer.setVolume(getPlayVolume(mMusicVolume)); //设置音量
        mMusicPlayer.setLoop(mMusicLoop); //设置循环播放
        // Completion from either player goes through onPlayComplete, so the two players end a
        // preview together.
        mMusicPlayer.setOnCompletionListener(new BGMPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(BGMPlayer player) {
                onPlayComplete(); //播放完成
            }
        });
    }

    //音频播放完成
    private void onPlayComplete() {
        if (mMusicPlayer.isPlaying()) { //若背景音乐仍在播放则暂停
            mMusicPlayer.pause();
        }
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) { //若音频仍在播放则暂停
            mAudioPlayer.pause();
        }
        ThreadHelper.runOnMain(new Runnable() { //在主线程更新按钮
            @Override
            public void run() {
                setNegativeButtonText(R.string.durec_common_preview);
                mBGMRangePickView.setEnabled(true);
            }
        });
    }

    //初始化音频播放器
    private void initAudioPlayer() {
        if (!mVideoHasAudio) { //如果视频没有音频
            return; // 结束
        }
        mAudioPlayer = new AudioVolumePlayer();
        //设置音频播放器的监听器
        mAudioPlayer.setCompletionListener(new AudioVolumePlayer.CompletionListener() {
            @Override
            public void onCompletion(AudioVolumePlayer player) {
                onPlayComplete(); //播放完成
            }
        });

        //设置音频播放器的异常监听器
        mAudioPlayer.setErrorListener(new AudioVolumePlayer.ErrorListener() {
            @Override
            public void onError(AudioVolumePlayer player, Exception e) {
                //返回错误
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mMusicListener != null) { //如果监听器不为空
                            mMusicListener.onError(); //返回错误
                        }
                        dismiss();
                    }
                });
            }
        });
    }

    /**
     * 返回这个时间戳的速度
     */
    private float getSpeedAt(long time, List<SpeedSnippetInfo> infos) {
        // With no segments the speed is 1, meaning normal speed.
        if(infos == null) {
            return 1; //如果没有速度信息
        }
        // The first segment in list order whose time span contains the position wins. For example,
        // with a 0..5000 segment at 2.0, position 3000 gives 2.0, and a position outside every
        // segment gives 1.
        for(SpeedSnippetInfo info : infos) {
            if(TimeUtil.contains(time, info.startTime, info.endTime)) { //判断范围
                return info.speed; //返回这个时候的音频速度
            }
        }
        return 1; //如果不在范围内，返回1，初始化的值
    }

    //更新音频范围
    private void updateMusicAndAudioRange() {
        // This is the only place the music range is refreshed from the picker, and both preview
        // and confirm call it first.
        mMusicRangeMs = mBGMRangePickView.getRange();
    }

    //view显示
    private void setViewState(boolean showAudioAdjuster) {
        // Hides the video-audio slider when there is no video audio, including when its
        // preparation failed.
        if(showAudioAdjuster) {
            mAudioItemContainer.setVisibility(View.VISIBLE);
        } else {
            mAudioItemContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        if(mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
        if(mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
        setNegativeButtonText(R.string.durec_common_preview);
        mBGMRangePickView.setEnabled(true);
    }

    @Override
    public void show() {
        new Thread(new Runnable() { //匿名内部类->实现Runnable
            @Override
            public void run() {
                //新线程的操作
                mMusicPlayer.setDataSource(mMusicPath); //设置路径
                if (mMusicRangeMs != null) { //如果音乐范围不为空
                    mMusicPlayer.setRange(mMusicRangeMs); //设置音乐范围
                }
                mMusicPlayer.setVolume(getPlayVolume(mMusicVolume)); //设置音量
                // The music result is kept while the video audio is still prepared, so both
                // outcomes are known before deciding.
                boolean ret = mMusicPlayer.prepare(); //准备
                if (mAudioPlayer != null) { //如果音频不为空
                    mAudioPlayer.setDataSource(mVideoPath); //设置路径
                    mAudioPlayer.setVolume(getPlayVolume(mAudioVolume)); //设置音量
                    // If the video audio fails, the dialog falls back to music only. Clearing
                    // mVideoHasAudio hides the audio slider and makes confirm read only the music
                    // volume.
                    if (!mAudioPlayer.prepare()) { //如果音频未准备好
                        mAudioPlayer.release(); //释放音频播放器
                        mAudioPlayer = null; //音频播放器置空
                        mVideoHasAudio = false;
                    }
                }
                // If the music fails, any prepared audio player is released, the listener gets
                // onError on the main thread, and the dialog is never shown.
                if (!ret) { //未准备完成
                    if (mAudioPlayer != null) { //释放已准备的音频播放器
                        mAudioPlayer.release();
                        mAudioPlayer = null;
                    }
                    ThreadHelper.runOnMain(new Runnable() { //错误
                        @Override
                        public void run() {
                            if (mMusicListener != null) { //如果监听器不为空
                                mMusicListener.onError(); //错误
                            }
                        }
                    });
                    return; //返回
                }
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Uses mVideoHasAudio after any change made by the failed audio
                        // preparation above.
                        setViewState(mVideoHasAudio); //设置状态
                        BGMVolumeDialog.super.show(); //显示
                    }
                });
            }
        }, "BGM Thread").start(); //新线程，名为 "BGM Thread"，并开始
    }

    //在音量因子的情况下获得播放音量
    private float getPlayVolume(float volume) {
        // Maps the slider factor 0.0..2.0 to a player volume of 0.0..1.0, for example 1.5 becomes
        // 0.75.
        return volume / 2f;
    }

    //设置背景音量监听器接口
    public interface IBGMVolumeListener {
        void onComplete(float audioVolume, float musicVolume, boolean looper, Pair<Integer, Integer> range, long musicDuration);

        void onDismiss(boolean isLoop);

        void onError();

        void onDelete();
    }
}
