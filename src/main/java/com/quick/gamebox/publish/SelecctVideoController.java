/*
 * Media controller view for a video preview, with a play button, current and total time labels and
 * a section-mark seek bar, all inflated into itself. The getter overrides hand these views to
 * BaseMediaController; getPauseButton returns null and isNeed100Ms returns false. stringForTime
 * formats the times with tenths of a second. Play taps go to a registered PlayBtnListener, and the
 * owner calls setPlayState to switch the icon.
 */
package com.quick.gamebox.publish;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.videoandsetting.player.controller.BaseMediaController;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.ProgressListener;
import com.zensavan.videoandsetting.videos.merge.player.ui.SectionMarkSeekBar;

import java.util.Formatter;
import java.util.Locale;

public class SelecctVideoController extends BaseMediaController {
    /**
     * The shorter constructors pass null attributes and style 0 on to the full one.
     */
    public SelecctVideoController(Context context) {
        this(context, null);
    }

    public SelecctVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The Formatter writes into mFormatBuilder, which stringForTime clears before each use. The
     * layout is inflated last, after the formatter exists.
     */
    public SelecctVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        setFitsSystemWindows(true);
        initView();
    }

    private ImageView playButton;
    private TextView curTimeText, totalTimeText;
    private SectionMarkSeekBar progressBar;
    private Context mContext;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private ProgressListener progressListener;
    private PlayBtnListener playBtnListener;

    private void initView() {
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.view_select_video_controll, this);
        playButton = v.findViewById(R.id.select_media_controller_play_btn);
        curTimeText = v.findViewById(R.id.select_media_controller_cur_time);
        totalTimeText = v.findViewById(R.id.select_media_controller_total_time);
        progressBar = v.findViewById(R.id.select_media_controller_progress);
        playButton.setOnClickListener(view -> {
            onPlayButtonClick(view);
        });
    }

    /**
     * With no listener set, a tap does nothing. The icon is not changed here; the owner must call
     * setPlayState.
     */
    private void onPlayButtonClick(View view) {
        if (playBtnListener != null) {
            playBtnListener.playBtn();
        }
    }

    public interface PlayBtnListener {
        void playBtn();
    }

    public void setOnProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * true shows the pause icon and false the play icon.
     */
    public void setPlayState(boolean playing) {
        int res = playing ? com.zensavan.R.drawable.durec_edit_pause_btn_normal
                : com.zensavan.R.drawable.durec_edit_play_btn_normal;
        playButton.setImageResource(res);
    }

    public void setPlayBtnListener(PlayBtnListener playBtnListener) {
        this.playBtnListener = playBtnListener;
    }

    @Override
    public String stringForTime(int timeMs) {
        // Tenths come from timeMs / 100 mod 10. For 83,456 ms that is 834 → 4, and 83 seconds → 1
        // min 23 s, giving "01:23.4". 3,723,000 ms includes an hour and gives "1:02:03.0".
        int totalMillSeconds = timeMs / 100;
        int mms = totalMillSeconds % 10;
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // The Formatter appends to the shared builder, so without this reset each call would also
        // return all earlier strings.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, mms)
                    .toString();
        } else {
            return mFormatter.format("%02d:%02d.%1d", minutes, seconds, mms)
                    .toString();
        }
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeText;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return curTimeText;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    @Override
    protected ImageView getPauseButton() {
        // This controller supplies no separate pause button; setPlayState drives playButton's icon
        // instead.
        return null;
    }

    @Override
    protected boolean isNeed100Ms() {
        return false;
    }
}
