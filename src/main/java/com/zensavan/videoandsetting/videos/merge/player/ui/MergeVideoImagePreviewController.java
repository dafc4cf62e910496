/*
 * Preview overlay with back, save and play/pause buttons, a plain seek bar and time labels, tied
 * to a MergeRender through bind. The render's progress callback moves the bar and the current-time
 * label, and user drags call MergeRender.seekTo. A status listener stores the last status in
 * mStatus and swaps the pause icon, and the play/pause click acts on that cached value.
 * setButtonsEnable and hideSaveButton hide controls with INVISIBLE, so the layout keeps their
 * space.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;

import java.util.Formatter;
import java.util.Locale;

public class MergeVideoImagePreviewController extends MergeMediaController implements SeekBar.OnSeekBarChangeListener, IMergeMediaController {

    private TextView mSaveButton;
    private ImageView mBackButton;
    private ImageView mPauseButton;
    private SeekBar mSeekBar;
    private TextView mPlayTime;
    private TextView mTotalTime;
    private MergeRender mMergeRender;
    /**
     * Last status reported by the render; it stays 0 until the first status callback, so a click
     * before then calls start.
     */
    private int mStatus;

    public Context mContext;

    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    public MergeVideoImagePreviewController(Context context) {
        this(context, null);
    }

    public MergeVideoImagePreviewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeVideoImagePreviewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        setFitsSystemWindows(true);
        initView();
    }

    protected void initView() {
        inflate(mContext, R.layout.durec_video_edit_preview_controller_layout, this);
        mBackButton = findViewById(R.id.media_controller_back);
        mSaveButton = findViewById(R.id.media_controller_save);
        mPauseButton = findViewById(R.id.media_controller_pause);
        mPauseButton.setOnClickListener(v -> {
            if (mMergeRender != null) {
                // 2: 播放中, 1: 暂停, 0: 就绪
                if (mStatus == 2) {
                    mMergeRender.pause();
                    mMergeRender.updateItemTimeByPlayer();
                } else if (mStatus == 1) {
                    mMergeRender.start();
                } else if (mStatus == 0) {
                    mMergeRender.start();
                }
            }
        });
        mSeekBar = findViewById(R.id.media_controller_progress);
        mSeekBar.setOnSeekBarChangeListener(this);
        mPlayTime = findViewById(R.id.media_controller_cur_time);
        mTotalTime = findViewById(R.id.media_controller_total_time);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //如果不是手动拖动进度条，直接返回
        if (!fromUser) {
            // The code-driven setProgress in the progress callback also arrives here; returning
            // avoids seeking the render back to its own position.
            return;
        }

        // Drag values outside 0..max are dropped.
        if (progress < 0 || progress > mSeekBar.getMax()) {
            return;
        }
        //更新进度条位置
        if (mMergeRender == null) {
            return;
        }
        mMergeRender.seekTo(progress);
        // The label is updated at once instead of waiting for the render's next progress callback.
        mPlayTime.setText(stringForTime(progress));
    }

    @Override
    public void bind(MergeRender render) {
        // render must be non-null; bind sets the bar max and the total time once, with no section
        // marks and no sync to the current position.
        mMergeRender = render;

        mMergeRender.setProgressListener((currentPosition, userSeek) -> {
            // 更新进度条
            mPlayTime.setText(stringForTime(currentPosition));
            // This reaches onProgressChanged with fromUser false, which returns early.
            mSeekBar.setProgress(currentPosition);
        });
        // The render's length is cast to int and read as milliseconds by stringForTime.
        mSeekBar.setMax((int) mMergeRender.getMaxProgress());
        mTotalTime.setText(stringForTime((int) mMergeRender.getMaxProgress()));
        mMergeRender.addStatusListener(status -> {
            // Stored for any status value; a value other than 0, 1 or 2 changes no icon and makes
            // the next click do nothing.
            mStatus = status;
            if (status == 2) {
                mPauseButton.setImageResource(R.drawable.durec_media_controller_pause_selector);
            } else if (status == 1) {
                mPauseButton.setImageResource(R.drawable.durec_media_controller_play_selector);
            } else if (status == 0) {
                mPauseButton.setImageResource(R.drawable.durec_media_controller_play_selector);
            }
        });
    }

    @Override
    public void seekTo(int progress) {

    }

    public void setOnBackClickListener(OnClickListener listener) {
        // A null listener is ignored, leaving any earlier listener in place.
        if (listener != null) {
            mBackButton.setOnClickListener(listener);
        }
    }

    public void setOnSaveClickListener(OnClickListener listener) {
        if (listener != null) {
            mSaveButton.setOnClickListener(listener);
        }
    }

    public void hideSaveButton() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        mSaveButton.setVisibility(INVISIBLE);
    }

    /**
     * 格式化时间字符串
     */
    private String stringForTime(int timeMs) {
        // Same split down to a tenths digit: 125900 ms gives minutes 2, seconds 5 and tenths 9,
        // printed "02:05.9".
        int totalMillis = timeMs;
        int mseconds  = totalMillis / 100  % 10;
        int totalSeconds = totalMillis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Cleared first because the Formatter appends to this shared builder.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, mseconds).toString();
        } else {
            return mFormatter.format("%02d:%02d.%1d", minutes, seconds, mseconds).toString();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setSaveButtonText(String text) {
        if (mSaveButton != null) {
            mSaveButton.setText(text);
        }
    }

    public void setButtonsEnable(boolean enable) {
        // Only the buttons and the bar toggle; the time labels keep their visibility.
        if (enable) {
            mSaveButton.setVisibility(VISIBLE);
            mSeekBar.setVisibility(VISIBLE);
            mBackButton.setVisibility(VISIBLE);
            mPauseButton.setVisibility(VISIBLE);
        } else {
            mSaveButton.setVisibility(INVISIBLE);
            mSeekBar.setVisibility(INVISIBLE);
            mBackButton.setVisibility(INVISIBLE);
            mPauseButton.setVisibility(INVISIBLE);
        }
    }
}
