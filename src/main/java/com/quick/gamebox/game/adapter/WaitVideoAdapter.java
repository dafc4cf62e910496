/*
 * Shows a ViewPager of videos, each page holding a VideoPlayerView with title, duration and view
 * count laid over a thumbnail. instantiateItem inflates a page once per position, runs
 * initItemViews and then bindVideoModel, and caches the view in itemViews; later calls for that
 * position reuse the cached page. initItemViews stores that page's views in adapter fields, which
 * bindVideoModel then reads, so the two must run in that order for the same page. When playback is
 * prepared, a page hides its overlay text. When playback completes, the overlay returns together
 * with the replay layout. A process-wide flag remembers that the non-Wi-Fi warning was accepted.
 */
package com.quick.gamebox.game.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

import java.util.List;

public class WaitVideoAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Static, so one confirmation covers every adapter instance for the life of the process.
     */
    private static boolean      networkWarned;
    private Context             context;
    /**
     * These view fields, together with videoModel, playUrl and videoOptions, point at the page
     * most recently initialised and bound. The per-page callbacks capture pagePlayerView and
     * position, and look views up by position through getItemView.
     */
    private VideoPlayerView     playerView;
    private RelativeLayout      replayLayout;
    private View                itemContainer;
    private TextView            replayText;
    private TextView            durationText;
    private String              tag = getClass().getSimpleName();
    private TextView            tagText;
    private TextView            viewCountText;
    private ViewPager           viewPager;
    private VideoModel          videoModel;
    private List<VideoModel>    videoModels;
    /**
     * Entries are added in instantiateItem keyed by position and are not removed by destroyItem.
     */
    private SparseArray<View>   itemViews;
    private String playUrl;
    private com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder videoOptions;

    public WaitVideoAdapter(List<VideoModel> list, Context context) {
        videoModels = list;
        itemViews = new SparseArray<>();
        this.context = context;
    }
    @Override
    public int getCount() {
        return videoModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are matched by their root view, because instantiateItem returns the view itself as
        // the key object.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached page skips inflation and binding, so its player and listeners stay as first
        // built.
        View itemView = itemViews.get(position);
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_video_wait_queue, null);
            //初始化播放器相关
            initItemViews(itemView, position);
            bindVideoModel(position, videoModels.get(position));
            itemViews.put(position, itemView);
        }
        // The pager is remembered so applySelectionState can compare positions; until a ViewPager
        // container is seen, every page is treated as not current.
        if (container instanceof ViewPager) {
            viewPager = (ViewPager) container;
        }
        // Runs on every instantiation, including cached pages.
        applySelectionState(itemView, position);
        container.addView(itemView);
        return itemView;
    }

    private void applySelectionState(View itemView, int position) {
        // A non-current page has its container dimmed to 30% alpha, while the current page gets a
        // black background on its item view.
        if (viewPager == null || viewPager.getCurrentItem() != position) {
            //非当前项
            FrameLayout frameLayout = (FrameLayout) itemView.findViewById(R.id.wait_video_item_container);
            frameLayout.setAlpha(0.3f);
        }else {
            View videoItem = itemView.findViewById(R.id.item_view);
            videoItem.setBackgroundColor(context.getResources().getColor(com.shuyu.gsyvideoplayer.R.color.black));
        }
    }

    /**
     * Returns null for a position that was never instantiated.
     */
    public  View getItemView(int position){
        return itemViews.get(position);
    }

    private void initItemViews(View itemView, int position) {
        // A fresh option builder is created per page and replaces the previous one in the field.
        videoOptions = new com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder();
        playerView = itemView.findViewById(R.id.wait_video_item_player);
        itemContainer = itemView.findViewById(R.id.wait_video_item_container);
        durationText = itemView.findViewById(R.id.wait_video_duration_text);
        tagText = itemView.findViewById(R.id.wait_video_tag);
        viewCountText = itemView.findViewById(R.id.wait_video_view_count);
        replayText = itemView.findViewById(R.id.wait_replay_text);
        replayLayout = itemView.findViewById(R.id.wait_replay);
        // Replay text clicks are routed to this adapter's onClick.
        replayText.setOnClickListener(this);
        adjustPlayerSize();
    }

    /**
     * Sizes the player to the screen width minus 36dp on each side, at 16:9. For example, on a
     * 1080px-wide screen where dpToPx(36) gives 108, the width is 864 and the height is (int)(864
     * * 0.5625) = 486.
     */
    private void adjustPlayerSize() {
        int dp36 = ScreenUtils.dpToPx(36);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int viewWidth = screenWidth - dp36 * 2;
        int viewHeight = 0;

        // If the margins leave no positive width, the player keeps its layout size from XML.
        if (viewWidth > 0) {
            // 使用16:9的宽高比
            viewHeight = (int) (viewWidth * 0.5625f);
            ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
            layoutParams.height = viewHeight;
            layoutParams.width = viewWidth;
            playerView.setLayoutParams(layoutParams);
            Logger.logDebug(tag, "initLayoutParam() [ w = %d, h = %d ]", viewWidth, viewHeight);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the cached view and its player stay in itemViews and are added
        // back on the next instantiateItem for that position.
        container.removeView((View) object);
    }


    /**
     * Writes into the view fields of the most recently initialised page, so a caller must have run
     * initItemViews for the same page first.
     */
    public void bindVideoModel(int position, VideoModel videoModel) {
        this.videoModel = videoModel;
        Logger.logDebug(tag, "onBind() videoModel = " + videoModel);

        final String url    = videoModel.url;
        String title        = videoModel.title;

        String cover        = videoModel.cover;
        int    duration     = (int) videoModel.getDuration();
        // playUrl is taken from getPackageName and is only logged here.
        playUrl = videoModel.getPackageName();
        Log.d("TTTTTTT",playUrl);

        tagText.setText(title);

        // A duration of zero or less hides the duration label.
        if (duration > 0) {
            String seconds = CommonUtil.stringForTime(duration);
            durationText.setText(seconds);
            durationText.setVisibility(View.VISIBLE);
        } else {
            durationText.setVisibility(View.GONE);
        }

        replayLayout.setVisibility(View.GONE);
        viewCountText.setText(CountFormatter.formatCount(context, videoModel.getViewCount()));
        playerView.setVideoItem(videoModel);
        // Captured so the callbacks keep targeting this page's player after the fields move on to
        // another page.
        final VideoPlayerView pagePlayerView = playerView;
        // With no network, the error toast is shown and playback is still started. On a first
        // non-Wi-Fi play from an Activity, the dialog asks first. Once it was confirmed, playback
        // starts at once.
        playerView.setCallback(new VideoPlayerView.VideoPlayerCallback() {
            @Override
            public void onWifiDialogRequested() {
                Logger.logDebug(tag, "showWifiDialog() sIsNetworkNonWifiWarned = " + networkWarned);
                if (!NetworkUtils.isNetworkConnected(context)) {
                    showToast(R.string.vd_play_error_no_net);
                    pagePlayerView.startPlayLogic();
                    return;
                }
                // When the context is not an Activity and no confirmation exists yet, neither
                // branch runs and playback does not start.
                if (!networkWarned && context instanceof Activity) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.tips_not_wifi));
                    builder.setPositiveButton(context.getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkWarned = true;
                            pagePlayerView.startPlayLogic();
                        }
                    });
                    builder.setNegativeButton(context.getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only dismisses, so the flag stays false and the next
                            // request asks again.
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (networkWarned) {
                    pagePlayerView.startPlayLogic();
                }
            }

            @Override
            public void onReleased() {
                if(durationText != null){
                    durationText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayingStateChanged(boolean isPlaying) {
            }
        });
        // Builds onto playerView with this adapter's tag as the play tag and the page position as
        // the play position.
        videoOptions.setIsTouchWiget(false)
                .setSeekOnStart(videoModel.getSeekOnStart())
                .setUrl(url)
                .setVideoTitle(title)
                .setCacheWithPlay(VideoConfig.isCacheWithPlay())
                .setRotateViewAuto(true)
                .setLockLand(true)
                .setPlayTag(tag)
                .setThumbPlay(true)
                .setNeedShowWifiTip(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(false)
                .setPlayPosition(position).setRotateViewAuto(false)
                .setAutoFullWithSize(true)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onStartPrepared(String url, Object... objects) {
                        super.onStartPrepared(url, objects);
                        // Reads the model bound to this page.
                        long seekOnStart = videoModel.getSeekOnStart();
                        pagePlayerView.setSeekOnStart(seekOnStart);
                    }

                    @Override
                    public void onPrepared(String s, Object... objects) {
                        super.onPrepared(s, objects);
                        //隐藏标题
                        getItemView(position).findViewById(R.id.wait_video_tag).setVisibility(View.GONE);
                        getItemView(position).findViewById(R.id.wait_video_duration_text).setVisibility(View.GONE);
                        getItemView(position).findViewById(R.id.wait_video_view_count).setVisibility(View.GONE);
                        getItemView(position).findViewById(R.id.wait_replay).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAutoComplete(String s, Object... objects) {
                        // On completion the overlay text and the replay layout are shown again
                        // over the page.
                        super.onAutoComplete(s, objects);
                        //显示标题
                        getItemView(position).findViewById(R.id.wait_video_tag).setVisibility(View.VISIBLE);
                        getItemView(position).findViewById(R.id.wait_video_duration_text).setVisibility(View.VISIBLE);
                        getItemView(position).findViewById(R.id.wait_video_view_count).setVisibility(View.VISIBLE);
                        getItemView(position).findViewById(R.id.wait_replay).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onQuitFullscreen(String s, Object... objects) {
                        super.onQuitFullscreen(s, objects);

                    }

                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {
                        super.onEnterFullscreen(url, objects);
                        // The fullscreen title is taken from the first extra argument of the
                        // callback.
                        if (pagePlayerView.getCurrentPlayer() instanceof VideoPlayerView) {
                            final TextView videoTitle = ((VideoPlayerView) pagePlayerView.getCurrentPlayer()).getTitleTextView();
                            videoTitle.setText((String) objects[0]);
                        }
                    }

                    @Override
                    public void onPlayError(String s, Object... objects) {
                        super.onPlayError(s, objects);
                        Log.d(tag, "onPlayError" + s);
                        // The toast is posted through ThreadUtils rather than shown directly from
                        // the player callback.
                        ThreadUtils.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(R.string.vd_play_error_common);
                            }
                        });
                    }

                    @Override
                    public void onClickStartError(String s, Object... objects) {
                        super.onClickStartError(s, objects);
                        Log.d(tag, "onClickStartError");
                    }

                    @Override
                    public void onClickStartIcon(String s, Object... objects) {
                        super.onClickStartIcon(s, objects);
                        Log.d(tag, "onClickStartIcon");
                    }
                })
                .build(playerView);
        //封面地址
        if (!TextUtils.isEmpty(cover)) {
            playerView.loadThumbnail(cover, R.mipmap.gb_def_app_icon);
        } else {
            playerView.loadThumbnail(url, R.mipmap.gb_def_app_icon);
        }

        // The fullscreen button is hidden after building, so these pages cannot be switched to
        // fullscreen from it.
        playerView.getFullscreenButton().setVisibility(View.GONE);

    }

    /**
     * Resolves the string resource on this adapter's context before passing the text to the custom
     * toast.
     */
    private void showToast(int text) {
        ToastUtils.showCustomToast(context.getString(text));
    }

    @Override
    public void onClick(View view) {
    }
}
