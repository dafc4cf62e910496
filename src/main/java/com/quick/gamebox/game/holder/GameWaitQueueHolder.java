/*
 * Binds one video row of a waiting-queue list to a VideoModel and sets up its inline player. bind
 * fills the title, duration and view-count overlays, installs a callback that gates playback
 * behind a non-Wi-Fi confirmation, and configures the player through a GSYVideoOptionBuilder whose
 * callbacks hide the overlays once playback is prepared and restore them when it completes. The
 * confirmation flag is static, so a single confirm covers every holder. The player is given a
 * fixed size once, in the constructor.
 */
package com.quick.gamebox.game.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.CountFormatter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.video.VideoConfig;
import com.quick.gamebox.video.events.VideoModel;
import com.quick.gamebox.video.player.VideoPlayerView;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

public class GameWaitQueueHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private VideoPlayerView playerView;
    private TextView tagText;
    private TextView durationText;
    private TextView viewCountText;
    private TextView replayText;
    private RelativeLayout replayLayout;
    private GSYVideoOptionBuilder optionBuilder;
    private VideoModel videoModel;
    private String currentUrl;
    private Context context;
    private String logTag = "GameWaitQueueHolder";

    /**
     * Shared by all instances and set only by the dialog's confirm button, so after one
     * confirmation no later row prompts again while the class stays loaded.
     */
    private static boolean wifiWarned;

    private View containerView;

    public GameWaitQueueHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        optionBuilder = new GSYVideoOptionBuilder();
        playerView = itemView.findViewById(R.id.wait_video_item_player);
        containerView = itemView.findViewById(R.id.wait_video_item_container);
        durationText = itemView.findViewById(R.id.wait_video_duration_text);
        tagText = itemView.findViewById(R.id.wait_video_tag);
        viewCountText = (TextView) itemView.findViewById(R.id.wait_video_view_count);
        replayText = (TextView) itemView.findViewById(R.id.wait_replay_text);
        replayLayout = (RelativeLayout) itemView.findViewById(R.id.wait_replay);
        replayText.setOnClickListener(this);
        adjustLayoutParams();
    }

    /**
     * Sets the player to a fixed 359 by 200 dp. The computed width only decides whether the resize
     * happens and what gets logged.
     */
    private void adjustLayoutParams() {
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.common_video_list_margin);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // This subtracts the margins from the screen height, not the width; for example, a height
        // of 1920 with a 32 px margin gives 1856, and the log then shows h = 1044 (1856 × 0.5625).
        int width = screenHeight - 2 * margin;
        if (width > 0) {
            ViewGroup.LayoutParams containerParams = playerView.getLayoutParams();
            containerParams.height = ScreenUtils.dpToPx(200);
            containerParams.width = ScreenUtils.dpToPx(359);
            playerView.setLayoutParams(containerParams);
            Logger.logDebug(logTag, "initLayoutParam() [ w = %d, h = %d ]", width, (int) ((float) width * 0.5625F));
        }
    }

    /**
     * position feeds setPlayPosition below. The callbacks capture longtime from this call, so each
     * rebind installs fresh ones for the new model.
     */
    public void bind(int position, VideoModel videoModel) {
        this.videoModel = videoModel;
        Logger.logDebug(logTag, "onBind() videoModel = " + videoModel);
        String url = videoModel.url;
        String title = videoModel.title;
        String cover = videoModel.cover;
        int longtime = (int) videoModel.getDuration();

        // currentUrl is filled with the model's package name rather than the video URL.
        currentUrl = videoModel.getPackageName();
        Log.d("TTTTTTT",currentUrl);
        tagText.setText(title);
        // A non-positive duration hides the duration label instead of showing a zero time.
        if(longtime>0){
            String time1 = CommonUtil.stringForTime(longtime);
            durationText.setText(time1);
            durationText.setVisibility(View.VISIBLE);
        }else{
            durationText.setVisibility(View.GONE);
        }

        // A recycled row may still be showing the replay overlay from a finished video, so it is
        // hidden on every bind.
        replayLayout.setVisibility(View.GONE);

        viewCountText.setText(CountFormatter.formatCount(context, videoModel.getViewCount()));

        playerView.setVideoItem(videoModel);
        playerView.setCallback(new VideoPlayerView.VideoPlayerCallback() {
            @Override
            public void onWifiDialogRequested() {
                Logger.logDebug(logTag, "showWifiDialog() sIsNetworkNonWifiWarned = " + wifiWarned);

                // Without a network there is no point asking about mobile data, so a toast is
                // shown and the player is still told to start.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    showToast(R.string.vd_play_error_no_net);
                    playerView.startPlayLogic();
                    return;
                }

                // After an earlier confirm, playback starts without prompting again.
                if (wifiWarned) {
                    playerView.startPlayLogic();
                    return;
                }

                Context context = GameWaitQueueHolder.this.context;
                // The dialog needs an Activity context; with any other context nothing is shown
                // and playback does not start.
                if (context instanceof Activity) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.tips_not_wifi));
                    builder.setPositiveButton(context.getResources().getString(R.string.tips_not_wifi_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    wifiWarned = true;
                                    playerView.startPlayLogic();
                                }
                            });

                    // Cancel only dismisses the dialog, leaving wifiWarned false so the next play
                    // request asks again.
                    builder.setNegativeButton(context.getResources().getString(R.string.tips_not_wifi_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            }

            @Override
            public void onPlayingStateChanged(boolean playing) {

            }

            @Override
            public void onReleased() {
                // When the player is released, the duration label is shown again if the video has
                // a duration.
                if (durationText != null && longtime > 0) {
                    durationText.setVisibility(View.VISIBLE);
                }
            }
        });


        // The play tag and position identify this list item to the player. Touch gestures,
        // automatic rotation and the fullscreen animation are turned off.
        optionBuilder
                .setIsTouchWiget(false)
                .setSeekOnStart(videoModel.getSeekOnStart())
                .setUrl(url)
                .setVideoTitle(title)
                .setCacheWithPlay(VideoConfig.isCacheWithPlay())
                .setPlayTag(logTag)
                .setRotateViewAuto(false)
                .setShowFullAnimation(false)
                .setPlayPosition(position)
                .setVideoAllCallBack(new GSYSampleCallBack() {

                    @Override
                    public void onStartPrepared(String url, Object... objects) {
                        super.onStartPrepared(url, objects);
                        // The seek position is read from the holder's current model when
                        // preparation starts, not from the model captured at build time.
                        long seekOnStart = GameWaitQueueHolder.this.videoModel.getSeekOnStart();
                        playerView.setSeekOnStart(seekOnStart);
                    }

                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // Once the video is ready, every overlay is hidden so the playing picture
                        // is unobstructed; onAutoComplete brings them back.
                        durationText.setVisibility(View.GONE);
                        tagText.setVisibility(View.GONE);
                        viewCountText.setVisibility(View.GONE);
                        replayLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAutoComplete(String url, Object... objects) {
                        super.onAutoComplete(url, objects);
                        // Shows the overlays again, including the replay button. The duration label
                        // only returns if the video has a duration.
                        durationText.setVisibility(longtime > 0 ? View.VISIBLE : View.GONE);
                        tagText.setVisibility(View.VISIBLE);
                        viewCountText.setVisibility(View.VISIBLE);
                        replayLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                    }

                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {
                        super.onEnterFullscreen(url, objects);
                        // The first extra argument is cast to String and used as the title of the
                        // fullscreen player's title view.
                        if (playerView.getCurrentPlayer() instanceof VideoPlayerView) {
                            VideoPlayerView player
                                    = (VideoPlayerView) playerView.getCurrentPlayer();
                            String title = (String) objects[0];
                            player.getTitleTextView().setText(title);
                        }
                    }

                    @Override
                    public void onPlayError(String url, Object... objects) {
                        super.onPlayError(url, objects);
                        Log.d(logTag, "onPlayError" + url);
                        // The error toast is posted through ThreadUtils onto the UI thread instead
                        // of being shown directly inside the callback.
                        ThreadUtils.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(R.string.vd_play_error_common);
                            }
                        });
                    }

                    @Override
                    public void onClickStartError(String url, Object... objects) {
                        super.onClickStartError(url, objects);
                        Log.d(logTag, "onClickStartError");
                        ThreadUtils.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(R.string.vd_play_error_common);
                            }
                        });
                    }

                    @Override
                    public void onClickStartIcon(String url, Object... objects) {
                        super.onClickStartIcon(url, objects);
                        Log.d(logTag, "onClickStartIcon");
                    }
                }).build(playerView);


        // When the model has no cover, the video URL itself is passed as the thumbnail source;
        // either way a default icon is the fallback.
        if (!TextUtils.isEmpty(cover)) {
            playerView.loadThumbnail(cover, R.mipmap.gb_def_app_icon);
        }else {
            playerView.loadThumbnail(url, R.mipmap.gb_def_app_icon);
        }


        // The fullscreen button is hidden on every bind, so playback stays inline within the row.
        playerView.getFullscreenButton().setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {
    }


    /**
     * The message is resolved from the holder's own context.
     */
    private void showToast(int resId) {
        ToastUtils.showToast(context.getString(resId));
    }
}
