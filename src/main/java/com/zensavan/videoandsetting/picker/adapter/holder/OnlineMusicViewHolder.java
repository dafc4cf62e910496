/*
 * Renders one online audio row: a name, a play button swapped with a loading spinner, an add
 * button swapped with a download spinner, and a download progress bar. Binding casts the item to
 * AudioInfo, resets the download views, and redraws both controls from the item's playback and
 * download states. Clicks report the category index, row position and item through
 * OnMusicSelectedListener with the online flag true. Play clicks are debounced with one static
 * timestamp shared by every instance.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

public class OnlineMusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = "OnlineMusicViewHolder";

    private TextView audioName;
    private ImageView playBtn;
    private ImageView addBtn;
    private ProgressBar playLoading;
    private ProgressBar addLoading;
    private ProgressBar downloadProgressBar;
    private AudioInfo audioInfo;
    private int position;
    private int categoryIndex;
    private OnMusicSelectedListener mOnMusicSelectedListener;

    private static final long CLICK_INTERVAL_LIMIT = 300;
    /**
     * Static, so a play click on any online row within 300 ms of the last accepted one is ignored.
     */
    private static long mClickTime = 0;


    public OnlineMusicViewHolder(View itemView) {
        super(itemView);
        audioName = itemView.findViewById(R.id.audio_name);
        playBtn = itemView.findViewById(R.id.audio_play);
        addBtn = itemView.findViewById(R.id.audio_add);
        playLoading = itemView.findViewById(R.id.audio_play_loading);
        addLoading = itemView.findViewById(R.id.audio_add_loading);
        downloadProgressBar = itemView.findViewById(R.id.audio_download);
    }

    public void onBindViewHolder(MediaItem audioItem, int position, int activitedIndex){
        // a click on the row acts as a click on the play button
        itemView.setOnClickListener(v -> {
            playBtn.performClick();
        });
        // The item must be an AudioInfo, otherwise the cast throws ClassCastException.
        this.audioInfo = (AudioInfo) audioItem;
        this.position = position;
        this.categoryIndex = activitedIndex;
        // The progress bar and add spinner are reset first because RecyclerView reuses holders,
        // which may still show another row's download; initDownloadState then overrides them.
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(0);
        audioName.setText(audioInfo.getName());
        addLoading.setVisibility(View.GONE);
        playBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        initPlayBtnState(this.audioInfo);
        initDownloadState();
    }

    private void initPlayBtnState(AudioInfo audioInfo) {
        // PREPARED shows the spinner in place of play; PLAYING shows the pause icon, and STOPPED
        // or ERROR the play icon.
        if (audioInfo.getState() == AudioInfo.State.PREPARED) {
            showLoading(playBtn, playLoading, true);
        } else if (audioInfo.getState() == AudioInfo.State.PLAYING) {
            showLoading(playBtn, playLoading, false);
            playBtn.setImageResource(R.drawable.durec_music_select_pause_selector);
        } else if (audioInfo.getState() == AudioInfo.State.STOPPED || audioInfo.getState() == AudioInfo.State.ERROR) {
            showLoading(playBtn, playLoading, false);
            playBtn.setImageResource(R.drawable.durec_music_select_play_selector);
        }
    }

    private void initDownloadState() {
        // PREPARED swaps the add button for its spinner; DOWNLOADING shows the stored progress, so
        // a progress of 40 fills the bar to 40 of its maximum; COMPLETED clears the bar back to 0.
        if (audioInfo.getDownloadState() == AudioInfo.DownloadState.PREPARED) {
            showLoading(addBtn, addLoading,true);
        } else if(audioInfo.getDownloadState() == AudioInfo.DownloadState.DOWNLOADING) {
            showLoading(addBtn, addLoading,false);
            downloadProgressBar.setProgress(audioInfo.getDownloadProgress());
        } else if (audioInfo.getDownloadState() == AudioInfo.DownloadState.COMPLETED) {
            showLoading(addBtn, addLoading,false);
            downloadProgressBar.setProgress(0);
        }
    }

    private void showLoading(View playBtn, View playLoading, Boolean isShow) {
        playLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
        playBtn.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == addBtn) {
            addBtnClickEvent();
        } else if (v == playBtn) {
            playBtnClickEvent();
        }
    }

    private void addBtnClickEvent() {
        if (mOnMusicSelectedListener != null) {
            // categoryIndex goes in the pos argument and position in the index argument.
            mOnMusicSelectedListener.onSelected(true, categoryIndex,position,audioInfo);
        }
    }

    private void playBtnClickEvent() {
        // ignore clicks that follow the previous one too quickly
        long nowTime = System.currentTimeMillis();
        // Rejected clicks leave mClickTime unchanged, so the 300 ms window counts from the last
        // accepted click, not the last tap.
        if (nowTime - mClickTime < CLICK_INTERVAL_LIMIT) {
            RecorderLog.logInfo(TAG, "click frequently!");
            return;
        }
        mClickTime = nowTime;
        if (mOnMusicSelectedListener != null) {
            mOnMusicSelectedListener.onPlay(true, categoryIndex, position, audioInfo);
        }
    }

    //设置选中音乐监听
    public void setOnMusicSelectedListener(OnMusicSelectedListener mOnMusicSelectedListener) {
        this.mOnMusicSelectedListener = mOnMusicSelectedListener;
    }

}
