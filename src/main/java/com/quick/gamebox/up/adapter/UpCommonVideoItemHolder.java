/*
 * Binds one VideoModel into a list row that plays video inline. bind fills in the author, game,
 * counts and like state, then configures a GSYVideoOptionBuilder and builds it onto the
 * VideoPlayerView; the player callbacks hide the overlay texts and share panel while playing and
 * show them again on completion or release. Taps on the share targets, replay, play, more and
 * report icons all go through onClick, which also reports analytics events through EventReporter.
 * Launching a game runs queryLocalGames on a worker thread, which stores its results in gameList
 * and posts message 1 to handler, and handler then opens the first match. Click handlers read
 * videoModel, so bind must run before any click is handled.
 */
package com.quick.gamebox.up.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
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
import com.quick.gamebox.up.ReportActivity;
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
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpCommonVideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private VideoPlayerView videoPlayer;
    private LikeView likeView;
    public Context context;
    private View itemContainer;
    private TextView durationText;
    private TextView viewCountText;

    private RelativeLayout shareView;
    private LinearLayout pyqView;
    private LinearLayout wxView;
    private LinearLayout qqView;
    private LinearLayout qqZoneView;
    private TextView replayText;
    private TextView gameNameText;
    private ImageView wxImage;
    private TextView playText;
    private LinearLayout moreImage;
    private ImageView gameIcon;
    private ImageView userIcon;
    private TextView userNameText;
    private FrameLayout attentionImage;
    private TextView tagText;

    private com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder playerConfig;
    /**
     * Static, so it is shared by every holder: once the user confirms the non-Wi-Fi dialog in any
     * row, later plays in all rows start without asking again for the life of the process.
     */
    private static boolean networkWarned = false;
    private VideoModel videoModel;
    private RecyclerView.Adapter adapter;
    private String gamePackage;
    private VideoListAdapter.AttentionListener listener;
    public int position;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this holder.
     * handleMessage therefore runs there, which is how queryLocalGames gets its result off the
     * worker thread before starting an activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            openGameFromMessage(msg);
        }
    };
    /**
     * Replaced by the worker thread in queryLocalGames. Only its first entry is ever used.
     */
    private List<GameInfo> gameList=new ArrayList<>();
    /**
     * The row index handed to the attention listener when the follow entry of the report dialog is
     * tapped. It is set by setListener, apart from the position field set by bind.
     */
    private int listPosition=0;   //集合的位置
    /**
     * 打开相应的游戏
     */
    public void openGameFromMessage(Message msg) {
        if (msg.what == 1){
            if (gameList == null || gameList.size() < 1){
                Toast.makeText(context, "未能查找到该游戏", Toast.LENGTH_SHORT).show();
            }else {
                Intent startGame = new Intent(context, GameRunningActivity.class);
                startGame.putExtra("extra.game", gameList.get(0));
                context.startActivity(startGame);
            }
        }
    }


    /**
     * Looks up every child view once and makes this holder the click listener for the share
     * targets, replay, play, more, user and attention views. The like view reports a "likeClick"
     * item event.
     */
    public UpCommonVideoItemHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        playerConfig = new com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder();
        videoPlayer = itemView.findViewById(R.id.video_item_player);
        itemContainer = itemView.findViewById(R.id.video_item_container);
        durationText = itemView.findViewById(R.id.video_duration_text);
        tagText = (TextView) itemView.findViewById(R.id.video_tag);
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
        wxImage = itemView.findViewById(R.id.wx_img);
        wxImage.setOnClickListener(this);
        playText = itemView.findViewById(R.id.paly_text);
        playText.setOnClickListener(this);
        moreImage = itemView.findViewById(R.id.more_img);
        moreImage.setOnClickListener(this);
        gameIcon = itemView.findViewById(R.id.gameIcon);

        userIcon = itemView.findViewById(R.id.userIcon);
        userNameText = itemView.findViewById(R.id.user_name_text);
        userIcon.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        attentionImage = itemView.findViewById(R.id.attention_img);
        attentionImage.setOnClickListener(this);
        likeView = itemView.findViewById(R.id.likeButton);
        likeView.setClickCallBack(new LikeView.ClickCallBack() {
            @Override
            public void onItemClick() {
                reportItemClick("likeClick");
            }
        });

        // Runs last because it resizes videoPlayer, which must already have been found above.
        initPlayerLayout();
    }

    /**
     * The adapter calls this after bind with the same position, so listPosition and position hold
     * the same value.
     */
    public void setListener(VideoListAdapter.AttentionListener listener, int position) {
        this.listener = listener;
        listPosition = position;
    }

    /**
     * Gives the player a 16:9 height for the width between the list margins. For example, a 1080
     * px screen with a 24 px margin gives 1080 − 48 = 1032 px of width and 1032 × 0.5625 = 580.5,
     * which is truncated to 580 px. Only the height is changed, and nothing changes when the width
     * is not positive.
     */
    private void initPlayerLayout() {
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.common_video_list_margin);
        Resources resources = context.getResources() ;
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int layoutWidth = screenWidth - 2 * margin;
        if(layoutWidth  > 0) {
            int layoutHeight = (int)((float)layoutWidth  * 0.5625f);
            ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
            layoutParams.height = layoutHeight;
            videoPlayer.setLayoutParams(layoutParams);

            Logger.logDebug("CommonVideoItemHolder", "initLayoutParam() [ w = %d, h = %d ]", layoutWidth, layoutHeight);
        }
    }

    /**
     * Called for every (re)bind of a recycled row, so each view whose state depends on the item is
     * set here in all branches, except those noted below.
     */
    public void bind(int position, VideoModel item) {
        this.position = position;
        this.videoModel = item;
        Logger.logDebug("CommonVideoItemHolder", "onBind() videoModel = " + item);
        String videoUrl = item.url;
        String title = item.title;
        String videoCover = item.cover;
        int duration = (int)item.getDuration();
        likeView.setVideoId(item.getId());
        gamePackage = item.getPackageName();
        // The play button can show only when one of the two MMKV flags is true. Within that, a
        // play state of "1" shows it and "0" hides it, and any other value leaves the visibility
        // from the row's previous item.
        if (MMKV.defaultMMKV().getBoolean("open_tab_game", false) || MMKV.defaultMMKV().getBoolean("key_game_is_open", false) ) {
            if (item.getPlayState().equals("1")) {
                playText.setVisibility(View.VISIBLE);
            } else if (item.getPlayState().equals("0")) {
                playText.setVisibility(View.GONE);
            }
        }else {
            playText.setVisibility(View.GONE);
        }

        // The more/share button is shown only for items whose getApp() is null.
        moreImage.setVisibility(item.getApp() == null ? View.VISIBLE :View.GONE);
        // A literal "null" string counts as a missing name, and the app name looked up from the
        // package is used in its place.
        if (TextUtils.isEmpty(item.gameName) || item.gameName.equals("null")){
            gameNameText.setText(AppUtils.getAppName(gamePackage));
        }else {
            gameNameText.setText(item.gameName);
        }
        userNameText.setText(item.getAuthorName());
        tagText.setText(title);

        // The duration is in seconds and stringForTime takes milliseconds; for example, 75 s is
        // passed as 75000.
        if (duration > 0) {
            String totalVideoTime = CommonUtil.stringForTime(duration * 1000);
            durationText.setText(totalVideoTime);
            durationText.setVisibility(View.VISIBLE);
        } else {
            durationText.setVisibility(View.GONE);
        }
        // The share panel starts hidden on every bind and is shown only by the onReleased or
        // onAutoComplete callbacks.
        shareView.setVisibility(View.GONE);
        //阅读数
        if (!TextUtils.isEmpty("" + item.getViewCount())){
            viewCountText.setVisibility(View.VISIBLE);
            viewCountText.setText(CountFormatter.formatCount(context, item.getViewCount()));
        }else {
            viewCountText.setText(CountFormatter.formatCount(context, 100000));
            viewCountText.setVisibility(View.GONE);
        }

        if (item.isLiked()){
            likeView.setLike(true, item.getLikeCount());
        }else {
            likeView.setLike(false, item.getLikeCount());
        }

        // With no avatar URL, clearing the Glide request cancels any load still pending from this
        // row's previous item, so a late image cannot land on this row.
        if (!TextUtils.isEmpty(videoModel.getAvatarUrl())){
            Glide.with(context)
                    .load(videoModel.getAvatarUrl())
                    .dontAnimate()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                    .error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                    .transform(new Transformation[]{
                            new CenterCrop(),
                            new RoundedCorners(ScreenUtils.dpToPx(24))
                    })
                    .into(userIcon);
        } else {
            Glide.with(context).clear(userIcon);
            userIcon.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable);
        }



        videoPlayer.setVideoItem(videoModel);
        // onWifiDialogRequested sends the start request through showWifiDialog, which decides
        // whether to play at once, ask first, or do nothing.
        videoPlayer.setCallback(new VideoPlayerView.VideoPlayerCallback() {
            @Override
            public void onWifiDialogRequested() {
                showWifiDialog();
            }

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

            @Override
            public void onPlayingStateChanged(boolean autoComplete) {

            }
        });
        // The same builder is reused across binds and every field is set again before build.
        // setRotateViewAuto is called twice and the later false value wins. The play tag and play
        // position let the GSY manager tell which row owns the current playback.
        playerConfig
                .setIsTouchWiget(false)
                .setSeekOnStart(videoModel.getSeekOnStart())
                .setUrl(videoUrl)
                .setVideoTitle(title)
                .setCacheWithPlay(VideoConfig.isCacheWithPlay())
                .setRotateViewAuto(true)
                .setLockLand(true)
                .setPlayTag("CommonVideoItemHolder")
                .setNeedShowWifiTip(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(false)
                .setPlayPosition(position)
                .setRotateViewAuto(false).setAutoFullWithSize(true).setVideoAllCallBack(new GSYSampleCallBack() {
            @Override
            public void onStartPrepared(String url, Object... objects) {
                super.onStartPrepared(url, objects);

                // The seek offset is read again from the model when preparing starts, so the
                // player uses the value current at that moment, not the one from bind time.
                long seekOnStart = videoModel.getSeekOnStart();
                videoPlayer.setSeekOnStart(seekOnStart);
            }

            @Override
            public void onPrepared(String url, Object... objects) {
                super.onPrepared(url, objects);
                // While the video plays, the overlays are hidden so they don't cover it.
                durationText.setVisibility(View.GONE);
                tagText.setVisibility(View.GONE);
                viewCountText.setVisibility(View.GONE);
                shareView.setVisibility(View.GONE);
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                // On completion the overlays and share panel come back, any window fullscreen is
                // exited, and a finish event is reported.
                super.onAutoComplete(url, objects);
                durationText.setVisibility(View.VISIBLE);
                tagText.setVisibility(View.VISIBLE);
                viewCountText.setVisibility(View.VISIBLE);
                shareView.setVisibility(View.VISIBLE);

                GSYVideoManager.backFromWindowFull(context);
                EventReporter.getInstance().reportEvent("KEY_HOME_FIND_VIDEO_FINISH_SHOW");
            }

            @Override
            public void onQuitFullscreen(String url, Object... objects) {
                super.onQuitFullscreen(url, objects);
            }

            @Override
            public void onEnterFullscreen(String url, Object... objects) {
                super.onEnterFullscreen(url, objects);
                // The title is taken from the first callback argument, and the cast assumes that
                // argument is a String.
                if(videoPlayer.getCurrentPlayer() instanceof VideoPlayerView) {
                    ((VideoPlayerView) videoPlayer.getCurrentPlayer()).getTitleTextView().setText((String)objects[0]);
                }
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                super.onPlayError(url, objects);
                Log.d("CommonVideoItemHolder", "onPlayError" + url);
                // The error handling is posted to the UI thread through ThreadUtils.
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
                Log.d("CommonVideoItemHolder", "onClickStartError");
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
                Log.d("CommonVideoItemHolder", "onClickStartIcon");
                // A tap on the start icon counts as a "video" item click and starts an
                // EventReporter session.
                reportItemClick("video");
                EventReporter.getInstance().startSession();
            }
        })
                .build(videoPlayer);
        // With no cover URL, the video URL itself is passed to loadThumbnail. The default app icon
        // covers both cases.
        if(!TextUtils.isEmpty(videoCover)) {
            videoPlayer.loadThumbnail(videoCover , R.mipmap.gb_def_app_icon);
        } else {
            videoPlayer.loadThumbnail(videoUrl , R.mipmap.gb_def_app_icon);
        }
        // The back button is hidden because this player sits inside a list and is not full screen.
        videoPlayer.getBackButton().setVisibility(View.GONE);

        //设置全屏按键功能
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFullscreen(videoPlayer);
            }
        });


        // The game icon falls back to the launcher icon as both placeholder and error image.
        Glide.with(context)
                .load(videoModel.getGameIconUrl())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.icon_launcher)
                .error(R.mipmap.icon_launcher)
                .into(gameIcon);

    }

    /**
     * With no network, the call skips the warning and calls startPlayLogic directly. When not yet
     * warned and the context is an Activity, a dialog asks first: confirming sets the static flag
     * and plays, and cancelling only dismisses. When already warned, it plays directly. When not
     * yet warned and the context is not an Activity, nothing starts.
     */
    private void showWifiDialog() {
        Logger.logDebug("CommonVideoItemHolder", "showWifiDialog() sIsNetworkNonWifiWarned = " + networkWarned);
        if (!NetworkUtils.isNetworkConnected(context)) {
            recordElapsedTime(R.string.vd_play_error_no_net);
            videoPlayer.startPlayLogic();
            return;
        }
        if (!networkWarned && context instanceof Activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.tips_not_wifi));
            builder.setPositiveButton(context.getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    networkWarned = true;
                    videoPlayer.startPlayLogic();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (networkWarned) {
            videoPlayer.startPlayLogic();
        }
    }

    /**
     * Builds a JSON object with the click type, the package and the video id as a string, and
     * reports it under KEY_UP_DETAIL_ITEM_CLICK. The object returned by the first putField call
     * carries the other fields.
     */
    private void reportItemClick(String type){

        JSONObject jsonObject = JsonFields.putField(null, "type", type);

        JsonFields.putField(jsonObject, "pkg", videoModel.getPackageName());
        JsonFields.putField(jsonObject, "v_id", "" + videoModel.getId());
        EventReporter.getInstance().reportWithJson("KEY_UP_DETAIL_ITEM_CLICK", jsonObject);
    }

       /**
        * Share clicks carry only the target type, under their own event key.
        */
       private void reportShareClick(String type){
        JSONObject jsonObject = JsonFields.putField(null, "type", type);
        EventReporter.getInstance().reportWithJson("KEY_HOME_FIND_VIDEO_FINISH_SHARE_CLICK", jsonObject);
    }

    /**
     * Opens the player's window fullscreen with the context of this row, passing true for both of
     * its boolean flags.
     */
    private void startFullscreen(GameVideoPlayer player) {
        player.startWindowFullscreen(context, true, true);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The share branches cast context to Activity, so they throw a ClassCastException if the
     * holder was built with another kind of context. The share targets report through
     * reportShareClick, except wx_img, which reports an item click as "wx_share".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pyq_view:
                ShareHelper.getInstance().shareVideo((Activity) context , SHARE_MEDIA.WEIXIN_CIRCLE, videoModel);
                reportShareClick("pyq");
                //微信朋友圈
                break;
            case R.id.qq_view:
                ShareHelper.getInstance().shareVideo((Activity) context , SHARE_MEDIA.QQ, videoModel);
                reportShareClick("qq");
                //QQ好友
                break;
            case R.id.qq_zone_view:
                ShareHelper.getInstance().shareVideo((Activity) context , SHARE_MEDIA.QZONE, videoModel);
                reportShareClick("qq_zone");
                //QQ空间
                break;
            case R.id.replay_text:
                //重新播放
                videoPlayer.startPlayLogic();
                break;
            case R.id.wx_img:
                //微信
                ShareHelper.getInstance().shareVideo((Activity) context , SHARE_MEDIA.WEIXIN, videoModel);
                reportItemClick("wx_share");
                break;
            case R.id.wx_view:
                ShareHelper.getInstance().shareVideo((Activity) context , SHARE_MEDIA.WEIXIN, videoModel);
                reportShareClick("wx");
                //微信好友

                break;
            case R.id.paly_text:
                // The game lookup finishes later on a worker thread, so the play_game event is
                // reported before any game opens.
                queryLocalGames();
                reportItemClick("play_game");
                break;

            case R.id.more_img:
                //分享
                reportItemClick("share");
                DialogUtils.getInstance().showFindShareDialog((Activity) context , videoModel);
                break;

            case R.id.attention_img: //点击"ta"的图标


                // Opens the follow/report bottom sheet, then reports a "report" item click.
                showReportDialog();
                reportItemClick("report");
                break;
        }


    }
    /**
     * The worker thread writes gameList and then posts message 1, so handler reads the new list
     * only after the assignment.
     */
    private void queryLocalGames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                gameList = GameBoxManager.getInstance(context).queryGames(videoModel.getPackageName());
                handler.sendEmptyMessage(1);
            }
        }).start();
    }


    private void recordElapsedTime(int messageId) {
        SystemClock.elapsedRealtime();
    }

    /**
     * 举报的弹框
     */
    public void showReportDialog(){
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Showing first lets AlertDialog set up its own window and content, which setContentView
        // below then replaces with the custom layout.
        dialog.show();
        Window window = dialog.getWindow();
        // A transparent background and zero decor padding let the sheet span edge to edge, and the
        // window is then set to full width at the bottom.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(0, 0, 0, 0);
        View view=LayoutInflater.from(context).inflate(R.layout.report_dialog,null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params=window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Animation_Bottom);

        View viewOff=view.findViewById(R.id.view_offset);
        viewOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        TextView tvAttention = (TextView) view.findViewById(R.id.attention);
        if(videoModel.isFollowed()) {
            tvAttention.setText("取消关注TA");
        } else {
            tvAttention.setText("关注TA");
        }
        tvAttention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener != null) {
                    listener.onAttentionClick(listPosition);
                }
            }
        });
        View tvCancle = view.findViewById(R.id.report_tv);
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false)) {
                    Intent intent = new Intent(context, ReportActivity.class);
                    intent.putExtra("USERID", videoModel.getUserId());
                    intent.putExtra("VIDEOID", videoModel.getId() + "");
                    context.startActivity(intent);
                }else {
                    Intent intent = new Intent(context, LoginThirdActivity.class);
                    intent.putExtra("LOGIN_JUMP_FROM", "upreport");
                    context.startActivity(intent);
                }
            }
        });

        View tvSave=view.findViewById(R.id.cancle_tv);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
