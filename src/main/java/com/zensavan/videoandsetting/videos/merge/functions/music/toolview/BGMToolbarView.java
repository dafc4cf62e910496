/*
 * Provides a toolbar for picking, previewing and confirming a background music clip over a merged
 * video. build() takes the snippet info and listener and creates a BGMPlayer. It then sets up two
 * seek bars (0–200) whose values are halved before they reach the player, fills the range picker,
 * and prepares the player on a worker thread. Preview toggles playback of the picked range.
 * Confirm and delete both stop any preview, notify the listener and end in dismiss(), which stops
 * the player and reports onDismiss. build() must run before any button, checkbox or seek bar
 * event, since those handlers use the player it creates.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.toolview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.player.audio.BGMPlayer;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.view.FontTextView;
import com.zensavan.view.ToastUtil;

public class BGMToolbarView extends ConstraintLayout implements View.OnClickListener {
    private Context mContext;
    private BGMPlayer mMusicPlayer;//音乐player
    /**
     * Set by build(); onConfirmClick uses it to decide whether the audio volume is re-read from
     * its seek bar.
     */
    private boolean mVideoHasAudio;//是否显示原音频轨道
    private boolean mMusicLoop;
    /**
     * Starts as the value given to build() and is passed to onComplete; it is overwritten only on
     * confirm when the video has audio.
     */
    private float mAudioVolume;
    /**
     * Stored unhalved (seek bar progress / 100, so 80 gives 0.8); getPlayVolume halves it whenever
     * it is applied to the player or picker.
     */
    private float mMusicVolume;
    private String mMusicPath;

    private OnBGMToolBarListener mListener;
    private MusicSnippetInfo mBGMInfo;

    private ImageView mDeleteBtn;
    private ImageView mConfirmBtn;
    private BGMRangePickView mBGMRangePickView;
    private View mAudioContainer;
    private SeekBar mAudioSeekBar;
    private SeekBar mMusicSeekBar;
    private CheckBox mLoopCheckBox;
    private TextView mPreviewBtn;
    private FontTextView musicProgress;

    public BGMToolbarView(Context context) {
        this(context, null);
    }

    public BGMToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGMToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initView();
    }


    /**
     * The loop checkbox handler calls mMusicPlayer, so checked-state changes only work once
     * build() has created the player.
     */
    private void initView() {
        inflate(mContext, R.layout.durec_merge_bgm_toolbar_layout, this);
        mDeleteBtn = findViewById(R.id.merge_bgm_toolbar_delete);
        mConfirmBtn = findViewById(R.id.merge_bgm_toolbar_confirm);
        mBGMRangePickView = findViewById(R.id.merge_bgm_toolbar_range_pick);
        mMusicSeekBar = findViewById(R.id.merge_bgm_toolbar_music_seek_bar);
        mAudioContainer = findViewById(R.id.merge_bgm_toolbar_audio_container);
        mAudioSeekBar = findViewById(R.id.merge_bgm_toolbar_audio_seek_bar);
        mLoopCheckBox = findViewById(R.id.merge_bgm_toolbar_checkbox);
        mPreviewBtn = findViewById(R.id.merge_bgm_toolbar_preview);
        musicProgress = findViewById(R.id.merge_bgm_toolbar_music_progress);

        mDeleteBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);
        mLoopCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mMusicLoop = isChecked;
            mMusicPlayer.setLoop(mMusicLoop);
        });
        //默认循环
        mMusicLoop = true;

        // A click on the range picker itself acts as delete and reports its own analytics event.
        mBGMRangePickView.setOnClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick();
                Analytics.getInstance().reportEvent("video_music_delete_click");
            }
        });


    }


    @Override
    public void onClick(View v) {
        // Delete and confirm also report a scroll event when the range picker's isDrag flag is
        // set.
        if (v == mDeleteBtn) {
            onDeleteClick();
            if(mBGMRangePickView!=null&&mBGMRangePickView.isDrag){
                Analytics.getInstance().reportEvent("video_music_scroll");
            }
        } else if (v == mConfirmBtn) {
            onConfirmClick();
            if(mBGMRangePickView!=null&&mBGMRangePickView.isDrag){
                Analytics.getInstance().reportEvent("video_music_scroll");
            }
        } else if (v == mPreviewBtn) {
            onPreviewClick();
        }
    }

    private void onDeleteClick() {
        stopPreview();

        if (mListener != null) {
            mListener.onDelete();
        }
        dismiss();

    }

    /**
     * A range of zero or negative length, e.g. (3000, 3000) giving 0, shows a toast and returns
     * without dismissing, so the toolbar stays open.
     */
    private void onConfirmClick() {
        stopPreview();
        Pair<Integer, Integer> range = mBGMRangePickView.getRange();
        if ((range.second - range.first) <= 0) {
            ToastUtil.showLongToast(R.string.durec_music_duration_limit_prompt);
            return;
        }
        // 保持音量值，传到外面
        if (mVideoHasAudio) {
            // Progress 0–200 divided by 100 gives 0.0–2.0, e.g. 150 becomes 1.5; these values go
            // to onComplete without halving.
            mAudioVolume = mAudioSeekBar.getProgress() / 100.0f;
            mMusicVolume = mMusicSeekBar.getProgress() / 100.0f;
        } else {
            mMusicVolume = mMusicSeekBar.getProgress() / 100.0f;
        }
        if (mListener != null) {
            mListener.onComplete(mAudioVolume, mMusicVolume, mMusicLoop, range, mBGMRangePickView.getMusicDurationMs());
        }
        dismiss();
    }

    /**
     * Chooses between start and stop from the player's own playing state, so the button text
     * follows the player.
     */
    private void onPreviewClick() {
        if (mMusicPlayer.isPlaying()) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    /**
     * The range is re-read on each start because the picker may have moved. The picker is disabled
     * while playing. With audio progress 100, the listener receives 1.0 / 2 = 0.5.
     */
    private void startPreview() {
        mMusicPlayer.setRange(mBGMRangePickView.getRange());
        mMusicPlayer.seekTo(0);
        mMusicPlayer.start();
        mBGMRangePickView.setEnabled(false);
        mPreviewBtn.setText(R.string.durec_common_stop);
        if (mListener != null) {
            mListener.onStartPreview(getPlayVolume(mAudioSeekBar.getProgress() / 100.0f));
        }
    }

    /**
     * Does nothing unless the player exists and is playing. It restores the picker and button and
     * reports the snippet's positionLeft to the listener.
     */
    public void stopPreview() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
            mBGMRangePickView.setEnabled(true);
            mPreviewBtn.setText(R.string.durec_common_preview);
            if (mListener != null) {
                mListener.onStopPreview(mBGMInfo.positionLeft);
            }
        }
    }


    /**
     * Shared end step for delete, confirm and prepare failure.
     */
    private void dismiss() {
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
        }
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    /**
     * Example: a musicVolume of 0.8 sets the music bar to 80 and the label to "80.0%", because a
     * float is concatenated.
     */
    public void build(float audioVolume, boolean videoHasAudio, MusicSnippetInfo
            bgmInfo, OnBGMToolBarListener listener) {
        this.mBGMInfo = bgmInfo;
        this.mAudioVolume = audioVolume;
        this.mVideoHasAudio = videoHasAudio;
        mMusicPath = bgmInfo.musicPath;
        mMusicVolume = bgmInfo.musicVolume;
        //默认循环
        mMusicLoop = true;
        mListener = listener;

        initMusicPlayer();

        // A maximum of 200 lets the bar reach 2.0 before halving, so 1.0 is the most the player or
        // picker is given.
        mMusicSeekBar.setMax(200);
        mMusicSeekBar.setProgress((int) (mMusicVolume * 100));
        //设置文字百分比
        musicProgress.setText((mMusicVolume * 100) + "%");

        mMusicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 120 becomes 1.2, then 0.6, for both the player and the picker's volume.
                mMusicPlayer.setVolume(getPlayVolume(progress / 100f));
                mBGMRangePickView.setAudioVolume(getPlayVolume(progress / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Doubling then halving leaves the progress value as a float, so 120 shows
                // "120.0%". The label updates only when the drag ends.
                musicProgress.setText(getPlayVolume(seekBar.getProgress() * 2) + "%");
            }
        });

        mAudioSeekBar.setMax(200);
        mAudioSeekBar.setProgress((int) (mAudioVolume * 100));
        mAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags notify the listener; programmatic progress changes are ignored.
                if (fromUser) {
                    if (mListener != null) {
                        mListener.onChangeAudioVolume(getPlayVolume(progress / 100f));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The original-audio controls stay hidden whatever videoHasAudio is.
        mAudioContainer.setVisibility(GONE);

        mBGMRangePickView.setDataSource(mMusicPath);
        mBGMRangePickView.setAudioVolume(getPlayVolume(mMusicVolume));
        // Snippet start and end times are cast to int for the picker's range pair; the worker
        // thread later reads this range.
        mBGMRangePickView.setRange(new Pair<>((int) bgmInfo.musicStartTime, (int) bgmInfo.musicEndTime));

        // If this changes the checked state, the listener fires and sets loop on the player
        // already created.
        mLoopCheckBox.setChecked(mMusicLoop);

        readyPlayer();
    }

    /**
     * Prepares on a separate thread so loading the file stays off the UI thread. Only failure
     * posts back to the main thread, to notify onError and dismiss; success needs no further step.
     */
    private void readyPlayer() {
        new Thread(() -> {
            mMusicPlayer.setDataSource(mMusicPath);
            mMusicPlayer.setRange(mBGMRangePickView.getRange());
            //设置音量，控制音量小范围
            mMusicPlayer.setVolume(getPlayVolume(mMusicVolume));
            boolean prepare = mMusicPlayer.prepare();
            if (!prepare) {
                ThreadHelper.runOnMain(() -> {
                    if (mListener != null) {
                        mListener.onError();
                    }
                    dismiss();
                });
            }
        }, "BGM Thread").start();

    }


    /**
     * A new player is created on every build() and set to loop by default.
     */
    private void initMusicPlayer() {
        mMusicPlayer = new BGMPlayer();
        //初始化的时候设置音量，控制音量小范围
        mMusicPlayer.setVolume(getPlayVolume(mMusicVolume));
        mMusicPlayer.setLoop(true);
        // On completion it pauses if still playing. It then restores the picker and preview button
        // on the main thread and reports positionLeft, matching stopPreview.
        mMusicPlayer.setOnCompletionListener(mediaPlayer -> {
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.pause();
            }
            ThreadHelper.runOnMain(() -> {
                mBGMRangePickView.setEnabled(true);
                mPreviewBtn.setEnabled(true);
                mPreviewBtn.setText(R.string.durec_common_preview);
                if (mListener != null) {
                    mListener.onStopPreview(mBGMInfo.positionLeft);
                }
            });
        });

    }

    /**
     * Stops playback when the view leaves the window, even without delete or confirm.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
        }

    }

    /**
     * Maps the 0.0–2.0 seek bar range to 0.0–1.0, e.g. 1.5 becomes 0.75.
     */
    private float getPlayVolume(float volume) {
        return volume / 2;
    }

    /**
     * Callbacks to the host. Volumes from onComplete are unhalved; those from preview and
     * audio-change callbacks are halved.
     */
    public interface OnBGMToolBarListener {
        void onComplete(float audioVolume, float musicVolume, boolean loop, Pair<Integer, Integer> range, long musicDuration);

        void onStartPreview(float volume);

        void onStopPreview(long position);

        void onDismiss();

        void onChangeAudioVolume(float volume);

        void onError();

        void onDelete();
    }

}
