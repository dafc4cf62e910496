/*
 * Binds one game to a home-list card. It fills in the name and an online count kept in
 * preferences, makes a tap launch the game and send reports, and sets up GameItemView with the
 * theme, tab and grid position. Icon loading waits until the card is visible: it is posted to the
 * main looper, and it is retried on each HomeNotifier callback. loadPending limits each bind to
 * one image load. setCubeContainer must come before bindGame, and recycle undoes the listener and
 * the icon state.
 */
package com.cmcm.cmgame.gamedata.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.activity.GameEventTracker;
import com.cmcm.cmgame.common.image.ImageLoader2;
import com.cmcm.cmgame.common.view.GameItemView;
import com.cmcm.cmgame.common.view.MaskLoadingView;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.home.HomeNotifier;
import com.cmcm.cmgame.report.EventReporter;
import com.cmcm.cmgame.report.ReportEvent;
import com.cmcm.cmgame.report.SectionReporter;
import com.cmcm.cmgame.utils.ActivityUtils;
import com.cmcm.cmgame.utils.ClickTracker;
import com.cmcm.cmgame.utils.FirstPacketManager;
import com.cmcm.cmgame.utils.PreferenceUtils;
import com.cmcm.cmgame.utils.RandomUtils;
import com.cmcm.cmgame.utils.ViewVisibilityUtils;

/**
 * 游戏item holder
 */

public class GameItemHolder extends RecyclerView.ViewHolder {
    private ImageView gameIcon;
    private TextView gameName;
    private TextView onlineNum;

    private GameInfo gameInfo;
    private int recycleIndexX = 0;
    private int recycleIndexY = 0;
    private GameItemView gameItemView;
    private String themeName = "";
    private CubeContainer cubeContainer;
    /**
     * True until the icon load has started for the current bind. bindGame and recycle set it back
     * to true.
     */
    private boolean loadPending = true;
    /**
     * Bound to the main looper, so posted icon loads run on the UI thread after the current
     * binding pass.
     */
    private Handler handler;
    private MaskLoadingView maskView;

    public GameItemHolder(View itemView) {
        super(itemView);
        gameIcon = itemView.findViewById(R.id.cmgame_sdk_gameIconIv);
        gameName = itemView.findViewById(R.id.cmgame_sdk_gameNameTv);
        onlineNum = itemView.findViewById(R.id.cmgame_sdk_onlineNumTv);
        maskView = itemView.findViewById(R.id.mask_view);
        gameItemView = (GameItemView) itemView;

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * setCubeContainer must be called before this, because applyItemSettings and reportClick read
     * its tab id.
     */
    public void bindGame(final GameInfo gameInfo) {
        loadPending = true;
        this.gameInfo = gameInfo;
        if (gameInfo != null) {
            gameName.setText(gameInfo.getName());

            // The count is kept per game id. On first read it defaults to a random value in the
            // 10000 to 20000 range, then grows by randomInt(50) and is saved on every bind. For
            // example, a stored 15000 plus 23 is shown and saved as 15023.
            int num = PreferenceUtils.getInt(gameInfo.getGameId(), RandomUtils.randomInRange(10000, 20000));
            num += RandomUtils.randomInt(50);
            PreferenceUtils.putInt(gameInfo.getGameId(), num);
            onlineNum.setText(String.format(onlineNum.getResources().getString(R.string.cmgame_sdk_format_online_num), num));
            onlineNum.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name skips the launch but still reports the click. A fast repeat
                    // click returns before reportClick, so it is not reported.
                    if (!TextUtils.isEmpty(gameInfo.getName())) {
                        if (ClickTracker.isFastClick()) {
                            return;
                        }
                        launchGame(v.getContext());
                    }

                    reportClick();
                }
            });
            applyItemSettings();
            refreshItemView();

            registerListener();
            // Deferred to a later main-thread message, so the visibility check does not run in the
            // middle of binding.
            postLoadIcon();
        }
    }

    private void postLoadIcon() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadIcon();
            }
        });
    }

    private void loadIcon() {
        Context context = gameIcon.getContext();
        // If the hosting activity is already destroyed, no image request is made.
        if (context instanceof Activity && ActivityUtils.isDestroyed((Activity) context)) {
            return;
        }
        if (loadPending) {
            // Loads only when the card passes the 0.1f visibility check. Otherwise loadPending
            // stays true so a later HomeNotifier callback can try again.
            if (ViewVisibilityUtils.isVisible(itemView, 0.1f)) {
                loadPending = false;
                ImageLoader2.loadImage(context, gameInfo.getIconUrl(), gameIcon, R.drawable.cmgame_sdk_default_loading_game);
            }
        }
    }

    /**
     * Retries the icon load on each home notification. The null checks cover a holder whose
     * bindGame got a null GameInfo.
     */
    private HomeNotifier.Listener homeListener = new HomeNotifier.Listener() {
        @Override
        public void onNotify() {
            if (gameIcon != null && gameInfo != null) {
                loadIcon();
            }
        }
    };

    private void registerListener() {
        HomeNotifier.getInstance().register(homeListener);
    }

    private void unregisterListener() {
        HomeNotifier.getInstance().unregister(homeListener);
    }

    /**
     * The post runs refreshData after the current message, once the settings from
     * applyItemSettings are already on the view.
     */
    private void refreshItemView() {
        // 游戏收藏更新数据需要
        itemView.post(new Runnable() {
            @Override
            public void run() {
                gameItemView.refreshData();
            }
        });
    }

    private void applyItemSettings() {

        gameItemView.setGameInfo(gameInfo);
        gameItemView.setThemeName(themeName);
        gameItemView.setStyleVer("v4");
        gameItemView.setTabId(cubeContainer.getTabId());

        //设置坐标点
        Point point = gameInfo.getPoint();
        // The point's x becomes the Y index and its y becomes the X index. When point is null, the
        // indices keep their values from any earlier bind of this holder, starting from 0.
        if (point != null) {
            recycleIndexY = point.x;
            recycleIndexX = point.y;
        }
        gameItemView.setRecycleViewIndexX(recycleIndexX);
        gameItemView.setRecycleViewIndexY(recycleIndexY);
    }

    void launchGame(Context context) {
        // The start time and section report are recorded before the loading check, so a tap during
        // a running download still updates them.
        GameEventTracker.getInstance().setStartTime(System.currentTimeMillis());

        SectionReporter reportEvent = new SectionReporter();
        reportEvent.report("section_home_game_loading", "a");

        // While the mask is shown and loading, further taps stop here and start no second load or
        // launch.
        if (maskView.isShown() && maskView.isLoading()) {
            return;
        }

        final FirstPacketManager firstPacketManager = new FirstPacketManager(context);
        firstPacketManager.setUrl(gameInfo.getH5Game().getH5_game_url());

        // When the first packet is enabled and needs a download, the game starts in the finish
        // callback whatever the success flag is. Otherwise it starts at once with firstPacketUsed
        // set to false.
        if (firstPacketManager.isEnabled() && firstPacketManager.needsDownload()) {
            firstPacketManager.load(gameInfo.getH5Game().getH5_game_url(), new FirstPacketManager.OnLoadFinishCallback() {
                @Override
                public void finish(boolean success) {
                    maskView.dismiss();
                    GameEventTracker.getInstance().setFirstPacketUsed(true);
                    EventReporter.EventParams params = new EventReporter.EventParams("hp_list", themeName, "v4", recycleIndexX, recycleIndexY);
                    ClickTracker.startGame(gameInfo, params);
                }

                @Override
                public void onProgress(final int progress) {
                    Log.d("GameHolder", "onProgress: " + progress);
                    // Posted to the mask view so setProgress runs on the UI thread, whichever
                    // thread reports progress.
                    maskView.post(new Runnable() {
                        @Override
                        public void run() {
                            maskView.setProgress(progress);
                        }
                    });
                }
            });
        } else {
            GameEventTracker.getInstance().setFirstPacketUsed(false);
            EventReporter.EventParams params = new EventReporter.EventParams("hp_list", themeName, "v4", recycleIndexX, recycleIndexY);
            ClickTracker.startGame(gameInfo, params);
        }
    }

    private void reportClick() {
        ReportEvent reportEvent = new ReportEvent();
        // Event type 3 carries the name, grid indices, formatted type tags, theme and the
        // container's tab id, so cubeContainer must be set.
        reportEvent.report(3, gameInfo.getName(), recycleIndexX, recycleIndexY, ReportEvent.formatTypeTags(gameInfo.getTypeTagList()), themeName, 0, 1, cubeContainer.getTabId());

        EventReporter.getInstance().reportGameClick(gameInfo.getGameId(), "", gameInfo.getTypeTagList(), "hp_list", themeName, "v4", recycleIndexX, recycleIndexY);
    }

    /**
     * Stops home notifications, clears the old icon so a reused card does not show it, and re-arms
     * loadPending for the next bind.
     */
    public void recycle() {
        unregisterListener();
        gameIcon.setImageBitmap(null);
        loadPending = true;
    }

    public void setCubeContainer(CubeContainer cubeContainer) {
        this.cubeContainer = cubeContainer;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

}
