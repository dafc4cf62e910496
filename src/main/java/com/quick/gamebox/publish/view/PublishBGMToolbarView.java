/*
 * Runs the background-music editing toolbar. bind() stores the snippet's path and volumes, builds
 * a BGMPlayer, wires two 0–200 volume seek bars and the range picker, then prepares the player on
 * a background thread. The preview button is enabled only once prepare() succeeds. Preview
 * toggling, delete and confirm first pause playback and report through PlaybackListener; delete
 * and confirm then stop the player and fire onStop. Prepare results and playback completion are
 * posted back with ThreadHelper.runOnMain before any view is touched. bind() must run before any
 * preview or loop change, because those calls use the player directly.
 */
package com.quick.gamebox.publish.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.player.audio.BGMPlayer;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.view.FontTextView;
import com.zensavan.view.ToastUtil;

public class PublishBGMToolbarView extends ConstraintLayout implements View.OnClickListener {
    private Context context;
    private MusicSnippetInfo snippetInfo;

    private ImageView deleteButton;
    private ImageView confirmButton;
    private PublishBGMRangePickView rangePickView;
    private SeekBar musicSeekBar;

    private View audioContainer;
    private SeekBar audioSeekBar;

    private CheckBox loopCheckBox;
    private TextView previewButton;
    private FontTextView progressText;

    private PlaybackListener listener;
    private BGMPlayer player;

    /**
     * Volumes are held as seek-bar progress / 100, so each ranges over 0..2. They are halved by
     * toSeekVolume before reaching the player, but onConfirm receives them unhalved.
     */
    private float audioVolume;
    private float musicVolume;

    private String musicPath;
    private boolean loop;
    /**
     * Decides whether the audio slider is shown and whether confirmBgm re-reads it; when false,
     * audioVolume keeps the value given to bind().
     */
    private boolean hasAudioTrack;

    public PublishBGMToolbarView(Context context) {
        this(context, null);
    }

    public PublishBGMToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishBGMToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.edit_bgm_toolbar_layout, this);
        deleteButton = (ImageView) findViewById(R.id.merge_bgm_toolbar_delete);
        confirmButton = (ImageView) findViewById(R.id.merge_bgm_toolbar_confirm);
        rangePickView = (PublishBGMRangePickView) findViewById(R.id.merge_bgm_toolbar_range_pick);
        musicSeekBar = (SeekBar) findViewById(R.id.merge_bgm_toolbar_music_seek_bar);
        audioContainer = findViewById(R.id.merge_bgm_toolbar_audio_container);
        audioSeekBar = (SeekBar) findViewById(R.id.merge_bgm_toolbar_audio_seek_bar);
        loopCheckBox = (CheckBox) findViewById(R.id.merge_bgm_toolbar_checkbox);
        previewButton = (TextView) findViewById(R.id.merge_bgm_toolbar_preview);
        progressText = (FontTextView) findViewById(R.id.merge_bgm_toolbar_music_progress);

        deleteButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        loopCheckBox.setOnCheckedChangeListener(this::onLoopChanged);
        // Loop starts true here; bind() sets it to true again and syncs the checkbox.
        loop = true;

        // A click on the picker itself removes the music, the same as the delete button.
        rangePickView.setOnClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteBgm();
            }
        });
    }

    /**
     * Updates both the flag that confirmBgm reports and the player's loop mode, so the player must
     * already exist. bind() creates it before calling setChecked.
     */
    private void onLoopChanged(CompoundButton buttonView, boolean loop) {
        this.loop = loop;
        player.setLoop(loop);
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            deleteBgm();
            if (rangePickView != null) {
                boolean b = rangePickView.isTrimming;
            }
        } else if (v == confirmButton) {
            confirmBgm();
            if (rangePickView != null) {
                boolean b = rangePickView.isTrimming;
            }
        } else if (v == previewButton) {
            togglePreview();
        }
    }

    private void deleteBgm() {
        pausePreview();
        if (listener != null) {
            listener.onDelete();
        }
        stopPlayer();
    }

    /**
     * An empty or inverted range shows a toast and returns with the player paused but not stopped.
     * For example, range (2000, 2000) gives a duration of 0. Otherwise, slider progress 150 is
     * reported as music volume 1.5.
     */
    private void confirmBgm() {
        pausePreview();
        Pair<Integer, Integer> range = rangePickView.getRange();
        int rangeDuration = range.second - range.first;
        if (rangeDuration <= 0) {
            ToastUtil.showLongToast(R.string.durec_music_duration_limit_prompt);
            return;
        }
        if (hasAudioTrack) {
            audioVolume = audioSeekBar.getProgress() / 100.f;
            musicVolume = musicSeekBar.getProgress() / 100.f;
        } else {
            musicVolume = musicSeekBar.getProgress() / 100.f;
        }
        if (listener != null) {
            listener.onConfirm(audioVolume, musicVolume, loop, range, rangePickView.getMusicDurationMs());
        }
        stopPlayer();
    }

    private void togglePreview() {
        if (player.isPlaying()) {
            pausePreview();
        } else {
            startPreview();
        }
    }

    /**
     * Applies the currently picked range before seeking and starting, so range edits made after
     * preparation take effect. The picker stays disabled while playing; pausePreview and
     * resetControls enable it again.
     */
    private void startPreview() {
        player.setRange(rangePickView.getRange());
        player.seekTo(0);
        player.start();
        rangePickView.setEnabled(false);
        previewButton.setText(R.string.durec_common_stop);
        if (listener != null) {
            // The host gets the halved audio level: progress 100 becomes 1.0 and then 0.5.
            listener.onPreviewStart(toSeekVolume(audioSeekBar.getProgress() / 100.f));
        }
    }

    /**
     * Does nothing unless the player is playing, which lets delete and confirm call it
     * unconditionally. It reports snippetInfo.positionLeft, so bind() must have run first.
     */
    public void pausePreview() {
        if (player != null && player.isPlaying()) {
            player.pause();
            rangePickView.setEnabled(true);
            previewButton.setText(R.string.durec_common_preview);
            if (listener != null) {
                listener.onPreviewPause(snippetInfo.positionLeft);
            }
        }
    }

    /**
     * Fires onStop even when no player exists; it also runs after a failed prepare.
     */
    private void stopPlayer() {
        if (player != null) {
            player.stop();
        }
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Order matters here. musicVolume must be set before createPlayer reads it, and setRange must
     * store the range in the picker before prepareInBackground reads it back.
     */
    public void bind(float audioVolume, boolean hasAudioTrack, MusicSnippetInfo snippetInfo, PlaybackListener listener) {
        this.snippetInfo = snippetInfo;
        this.audioVolume = audioVolume;
        this.hasAudioTrack = hasAudioTrack;

        musicPath = snippetInfo.musicPath;
        musicVolume = snippetInfo.musicVolume;
        loop = true;
        this.listener = listener;
        createPlayer();

        musicSeekBar.setMax(200);
        // A bound musicVolume of 0.8 becomes progress 80, and the label below reads "80.0%"
        // because a float is concatenated.
        musicSeekBar.setProgress((int) (musicVolume * 100));
        progressText.setText(musicVolume * 100 + "%");
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live changes reach the player and the picker halved: progress 120 becomes 1.2
                // and then 0.6.
                float volume = progress / 100.f;
                player.setVolume(toSeekVolume(volume));
                rangePickView.setAudioVolume(toSeekVolume(volume));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressText.setText(toSeekVolume(seekBar.getProgress() * 2) + "%");

            }
        });

        audioSeekBar.setMax(200);
        audioSeekBar.setProgress((int) (this.audioVolume * 100));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, as a halved volume, so programmatic progress
                // changes produce no callback.
                if (fromUser && PublishBGMToolbarView.this.listener != null) {
                    PublishBGMToolbarView.this.listener.onAudioVolumeChanged(toSeekVolume(progress / 100.f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        audioContainer.setVisibility(hasAudioTrack ? VISIBLE : GONE);
        rangePickView.setDataSource(musicPath);
        rangePickView.setAudioVolume(toSeekVolume(musicVolume));
        rangePickView.setRange(new Pair<>((int) snippetInfo.musicStartTime, (int) snippetInfo.musicEndTime));
        loopCheckBox.setChecked(loop);

        // Preparing the player runs off the main thread. The preview stays disabled until the
        // player is prepared; the result is posted back to the main thread.
        previewButton.setEnabled(false);
        prepareInBackground();
    }

    private void prepareInBackground() {
        // Reads the range that setRange() above has already stored in the picker, on the main
        // thread.
        Pair<Integer, Integer> range = rangePickView.getRange();
        // The range is captured on the main thread and handed to the worker, which touches only
        // the player and posts any view changes back.
        new Thread(() -> prepareAudio(range), "BGM Thread").start();
    }

    private void prepareAudio(Pair<Integer, Integer> range) {
        player.setDataSource(musicPath);
        player.setRange(range);
        player.setVolume(toSeekVolume(musicVolume));
        // On failure the preview button stays disabled, the host gets onPrepareFailed and the
        // player is stopped. On success only the preview button is enabled.
        if (!player.prepare()) {
            ThreadHelper.runOnMain(() -> notifyPrepareFailed());
        } else {
            ThreadHelper.runOnMain(() -> previewButton.setEnabled(true));
        }
    }

    private void notifyPrepareFailed() {
        if (listener != null) {
            listener.onPrepareFailed();
        }
        stopPlayer();
    }

    /**
     * A new player is created on each bind. Looping starts on, matching the loop flag that bind()
     * sets.
     */
    private void createPlayer() {
        player = new BGMPlayer();
        player.setVolume(toSeekVolume(musicVolume));
        player.setLoop(true);
        player.setOnCompletionListener(player -> onPlayerCompletion(player));
    }

    private void onPlayerCompletion(BGMPlayer player) {
        // Uses the field rather than the callback argument, then defers the view updates to the
        // main thread.
        if (this.player.isPlaying()) {
            this.player.pause();
        }
        ThreadHelper.runOnMain(() -> resetControls());
    }

    /**
     * Unlike pausePreview, this also enables the preview button again and reports positionLeft
     * without checking whether the player is playing.
     */
    private void resetControls() {
        rangePickView.setEnabled(true);
        previewButton.setEnabled(true);
        previewButton.setText(R.string.durec_common_preview);
        if (listener != null) {
            listener.onPreviewPause(snippetInfo.positionLeft);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null) {
            player.stop();
        }
    }

    // Seek bars run from 0 to 200, so progress / 100 spans 0..2; halve it for a 0..1 volume.
    private float toSeekVolume(float progress) {
        return progress / 2;
    }

    /**
     * onPreviewStart and onAudioVolumeChanged carry halved 0..1 volumes, while onConfirm carries
     * the unhalved 0..2 values.
     */
    public interface PlaybackListener {
        void onDelete();

        void onPreviewStart(float audioVolume);

        void onConfirm(float audioVolume, float musicVolume, boolean loop, Pair<Integer, Integer> range, long durationMs);

        void onPreviewPause(long progressMs);

        void onStop();

        void onAudioVolumeChanged(float volume);

        void onPrepareFailed();
    }
}
