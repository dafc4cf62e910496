/*
 * Binds one video row of the feed: the constructor finds the views and routes their clicks to
 * onClick, and bindVideo fills text, icons, like state and player setup from a VideoModel.
 * Playback is configured through a GSY option builder whose callbacks hide the overlay labels
 * while a video is ready to play and show them again on completion or release. Clicks open
 * sharing, a profile screen, the login screen or the adapter's follow callback, or start a
 * background game lookup whose result reaches handleQueryResult through the handler. The adapter
 * calls setAdapter, bindVideo and then setAdapterListener on each bind, so the row's state follows
 * whatever model was bound last.
 */
package com.quick.gamebox.video.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.dialog.ShareHelper;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.up.MineUpDetailActivity;
import com.quick.gamebox.up.UpDetailActivity;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.CountFormatter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.video.VideoConfig;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.quick.gamebox.video.player.GameVideoPlayer;
import com.quick.gamebox.video.player.VideoPlayerView;
import com.quick.gamebox.view.LikeView;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonVideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = "CommonVideoItemHolder";
    private Context context;
    private VideoPlayerView player;
    private VideoModel model;
    private TextView durationText;
    private TextView tagText;
    private TextView viewCountText;
    private RecyclerView.Adapter adapter;
    private RelativeLayout shareView;
    private LinearLayout pyqView;
    private LinearLayout wxView;
    private LinearLayout qqView;
    private LinearLayout qqZoneView;
    private TextView replayText;
    private TextView gameNameText;
    private ImageView wxImg;
    private TextView playText;
    private LinearLayout moreImg;
    /**
     * Created once per holder and built into the player again on every bind, so each setting
     * chained in bindVideo overwrites the previous row's value.
     */
    private com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder gsyVideoOptionBuilder;
    private ImageView gameIcon;
    private Intent intent;
    private String packageName;
    private VideoListAdapter.AttentionListener adapterListener;
    private LinearLayout attentionText;
    private ImageView userIcon;
    private TextView userNameText;
    private LikeView likeView;
    /**
     * Set by setAdapterListener and passed to the follow callback; it tracks the same adapter
     * position as bindPosition.
     */
    private int position = 0;
    /**
     * Set by bindVideo and sent as a string extra when opening another user's profile.
     */
    private int bindPosition = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the holder, so the
     * message sent from loadGames' worker thread is handled back on that thread, where starting
     * activities and toasts are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleQueryResult(msg);
        }
    };
    /**
     * Replaced wholesale by the worker thread in loadGames and read only after message 1 arrives,
     * so the handler sees the list from the latest finished query.
     */
    private List<GameInfo> games = new ArrayList<>();
    private View itemContainer;
    private String eventName;

    public void setAdapterListener(VideoListAdapter.AttentionListener adapterListener,int position) {
        this.adapterListener = adapterListener;
        this.position = position;
    }

    /**
     * Only message 1 is acted on. The first matching game is opened in the running screen under
     * the extra "extra.game"; a null or empty result shows a short toast instead.
     */
    public void handleQueryResult(Message msg) {
        if (msg.what == 1) {
            if (games != null && games.size() > 0) {
                Intent i = new Intent(context, GameRunningActivity.class);
                i.putExtra("extra.game", games.get(0));
                context.startActivity(i);
                reportGameClick(games.get(0).pkgName);
            } else {
                Toast.makeText(context, "未能查找到该游戏", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Sends one JSON event with type "find" and the package, then bumps several fixed click
     * counters; it runs only after a game was actually found.
     */
    public void reportGameClick(String pkgName){
        JSONObject json = JsonFields.putField(null, "type", "find");
        JsonFields.putField(json, "pkg", pkgName);
        EventReporter.getInstance().reportWithJson("KEY_HOME_GAME_CLICK", json);
        UmengEventReporter.reportOnce(UmengEventReporter.cloudGameClick1Event);
        UmengEventReporter.reportUmeng(UmengEventReporter.cloudGameClickEvent);
        EventReporter.getInstance().reportEvent("HOME_GAME_CLICK");
        UmengEventReporter.reportRegister();
    }

    /**
     * Every clickable child view shares this holder as its listener, so all click handling lives
     * in the single onClick switch.
     */
    public CommonVideoItemHolder(Context context, View itemView, String eventName) {
        super(itemView);
        this.eventName = eventName;
        this.context = context;
        gsyVideoOptionBuilder = new com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder();
        player = itemView.findViewById(R.id.video_item_player);
        itemContainer = itemView.findViewById(R.id.video_item_container);
        durationText = itemView.findViewById(R.id.video_duration_text);
        tagText = itemView.findViewById(R.id.video_tag);
        viewCountText = itemView.findViewById(R.id.video_view_count);
        shareView = itemView.findViewById(R.id.share_view);
        pyqView = itemView.findViewById(R.id.pyq_view);
        pyqView.setOnClickListener(this);
        wxView = itemView.findViewById(R.id.wx_view);
        wxView.setOnClickListener(this);
        qqView = itemView.findViewById(R.id.qq_view);
        qqView.setOnClickListener(this);
        qqZoneView = itemView.findViewById(R.id.qq_zone_view);
        qqZoneView.setOnClickListener(this);
        replayText = itemView.findViewById(R.id.replay_text);
        replayText.setOnClickListener(this);
        gameNameText = itemView.findViewById(R.id.game_name_text);
        wxImg = itemView.findViewById(R.id.wx_img);
        wxImg.setOnClickListener(this);
        playText = itemView.findViewById(R.id.paly_text);
        playText.setOnClickListener(this);

        moreImg = itemView.findViewById(R.id.more_img);
        moreImg.setOnClickListener(this);

        gameIcon = itemView.findViewById(R.id.gameIcon);
        userIcon = itemView.findViewById(R.id.userIcon);
        userNameText = itemView.findViewById(R.id.user_name_text);
        userIcon.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        attentionText = itemView.findViewById(R.id.attention_text);
        attentionText.setOnClickListener(this);
        likeView = itemView.findViewById(R.id.likeButton);
        // A like tap only reports the event here; the like state itself is kept by LikeView, which
        // gets the video id and count in bindVideo.
        likeView.setClickCallBack(new LikeView.ClickCallBack() {
            @Override
            public void onItemClick() {
                reportVideoEvent("likeClick");
            }
        });

        // Depends only on the screen width and a fixed margin, so it is computed once when the
        // holder is created instead of on each bind.
        initLayoutParams();

    }

    /**
     * Sizes the player to the screen width minus a margin on both sides. For example, a 1080 px
     * wide screen with a 16 px margin gives a width of 1048 and a height of (int)(1048 × 0.5625) =
     * 589.
     */
    private void initLayoutParams() {
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.common_video_list_margin);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int width = screenWidth - padding * 2;
        // A non-positive width leaves the player's layout height as the XML defines it.
        if (width > 0) {
            // 16:9 player height
            int height = (int) (width * 0.5625f);
            ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
            layoutParams.height = height;
            player.setLayoutParams(layoutParams);
            Logger.logDebug(TAG, "initLayoutParam() [ w = %d, h = %d ]", width, height);
        }

    }

    /**
     * The model must be non-null, because its fields are read at once. Every view is set on every
     * call, including hides, because recycled holders keep the visibility and images left by the
     * previous row.
     */
    public void bindVideo(int position, VideoModel model) {
        this.bindPosition = position;
        this.model = model;
        Logger.logDebug(TAG, "onBind() videoModel = " + model);
        String url = model.url;
        String title = model.title;
        String cover = model.cover;
        int duration = (int) model.getDuration();
        likeView.setVideoId(model.getId());
        packageName = model.getPackageName();
        MMKV mmkv = MMKV.defaultMMKV();

        // The play-game button appears only when the stored flag is on and playState is "1"; with
        // the flag on, a value other than "1" or "0" leaves the visibility from the previous bind.
        boolean gameIsOpen = mmkv.getBoolean("key_game_is_open", false);
        if (gameIsOpen) {
            if (model.getPlayState().equals("1")) {
                playText.setVisibility(View.VISIBLE);
            } else if (model.getPlayState().equals("0")) {
                playText.setVisibility(View.GONE);
            }
        } else {
            playText.setVisibility(View.GONE);
        }

        if (model.getApp() != null) {
            moreImg.setVisibility(View.GONE);
        } else {
            moreImg.setVisibility(View.VISIBLE);
        }
        // A literal "null" string counts as no name; the label then falls back to the installed
        // app's name for the package.
        if (!TextUtils.isEmpty(model.gameName) && !model.gameName.equals("null")) {
            gameNameText.setText(model.gameName);
        } else {
            gameNameText.setText(AppUtils.getAppName(packageName));
        }
        userNameText.setText(model.getAuthorName());

        tagText.setText(title);
        // The duration is stored in seconds and formatted from milliseconds; for example, 95
        // becomes 95000 ms and is shown as a clock string of 1:35.
        if (duration > 0) {
            String formatDuration = CommonUtil.stringForTime(duration * 1000);
            durationText.setText(formatDuration);
            durationText.setVisibility(View.VISIBLE);
        } else {
            durationText.setVisibility(View.GONE);
        }
        shareView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(model.getViewCount() + "")) {
            viewCountText.setVisibility(View.VISIBLE);
            viewCountText.setText(CountFormatter.formatCount(context, model.getViewCount()));
        } else {
            viewCountText.setText(CountFormatter.formatCount(context, 100000));
            viewCountText.setVisibility(View.GONE);
        }
        // The follow button is hidden both for authors already followed and for the logged-in
        // user's own videos.
        if (model.isFollowed() || isOwnVideo()) {
            attentionText.setVisibility(View.GONE);
        } else {
            attentionText.setVisibility(View.VISIBLE);
        }
        if (model.isLiked()) {
            likeView.setLike(true, model.getLikeCount());
        } else {
            likeView.setLike(false, model.getLikeCount());
        }
        // When there is no avatar, clearing the Glide request stops a pending load for the
        // previous row from landing on this recycled view before the placeholder is set.
        if (!TextUtils.isEmpty(this.model.getAvatarUrl())) {
            Glide.with(this.context).load(this.model.getAvatarUrl()).dontAnimate().apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new RoundedCorners(10))).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable).error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable).transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(24))).into(this.userIcon);
        } else {
            Glide.with(this.context).clear(this.userIcon);
            this.userIcon.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable);
        }

        player.setVideoItem(this.model);
        player.setCallback(new VideoPlayerView.VideoPlayerCallback() {
            @Override
            public void onWifiDialogRequested() {
                Logger.logDebug(TAG, "showWifiDialog() sIsNetworkNonWifiWarned = " + networkNonWifiWarned);
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    recordElapsedTime(R.string.vd_play_error_no_net);

                    player.startPlayLogic();
                    return;
                }
                if (!networkNonWifiWarned) {
                    Context alertContext = context;
                    if (alertContext instanceof Activity) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(alertContext);
                        builder.setMessage(alertContext.getResources().getString(R.string.tips_not_wifi));
                        builder.setPositiveButton(alertContext.getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Static, so a single confirmation lets every row play on mobile
                                // data from then on without asking again.
                                networkNonWifiWarned = true;
                                player.startPlayLogic();
                            }
                        });
                        builder.setNegativeButton(alertContext.getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                } else {
                    player.startPlayLogic();
                }
            }

            @Override
            public void onPlayingStateChanged(boolean playing) {
            }

            // Restores the overlay labels and share panel that onPrepared hid, so a released row
            // shows its summary again.
            @Override
            public void onReleased() {
                if (durationText != null) {
                    durationText.setVisibility(View.VISIBLE);
                }
                if (viewCountText != null) {
                    viewCountText.setVisibility(View.VISIBLE);
                }
                if (tagText != null) {
                    tagText.setVisibility(View.VISIBLE);
                }
                if (shareView != null) {
                    shareView.setVisibility(View.VISIBLE);
                }
            }
        });


        // setNeedShowWifiTip(false) leaves the mobile-data prompt to the callback above.
        // setRotateViewAuto is set twice, and the later false is the value that applies.
        // setPlayPosition uses bindVideo's position parameter, which shadows the field.
        gsyVideoOptionBuilder
                .setIsTouchWiget(false)
                .setSeekOnStart(model.getSeekOnStart())
                .setUrl(url)
                .setVideoTitle(title)
                .setCacheWithPlay(VideoConfig.isCacheWithPlay())
                .setRotateViewAuto(true)
                .setLockLand(true)
                .setPlayTag(TAG)
                .setNeedShowWifiTip(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(false)
                .setPlayPosition(position)
                .setRotateViewAuto(false)
                .setAutoFullWithSize(true)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onStartPrepared(String url, Object... objects) {
                        super.onStartPrepared(url, objects);
                        long seekOnStart = CommonVideoItemHolder.this.model.getSeekOnStart();
                        player.setSeekOnStart(seekOnStart);
                    }

                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);

                        durationText.setVisibility(View.GONE);
                        tagText.setVisibility(View.GONE);
                        viewCountText.setVisibility(View.GONE);
                        shareView.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAutoComplete(String url, Object... objects) {
                        super.onAutoComplete(url, objects);
                        durationText.setVisibility(View.VISIBLE);
                        tagText.setVisibility(View.VISIBLE);
                        viewCountText.setVisibility(View.VISIBLE);
                        shareView.setVisibility(View.VISIBLE);
                        com.shuyu.gsyvideoplayer.GSYVideoManager.backFromWindowFull(context);
                        EventReporter.getInstance().reportEvent("KEY_HOME_FIND_VIDEO_FINISH_SHOW");

                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                    }

                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {
                        super.onEnterFullscreen(url, objects);
                        if (player.getCurrentPlayer() instanceof VideoPlayerView) {
                            VideoPlayerView gsyVideoPlayer = (VideoPlayerView) player.getCurrentPlayer();
                            gsyVideoPlayer.getTitleTextView().setText((String) objects[0]);
                        }
                    }

                    @Override
                    public void onPlayError(String url, Object... objects) {
                        super.onPlayError(url, objects);
                        Log.d(TAG, "onPlayError" + url);

                        ThreadUtils.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordElapsedTime(R.string.vd_play_error_common);
                            }
                        });
                    }

                    @Override
                    public void onClickStartError(String url, Object... objects) {
                        super.onClickStartError(url, objects);

                        Log.d(TAG, "onClickStartError");
                        ThreadUtils.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordElapsedTime(R.string.vd_play_error_common);
                            }
                        });
                    }

                    @Override
                    public void onClickStartIcon(String url, Object... objects) {
                        super.onClickStartIcon(url, objects);
                        Log.d(TAG, "onClickStartIcon");
                        reportVideoEvent("video");
                        EventReporter.getInstance().startSession();
                    }
                })
                .build(player);


        // Without a cover, the video URL itself is given as the thumbnail source; the app icon
        // covers loading and failure.
        if (!TextUtils.isEmpty(cover)) {
            this.player.loadThumbnail(cover, R.mipmap.gb_def_app_icon);
        } else {
            this.player.loadThumbnail(url, R.mipmap.gb_def_app_icon);
        }
        // The back button is hidden while the player is embedded in the list.
        player.getBackButton().setVisibility(View.GONE);

        // The fullscreen button's default listener is replaced so fullscreen always goes through
        // enterFullscreen with this holder's context.
        player.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                enterFullscreen(player);
            }
        });
        Glide
                .with(context)
                .load(this.model.getGameIconUrl())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.icon_launcher)
                .error(R.mipmap.icon_launcher)
                .into(gameIcon);

    }

    /**
     * Reports under the event name given by the adapter, so the same row can report to different
     * events depending on the list. The video id is sent as a string.
     */
    private void reportVideoEvent(String type) {
        JSONObject json = JsonFields.putField(null, "type", type);
        JsonFields.putField(json, "pkg", model.getPackageName());
        JsonFields.putField(json, "v_id", model.getId() + "");
        EventReporter.getInstance().reportWithJson(eventName, json);
    }

    /**
     * Share-panel clicks go to one fixed event name, with only the channel in the type field.
     */
    private void reportShareEvent(String type) {
        JSONObject json = JsonFields.putField(null, "type", type);
        EventReporter.getInstance().reportWithJson("KEY_HOME_FIND_VIDEO_FINISH_SHARE_CLICK", json);
    }

    /**
     * Both flags passed to the player's window fullscreen are true.
     */
    private void enterFullscreen(GameVideoPlayer videoPlayer) {
        videoPlayer.startWindowFullscreen(context,
                true, true);
    }


    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }


    /**
     * Shared by every holder in the process; it is set only when the user confirms the mobile-data
     * prompt and is never reset here.
     */
    private static boolean networkNonWifiWarned = false;

    /**
     * The share and dialog cases cast the context to Activity, so the holder must be built with an
     * Activity context.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.replay_text:
                player.startPlayLogic();
                break;
            case R.id.more_img:
                DialogUtils.getInstance().showFindShareDialog((Activity) context, model);
                reportVideoEvent("share");
                break;

            case R.id.userIcon:
            case R.id.user_name_text:
                reportVideoEvent("icon");
                // If the stored logged-in user id equals the video's author, the user's own
                // profile opens; otherwise the author's profile opens with the author's id and the
                // row position.
                String loginUserId = MMKV.defaultMMKV().getString("key_logined_userID", "");
                if (!TextUtils.isEmpty(loginUserId) && loginUserId.equals(model.getUserId())) {
                    Intent mineIntent = new Intent(context, MineUpDetailActivity.class);
                    context.startActivity(mineIntent);
                }else {
                    intent = new Intent(context, UpDetailActivity.class);
                    intent.putExtra("userId", model.getUserId());
                    intent.putExtra("itempostion",bindPosition+"");
                    context.startActivity(intent);
                }
                break;
            case R.id.wx_img:
                ShareHelper.getInstance().shareVideo((Activity) context, SHARE_MEDIA.WEIXIN, model);
                reportVideoEvent("wx_share");
                break;
            case R.id.pyq_view:
                ShareHelper.getInstance().shareVideo((Activity) context, SHARE_MEDIA.WEIXIN_CIRCLE, model);
                reportShareEvent("pyq");
                break;
            case R.id.wx_view:
                ShareHelper.getInstance().shareVideo((Activity) context, SHARE_MEDIA.WEIXIN, model);
                reportShareEvent("wx");
                break;
            case R.id.qq_view:
                ShareHelper.getInstance().shareVideo((Activity) context, SHARE_MEDIA.QQ, model);
                reportShareEvent("qq");
                break;
            case R.id.qq_zone_view:
                ShareHelper.getInstance().shareVideo((Activity) context, SHARE_MEDIA.QZONE, model);
                reportShareEvent("qq_zone");
                break;
            case R.id.paly_text:
                loadGames();
                reportVideoEvent("play_game");

                break;
            case R.id.attention_text:
                reportVideoEvent("attention");
                // The follow callback runs only when the user is logged in and a listener was set;
                // in any other case, including logged in with no listener, the login screen opens.
                boolean loggedIn = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
                if (loggedIn && adapterListener != null) {
                    adapterListener.onAttentionClick(position);
                } else {
                    intent = new Intent(context, LoginThirdActivity.class);
                    intent.putExtra("LOGIN_JUMP_FROM", "attention");
                    context.startActivity(intent);
                }
                break;
        }
    }

    /**
     * The game query runs on a new thread, and message 1 hands the result to the handler. Repeated
     * taps start overlapping queries, and each one overwrites games before sending its message.
     */
    private void loadGames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                games = GameBoxManager.getInstance(context).queryGames(model.getPackageName());
                handler.sendEmptyMessage(1);
            }
        }).start();
    }


    /**
     * Returns false when no user id is stored, because the empty check fails first.
     */
    private boolean isOwnVideo() {

        MMKV mmkv = MMKV.defaultMMKV();
        String loginUserId = mmkv.getString("key_logined_userID","");

        if (!TextUtils.isEmpty(loginUserId) && loginUserId.equals(model.getUserId())) {

            return true;
        } else {
            return false;
        }
    }

    private void recordElapsedTime(int event) {
        SystemClock.elapsedRealtime();
    }
}
