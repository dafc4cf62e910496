/*
 * Lists the device's local videos in a four-column grid, previews the tapped one in a player
 * inside a collapsing header, and passes the chosen path to the edit screen when Next is pressed.
 * The presenter delivers the list through showLocalVideos. The list is copied into videoList, and
 * both the grid and selectedPosition index into it by adapter position. Collapsing the header
 * pauses the preview. The screen listens on EventBus between onCreate and onDestroy, and any
 * VideoModel event closes it.
 */
package com.quick.gamebox.publish;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.publish.presenter.LocalVideoPresenter;
import com.quick.gamebox.publish.adapter.SelectVideoAdapter;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.player.DuVideoView;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.shuyu.gsyvideoplayer.R;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频选择页面
 */
public class SelectVideoActivity extends BaseActivity<LocalVideoPresenter> implements View.OnClickListener, LocalVideoPresenter.LocalVideoView {
    private ImageView cancelView;
    private TextView nextView;
    private RecyclerView recyclerView;
    private SelectVideoPlayer videoPlayer;
    private SelecctVideoController videoController;
    private AppBarLayout appBarLayout;
    private SelectVideoAdapter adapter;
    private CollapsingToolbarLayout collapsingLayout;
    /**
     * Last known collapsed state of the app bar, so that the offset callback acts only when the
     * state changes and not on every scroll step.
     */
    private boolean appBarCollapsed = false;
    /**
     * Holds the same items last handed to the adapter, so that a grid position can be used
     * directly as an index here in selectItem and onClick.
     */
    private List<CardInfo> videoList = new ArrayList<>();
    /**
     * Adapter position of the chosen video, or -1 while nothing has been picked; onClick refuses
     * to continue while it is -1.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarStyle(this, false, R.color.black);
        // The presenter must be attached before loadLocalVideos runs, because that call goes
        // through getPresenter.
        setView(new LocalVideoPresenter(this));
        // Views and the adapter are built before loading starts, because showVideoList drops a
        // list that arrives while the adapter is still null and reports it as having no videos.
        initViews();
        getPresenter().loadLocalVideos();
        // Registration lets publishSucessEvent receive VideoModel events; it is matched by the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this);
        EventReporter.getInstance().reportEvent("SELECTVIDEO_SHOW");
    }

    private void initViews() {
        cancelView = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.select_video_cancle);
        cancelView.setOnClickListener(this);
        nextView = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.select_video_next);
        nextView.setOnClickListener(this);
        recyclerView = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.select_video_recycleview);
        videoPlayer = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.select_media_player_layout);
        videoController = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.select_video_control);
        // The controller must be attached before initialize, because the player adds its seek bar
        // listener only when a controller is already set.
        videoPlayer.setVideoControl(videoController);
        videoPlayer.initialize(this);
        appBarLayout = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.app_bar_layout);
        collapsingLayout = findViewById(com.quick.gamebox.cloudgame.streaming.R.id.select_collapsing_layout);
        initControllerListeners();
        initPlayerListeners();

        adapter = new SelectVideoAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The adapter reports the tapped grid position, which selectItem uses as an index into
        // videoList.
        adapter.setItemClickListener(this::selectItem);
        appBarLayout.addOnOffsetChangedListener(this::onAppBarOffsetChanged);
    }

    /**
     * 点击item
     */
    private void selectItem(int position) {
        // Expands the header so the preview is visible whenever a new item is picked.
        appBarLayout.setExpanded(true);
        // Assumes the data of each CardInfo in the list is a VideoInfo.
        VideoInfo videoInfo = (VideoInfo) videoList.get(position).getData();
        String videoPath = videoInfo.getPath();
        Logger.logDebug(className, "item click and video path is == " + videoPath);
        if (!TextUtils.isEmpty(videoPath)) {
            // Stops the current clip before the player is pointed at the new path.
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            videoPlayer.setVideoPath(videoPath);
            videoPlayer.play();
        }
        // The selection is recorded even when the path is empty, so Next later shows the "choose
        // another video" toast for it.
        selectedPosition = position;
        adapter.setSelectedPosition(position);
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The bar counts as collapsed only when scrolled its full range: with a range of 600, an
        // offset of -600 gives true and -599 gives false.
        boolean mIsClose = -appBarLayout.getTotalScrollRange() == verticalOffset;
        if (appBarCollapsed == mIsClose) {
            return;
        }
        appBarCollapsed = mIsClose;
        Logger.logDebug(className, "onOffsetChanged close is == " + appBarCollapsed);

        // Only the move to collapsed pauses playback; expanding again does not resume it.
        if (appBarCollapsed) {
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
        }
    }

    private void initPlayerListeners() {
        videoPlayer.enableAutoHide(false);
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        // Runs after the player has marked playback complete, so updatePausePlay sees isPlaying as
        // false and shows the play state.
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoPlayer.updatePausePlay();
            }
        });
        videoPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        videoPlayer.setOnErrorListener(new DuVideoView.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra, String msg) {
                return false;
            }
        });
    }

    private void initControllerListeners() {
        // The progress callback does nothing here; seeking is handled inside the player.
        videoController.setOnProgressListener(SelectVideoActivity::onProgressChanged);
        videoController.setPlayBtnListener(new SelecctVideoController.PlayBtnListener() {
            @Override
            public void playBtn() {
                // Pressing play also expands the header, so playback never resumes hidden under a
                // collapsed bar.
                appBarLayout.setExpanded(true);
                if (videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    } else {
                        videoPlayer.play();
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.quick.gamebox.cloudgame.streaming.R.id.select_video_cancle) {
            finish();
        } else if (id == com.quick.gamebox.cloudgame.streaming.R.id.select_video_next) {
            if (selectedPosition == -1) {
                ToastUtils.showToast("请选择一个视频");
            } else {
                // selectedPosition is valid here because it was set from a tap on the current
                // list.
                VideoInfo selectedVideoInfo = (VideoInfo) videoList.get(selectedPosition).getData();
                String videoPath = selectedVideoInfo.getPath();
                if (!TextUtils.isEmpty(videoPath)) {
                    ArrayList<NewPickerInfo> mData = new ArrayList<>();
                    NewPickerInfo newPickerInfo = new NewPickerInfo();
                    newPickerInfo.setPath(videoPath);
                    //标记当前是视频还是图片
                    newPickerInfo.setMimeType("video");
                    mData.add(newPickerInfo);
                    // Passes a one-item list tagged as video to the edit screen; this screen stays
                    // open until it finishes itself or a VideoModel event arrives.
                    SelectEditActivity.start(this, mData);
                    // The length limit in minutes comes from MMKV and defaults to 1 when unset.
                    int check = MMKV.defaultMMKV().getInt("KEY_VIDEO_DURATION_CHECK", 1);
                    // The long toast appears only when the clip is more than 50 ms over the limit:
                    // with a limit of 1 (60000 ms), a 60040 ms clip shows no toast and a 90000 ms
                    // clip does.
                    if (selectedVideoInfo.getDurationMs() - check * 60 * 1000 > 50) {
                        ToastUtils.showLongToast("已自动选择前" + check +"分钟内容");
                    }
                } else {
                    ToastUtils.showToast("视频出错，请选择其他视频");
                }
            }
        }
    }

    @Override
    public void showLocalVideos(List<CardInfo> list) {
        // runOnUiThread runs the update at once on the main thread and posts it from any other
        // thread, so the presenter may call from either.
        runOnUiThread(() -> showVideoList(list));
    }

    private void showVideoList(List<CardInfo> list) {
        // An empty list keeps whatever was shown before and only reports the no-video event.
        if (adapter != null && list.size() > 0) {
            videoList.clear();
            videoList.addAll(list);
            adapter.setVideos(list);
        } else {
            EventReporter.getInstance().reportEvent("KEY_SELECT_VIDEO_NO_VIDEO");
        }
    }

    /**
     * Delivered on the main thread; any non-null VideoModel closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void publishSucessEvent(VideoModel event) {
        if (event != null) {
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return com.quick.gamebox.cloudgame.streaming.R.layout.activity_select_video;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Left empty on purpose: this screen ignores controller progress updates.
     */
    private static void onProgressChanged(int progress, boolean fromUser) {

    }
}
