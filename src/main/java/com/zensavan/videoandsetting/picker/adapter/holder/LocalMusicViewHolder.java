/*
 * Renders one local audio row with a name, a play button that swaps with a loading spinner, and an
 * add button. onBindViewHolder stores the AudioInfo, its row position and directory index, then
 * draws the play control from the item's playback state. Play and add clicks report those values
 * through OnMusicSelectedListener with the online flag false. Play clicks share one static
 * timestamp across all instances, so rapid taps on any rows are debounced together.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.data.AudioInfo;

public class LocalMusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private static final String TAG = "LocalMusic";

    private TextView audioName;
    private ImageView playBtn;
    private ImageView addBtn;
    private ProgressBar playLoading;
    private LinearLayout parentView;
    private AudioInfo audioInfo;
    private int position;
    private int directoryIndex;
    /**
     * While null, play and add clicks do nothing beyond the debounce check.
     */
    private OnMusicSelectedListener mOnMusicSelectedListener;

    private static final long CLICK_INTERVAL_LIMIT = 300;
    /**
     * Static, so it holds the time of the last accepted play click across every instance of this
     * class.
     */
    private static long mClickTime = 0;
    //设置选中音乐监听

    public void setOnMusicSelectedListener(OnMusicSelectedListener mOnMusicSelectedListener) {
        this.mOnMusicSelectedListener = mOnMusicSelectedListener;
    }

    public LocalMusicViewHolder(View itemView) {
        super(itemView);
        audioName = itemView.findViewById(R.id.audio_name);
        playBtn = itemView.findViewById(R.id.audio_play);
        addBtn = itemView.findViewById(R.id.audio_add);
        playLoading = itemView.findViewById(R.id.audio_play_loading);
        parentView = itemView.findViewById(R.id.parentView);
    }

    public void onBindViewHolder(AudioInfo audioInfo, int position, int activitedIndex) {
        // a click on the row acts as a click on the play button
        itemView.setOnClickListener(v -> {
            playBtn.performClick();
        });
        this.audioInfo = audioInfo;
        this.position = position;
        this.directoryIndex = activitedIndex;
        audioName.setText(audioInfo.getName());
        playBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        // The play control shows the state at bind time only; later state changes appear after the
        // row is rebound.
        initPlayBtnState(this.audioInfo);
    }

    private void initPlayBtnState(AudioInfo audioInfo) {
        // PREPARED shows only the spinner; PLAYING and STOPPED or ERROR hide it and pick the pause
        // or play icon. Any other state leaves the views as the last bind set them.
        if (audioInfo.getState() == AudioInfo.State.PREPARED) {
            showLoading(playBtn, playLoading, true);
        } else if (audioInfo.getState() == AudioInfo.State.PLAYING) {
            showLoading(playBtn, playLoading, false);
            playBtn.setImageResource(R.drawable.durec_music_select_pause_selector);
        } else if (audioInfo.getState() == AudioInfo.State.STOPPED || audioInfo.getState() == AudioInfo.State.ERROR) {
            showLoading(playBtn, playLoading, false);
            playBtn.setImageResource(R.drawable.durec_music_play);
        }
    }

    private void showLoading(View playBtn, View playLoading, Boolean isShow) {
        // Exactly one of the spinner and the button is visible at a time.
        playLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
        playBtn.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == addBtn) {
            onAddBtnClick();
        } else if (v == playBtn) {
            onPlayBtnClick();
        }
    }

    private void onAddBtnClick() {
        if (mOnMusicSelectedListener != null) {
            // directoryIndex goes in the pos argument and the row position in the index argument.
            mOnMusicSelectedListener.onSelected(false, directoryIndex, position, audioInfo);
        }
    }

    private void onPlayBtnClick() {
        // ignore clicks that follow the previous one too quickly
        long nowTime = System.currentTimeMillis();
        // Example: an accepted click at 1000 ms blocks clicks until 1300 ms; one at 1250 ms is
        // dropped and does not move mClickTime, so a click at 1300 ms is accepted.
        if (nowTime - mClickTime < CLICK_INTERVAL_LIMIT) {
            RecorderLog.logInfo(TAG, "click frequently!");
            return;
        }
        mClickTime = nowTime;
        if (mOnMusicSelectedListener != null) {
            mOnMusicSelectedListener.onPlay(false, directoryIndex, position, audioInfo);
        }

    }
}
