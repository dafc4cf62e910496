/*
 * Shows play/pause, current and total time, a section-marked seek bar and a full-screen button for
 * a MergeRender attached through bind. Playback drives the view through the render's progress
 * listener, which moves the bar and the time label. A user drag goes the other way, through
 * onProgressChanged into MergeRender.seekTo. A status listener swaps the play button icon, and
 * updateControllerMaxProgressWhenDurationChange has to be called again whenever the render's
 * length changes so the bar's max, its section marks and the total label stay in step.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.Analytics;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.ProgressListener;

import java.util.Formatter;
import java.util.Locale;

/**
 * 视频控制器界面
 */
public class MergeVideoImageController extends MergeMediaController implements SeekBar.OnSeekBarChangeListener, IMergeMediaController {

    private ImageView mPlayBtn;
    private TextView mCurTime;
    private TextView mTotalTime;
    private SectionMarkSeekBar mSeekBar;
    private ImageView mFullScreenBtn;
    private View mControllerMask;
    /**
     * Outside listener that is told of every seek bar change, whether the user made it or code set
     * it.
     */
    private ProgressListener mProgressListener;
    private MergeRender mMergeRender;
    public Context mContext;

    /**
     * Shared by every stringForTime call instead of allocating per update; stringForTime clears it
     * before each use.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    public MergeVideoImageController(Context context) {
        this(context, null);
    }

    public MergeVideoImageController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeVideoImageController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        setFitsSystemWindows(true);
        initView();
    }

    protected void initView() {
        inflate(mContext, R.layout.durec_merge_video_and_image_controller, this);
        mPlayBtn = findViewById(R.id.merge_media_controller_play_btn);
        mPlayBtn.setOnClickListener(v -> {
            Analytics.getInstance().logEvent("recoder_editpage_play_click");
            if (mMergeRender != null) {
                // The status is asked of the render on every click rather than cached in this
                // view.
                int status = mMergeRender.getStatus();
                // 2: 播放中, 1: 暂停, 0: 就绪
                if (status == 2) {
                    mMergeRender.pause();
                    mMergeRender.updateItemTimeByPlayer();
                } else if (status == 1) {
                    mMergeRender.start();
                } else if (status == 0) {
                    mMergeRender.start();
                }
            }
        });
        mCurTime = findViewById(R.id.merge_media_controller_cur_time);
        mTotalTime = findViewById(R.id.merge_media_controller_total_time);
        mSeekBar = findViewById(R.id.merge_media_controller_progress);
        mSeekBar.setOnSeekBarChangeListener(this);
        mFullScreenBtn = findViewById(R.id.merge_media_controller_full_screen);
        mControllerMask = findViewById(R.id.merge_media_controller_mask);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The outside listener is told before the fromUser check, so it also sees the changes that
        // playback makes through setProgress.
        if (mProgressListener != null) {
            mProgressListener.onProgress(progress, fromUser);
        }

        //如果不是手动拖动进度条，直接返回
        if (!fromUser) {
            // Code-driven changes come from the render's own progress callback, and seeking on
            // them would feed the render's position back into it.
            return;
        }

        // Drag values outside 0..max are dropped without seeking.
        if (progress < 0 || progress > mSeekBar.getMax()) {
            return;
        }
        //更新进度条位置
        if (mMergeRender == null) {
            return;
        }
        mMergeRender.seekTo(progress);
        // The label is set at once here rather than waiting for the render's next progress
        // callback.
        mCurTime.setText(stringForTime(progress));
    }

    @Override
    public void bind(MergeRender render) {
        // render must be non-null, since its methods are called right away.
        mMergeRender = render;

        // setProgress here reaches onProgressChanged with fromUser false, so playback updates the
        // UI without seeking back.
        mMergeRender.setProgressListener((currentPosition, userSeek) -> {
            // 更新进度条
            mCurTime.setText(stringForTime(currentPosition));
            mSeekBar.setProgress(currentPosition);
        });

        RecorderLog.logInfo("MergeRender", "render.getMaxProgress():" + mMergeRender.getMaxProgress());
        updateControllerMaxProgressWhenDurationChange();

        //根据播放状态切换播放按钮图标
        mMergeRender.addStatusListener(status -> {
            if (status == 2) {
                mPlayBtn.setImageResource(R.drawable.durec_video_edit_controller_pause_selector);
            } else if (status == 1) {
                mPlayBtn.setImageResource(R.drawable.durec_video_edit_controller_play_selector);
            } else if (status == 0) {
                mPlayBtn.setImageResource(R.drawable.durec_video_edit_controller_play_selector);
            }
        });
        // Syncs the bar and the current-time label to where the render already is, without waiting
        // for a progress callback.
        seekTo((int) mMergeRender.getCurrentProgress());
    }

    @Override
    public void updateControllerMaxProgressWhenDurationChange() {
        if (mMergeRender == null) {
            return;
        }
        // The render's length is cast to int; progress values share this unit, which stringForTime
        // reads as milliseconds.
        mSeekBar.setMax((int) mMergeRender.getMaxProgress());
        // The per-item lengths become the marks drawn by SectionMarkSeekBar.
        mSeekBar.setSectionList(mMergeRender.getItemMaxProgressList());
        mTotalTime.setText(stringForTime((int) mMergeRender.getMaxProgress()));
    }

    @Override
    public void setControllerEnable(boolean enable) {
        // Enabling hides the mask; disabling makes it visible.
        int visibility = enable ? GONE : VISIBLE;
        if (mControllerMask.getVisibility() != visibility) {
            mControllerMask.setVisibility(visibility);
        }
    }

    @Override
    public void seekTo(int progress) {
        // Only the view moves; the render is not asked to seek, and this setProgress reaches
        // onProgressChanged with fromUser false.
        mSeekBar.setProgress(progress);
        mCurTime.setText(stringForTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setOnFullScreenClickListener(OnClickListener listener) {
        // A null listener is ignored, so any earlier listener stays in place.
        if (listener != null) {
            mFullScreenBtn.setOnClickListener(listener);
        }
    }

    public void setOnProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * 格式化时间字符串
     */
    private String stringForTime(int timeMs) {
        // Splits milliseconds into hours, minutes, seconds and a tenths digit: 3723456 gives 1, 2,
        // 3, 4 and prints "1:02:03.4"; 65432 prints "01:05.4".
        int totalMillis = timeMs;
        int mseconds  = totalMillis / 100  % 10;
        int totalSeconds = totalMillis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Formatter appends to mFormatBuilder, so without clearing it first, earlier text would
        // stay in the result.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, mseconds).toString();
        } else {
            return mFormatter.format("%02d:%02d.%1d", minutes, seconds, mseconds).toString();
        }
    }
}
