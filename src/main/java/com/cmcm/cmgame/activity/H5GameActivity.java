/*
 * Hosts an H5 game in a web view, with a loading overlay, a token-carrying game URL and in-game
 * ads around it. startGame resolves the reward video id, notifies the update listener and launches
 * the intent that createIntent builds; readIntentExtras reads those extras back into fields.
 * showGame checks its arguments and hands the launch to GameStarter instead. beginLoad shows the
 * overlay, requests a token and loads the URL in the token callback. The overlay closes once
 * loadProgress reaches 100 and pageLoaded is true, in whichever order they arrive. Reward-ad state
 * set by showRewardAd, the Home watcher and a local broadcast is settled in onResume, which
 * reports results to the page through JavaScript callbacks.
 */
package com.cmcm.cmgame.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.GameTracker;
import com.cmcm.cmgame.GameUpdateListener;
import com.cmcm.cmgame.R;
import com.cmcm.cmgame.ad.ImageAdManager;
import com.cmcm.cmgame.ad.LoadingCardAd;
import com.cmcm.cmgame.ad.RewardAdCallback;
import com.cmcm.cmgame.ad.launch.GameSession;
import com.cmcm.cmgame.ad.launch.GameStarter;
import com.cmcm.cmgame.cache.AdCacheManager;
import com.cmcm.cmgame.common.image.ImageLoader2;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.common.view.GameMoveView;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.bean.H5Extend;
import com.cmcm.cmgame.membership.MemberInfoManager;
import com.cmcm.cmgame.membership.MembershipGameJsForGame;
import com.cmcm.cmgame.membership.bean.MemberInfoRes;
import com.cmcm.cmgame.misc.GameStats;
import com.cmcm.cmgame.report.ErrorReporter;
import com.cmcm.cmgame.report.EventReporter;
import com.cmcm.cmgame.report.ReportEvent;
import com.cmcm.cmgame.report.TemplateReport;
import com.cmcm.cmgame.topview.TopViewSource;
import com.cmcm.cmgame.user.PageReporter;
import com.cmcm.cmgame.user.TokenManager;
import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.utils.AdReporter;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.DeviceUtils;
import com.cmcm.cmgame.utils.DisplayUtils;
import com.cmcm.cmgame.utils.HomeWatcher;
import com.cmcm.cmgame.utils.PreloadManager;
import com.cmcm.cmgame.utils.PreferenceUtils;
import com.cmcm.cmgame.utils.TokenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 网络H5游戏页面
 */
public class H5GameActivity extends BaseH5GameActivity {

    /**
     * Static, so it is shared by every instance and outlives this page; initViews only ever sets
     * it to true.
     */
    private static boolean hasStarted;

    /**
     * Banner area passed to imageAdManager; it is hidden at init, when a new game arrives and on
     * refresh.
     */
    private RelativeLayout bannerContainer;

    /**
     * Created only in registerRewardReceiver for a cached non-VIP member, so onDestroy must
     * null-check it before unregistering.
     */
    private BroadcastReceiver rewardReceiver;

    /**
     * Static and written by resolveRewardVideoId before launch, so the latest startGame call sets
     * it for all instances; it is read only when reporting reward video events.
     */
    private static String rewardVideoId;

    /**
     * Released in onDestroy when non-null.
     */
    private GameSession gameLoader;

    /**
     * WebView是否隐藏
     */
    private boolean webViewHidden = false;

    /**
     * 横屏游戏
     **/
    private boolean landscapeGame = false;

    /**
     * True from a started reward ad until notifyAdResult runs; checkRewardPlayed reads it when
     * Home is pressed.
     */
    private boolean rewardPlaying = false;


    /**
     * 是否清除过TT广告
     */
    private boolean clearTTRewardFlag = false;
    /**
     * Holds the result of GameStarter.clearTTReward. onResume reports a cancelled reward only when
     * both this flag and clearTTRewardFlag are set, and it resets both.
     */
    private boolean clearedTTRewardFlag = false;

    /**
     * Created and started in startHomeWatcher; stopHomeWatcher stops it and drops the reference.
     */
    private HomeWatcher homeWatcher;
    private GameMoveView topView;
    private TopViewSource topViewSource;
    /**
     * Touch listener taken from the external top view source; every web view touch is forwarded to
     * it when it is present.
     */
    private TopViewSource.TouchListener topViewListener;

    /**
     * Set when a reward ad starts playing and cleared on the next onResume.
     */
    private boolean rewardAdPending = false;

    /**
     * 网页是否加载完成
     */
    private boolean pageLoaded = false;

    /**
     * 页面是否处于前台
     */
    private boolean resumed = false;

    private LinearLayout loadingLayout;
    private View coverLayer;
    private ProgressBar progressBar;
    private ValueAnimator progressAnimator;
    /**
     * Runs from 0 to 100, mirrors the progress bar and is one of the two conditions for hiding the
     * overlay.
     */
    private int loadProgress = 0;
    /**
     * Lets onGameNameSet finish a paused page only on the first name report.
     */
    private boolean gameNameSet = false;
    /**
     * This flag and giveRewardFlag are set by rewardReceiver and consumed in onResume, so the page
     * is told only once it is visible again.
     */
    private boolean userStateChanged = false;
    private boolean giveRewardFlag = false;
    /**
     * Passed to GameEventTracker.setEnabled in initViews.
     */
    private boolean pendingStart = false;
    private String loadingImageUrl;
    /**
     * Created in initImageAd; each ad entry point returns early while it is null.
     */
    private ImageAdManager imageAdManager;
    /**
     * Holds the activity weakly so delayed ad messages do not keep a closed page alive. Messages
     * for a collected, finishing or destroyed activity are dropped. Message 1001 runs loadRewardAd
     * and 1002 runs showInteractionAd; setPageFinished and scheduleInteractionAd post them with
     * configured delays.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<H5GameActivity> activityRef;
        public ActivityHandler(H5GameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            H5GameActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A page that is finishing but not yet destroyed can still hold queued messages, so
            // this check stops ad calls on it.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 1001:
                    activity.loadRewardAd();
                    break;
                case 1002:
                    activity.showInteractionAd();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created in hideActionBar. setPageFinished, scheduleInteractionAd and the account callbacks
     * use it without a null check, so they depend on hideActionBar having run.
     */
    private ActivityHandler handler;

    /**
     * Prefers the game's own reward video id from its H5 extend data and falls back to the global
     * config when that is missing or empty; a null gameInfo leaves the static value unchanged.
     */
    static void resolveRewardVideoId(GameInfo gameInfo) {
        if (gameInfo == null) {
            return;
        }
        String rewardVideoId = null;
        if (gameInfo.getH5Extend() != null) {
            rewardVideoId = gameInfo.getH5Extend().getRewardVideoID();
        }
        if (TextUtils.isEmpty(rewardVideoId)) {
            H5GameActivity.rewardVideoId = com.cmcm.cmgame.gamedata.GameConfigs.getRewardVideoId();
        } else {
            H5GameActivity.rewardVideoId = rewardVideoId;
        }
    }

    /**
     * 通过gameInfo开始一个H5游戏
     */
    public static void startGame(Context context, GameInfo gameInfo, EventReporter.EventParams reportBean) {
        // Without game info or its H5 data nothing is tracked or launched.
        if (gameInfo == null || gameInfo.getH5Game() == null) {
            com.cmcm.cmgame.common.log.GameLog.warn("gamesdk_h5gamepage", "showGameWithGameInfo parameter is illegal");
            return;
        }

        // Resolved before the launch so the static id is set when the new page reports reward
        // events.
        resolveRewardVideoId(gameInfo);

        if (AppContext.getUpdateListener() != null) {
            AppContext.getUpdateListener().onUpdate(gameInfo.getName(), gameInfo.getGameId());
        }

        GameEventTracker.getInstance().trackGameStart(gameInfo.getName(),
                gameInfo.getH5Game().getH5_game_ver(),
                gameInfo.getH5Game().getH5_game_url(),
                DeviceUtils.getDeviceId());
        // A launch failure is logged and swallowed; the listener and tracker calls above have
        // already run by then.
        try {
            context.startActivity(createIntent(context, gameInfo, reportBean));
        } catch (Exception e) {
            Log.e("TAG", "context", e);
        }
    }

    /**
     * Unlike startGame it also rejects an empty game URL, then leaves the actual launch to
     * GameStarter.
     */
    public static void showGame(Context context, GameInfo gameInfo, EventReporter.EventParams reportBean) {
        if (context == null) {
            com.cmcm.cmgame.common.log.GameLog.debug("gamesdk_h5gamepage", "show context is null");
            return;
        }

        if (gameInfo == null || gameInfo.getH5Game() == null || TextUtils.isEmpty(gameInfo.getH5Game().getH5_game_url())) {
            com.cmcm.cmgame.common.log.GameLog.debug("gamesdk_h5gamepage", "show gameInfo is null");
            return;
        }
        GameStarter.openGame(context, gameInfo, reportBean);
    }

    /**
     * Assumes gameInfo and its H5 data are non-null. The version comes from pkg_ver when isBQGame
     * is true and from h5_game_ver otherwise. Landscape games get H5GameLandscapeActivity plus a
     * landscape extra, which readIntentExtras turns into landscapeGame.
     */
    public static Intent createIntent(Context context, GameInfo gameInfo, EventReporter.EventParams reportBean) {
        H5Extend h5Ext = gameInfo.getH5Extend();
        String ver;
        if (gameInfo.isBQGame()) {
            ver = gameInfo.getH5Game().getPkg_ver();
        } else {
            ver = gameInfo.getH5Game().getH5_game_ver();
        }
        Intent intent;
        if (h5Ext != null && h5Ext.isLandscapeGame()) {
            intent = new Intent(context, H5GameLandscapeActivity.class);
            intent.putExtra("game_is_landscape_game_", true);
        } else {
            intent = new Intent(context, H5GameActivity.class);
        }

        intent.putExtra("ext_url", gameInfo.getH5Game().getH5_game_url());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("ext_icon", gameInfo.getIconUrlSquare());
        intent.putExtra("ext_slogan", gameInfo.getSlogan());
        intent.putExtra("ext_game_loading_img", gameInfo.getH5Game().getGameLoadingImg());
        intent.putExtra("ext_name", gameInfo.getName());
        intent.putExtra("ext_game_id", gameInfo.getGameId());
        intent.putExtra("ext_game_id_server", gameInfo.getGameIdServer());
        intent.putExtra("ext_h5_game_version", ver);
        intent.putExtra("game_category_type", gameInfo.getGameType());
        intent.putExtra("haveSetState", gameInfo.isHaveSetState());
        //标签集合
        intent.putStringArrayListExtra("ext_type_tags", gameInfo.getTypeTagList());
        // The menu style and report bean are optional; readIntentExtras checks hasExtra before
        // reading them.
        if (h5Ext != null) {
            intent.putExtra("ext_menu_style", h5Ext.getMenuStyle());
        }

        if (reportBean != null) {
            intent.putExtra("ext_game_report_bean", reportBean);
        }

        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cmgame_sdk_activity_h5_game_layout;
    }

    /**
     * Besides hiding the action bar, this step reads the launch extras, records the startup time,
     * registers the game with GameTracker and creates the handler and the Home watcher. A null
     * intent finishes the page and skips all of that.
     */
    @Override
    public void hideActionBar() {
        super.hideActionBar();

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        readIntentExtras(intent);
        recordStartupTime();
        GameTracker.getInstance().setGame(gameUrl, gameId);

        // Reports the page open with the name and category just read from the intent.
        new ReportEvent().report(gameName, gameCategory, 3, (short) 0, (short) 0, 0);

        // 开始加载
        pageLoaded = false;
        // Messages are queued on the thread that runs this setup, and the account callbacks also
        // post through this handler.
        handler = new ActivityHandler(this);
        startHomeWatcher();

        // get gamecenter listener, maybe null
        topViewSource = CmGameSdk.getListener();
        // When the host set no listener, topViewListener stays null and touches are not forwarded.
        if (topViewSource != null) {
            topViewListener = topViewSource.getTouchListener();
        }

        registerLoginReceiver();
    }

    /**
     * Keys must match those written by createIntent. gameVersion holds the version string here, with
     * null turned into an empty string.
     */
    private void readIntentExtras(Intent intent) {
        // Every key must match a key written by createIntent, or the field reads as null or as its
        // default.
        gameUrl = intent.getStringExtra("ext_url");
        gameName = intent.getStringExtra("ext_name");
        loadingImageUrl = intent.getStringExtra("ext_game_loading_img");
        gameId = intent.getStringExtra("ext_game_id");
        gameVersion = intent.getStringExtra("ext_h5_game_version");
        gameLoaded = intent.getBooleanExtra("haveSetState", false);
        typeTags = intent.getStringArrayListExtra("ext_type_tags");

        // Absent optional extras keep their current value, which matters when onNewIntent reuses
        // this page.
        if (intent.hasExtra("ext_game_report_bean"))
            reportBean = intent.getParcelableExtra("ext_game_report_bean");

        if (intent.hasExtra("ext_menu_style"))
            menuType = intent.getStringExtra("ext_menu_style");

        // Reported with the id just read, so onNewIntent reports the new game.
        PageReporter.reportPage("game_exit_page", gameId);

        // 未传递版本号时传一个空串
        if (gameVersion == null) {
            gameVersion = "";
        }

        // 分类
        gameCategory = intent.getStringExtra("game_category_type");
        // 横屏游戏
        landscapeGame = intent.getBooleanExtra("game_is_landscape_game_", false);
    }

    /**
     * 开始监听Home键
     */
    private void startHomeWatcher() {
        // A Home press calls checkRewardPlayed, so a reward video left through Home can be settled
        // when the page resumes.
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                checkRewardPlayed();
            }
        });
        homeWatcher.start();
    }

    /**
     * 停止Home键监听
     */
    private void stopHomeWatcher() {
        // Dropping the reference makes a second call a no-op.
        if (homeWatcher != null) {
            homeWatcher.stop();
            homeWatcher = null;
        }
    }

    /**
     * 记录游戏启动时间
     */
    private void recordStartupTime() {
        // The key is "startup_time_game_" plus the id, so id abc is stored under
        // startup_time_game_abc; an empty id stores nothing.
        if (!TextUtils.isEmpty(getGameId())) {
            PreferenceUtils.putLong("startup_time_game_" + getGameId(), System.currentTimeMillis());
        }
    }

    @Override
    public void initViews() {
        // Binds views, installs the web view touch hook, starts the first load with
        // beginLoad(this, false) and sets up image ads last.
        super.initViews();

        GameEventTracker.getInstance().setEnabled(pendingStart);
        GameEventTracker.getInstance().track("start");

        if (!hasStarted) {
            hasStarted = true;
        }


        bannerContainer = findViewById(R.id.cmgame_sdk_banner_container);
        bannerContainer.setVisibility(View.GONE);

        loadingLayout = findViewById(R.id.cmgame_sdk_idLoadding);
        coverLayer = findViewById(R.id.cmgame_sdk_coverLayer);
        progressBar = findViewById(R.id.cmgame_sdk_loading_progressbar);

        GameLog.warn("gamesdk_h5gamepage", "initView => ");
        if (webView != null && webView.getWebView() != null) {
            webView.getWebView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each touch feeds GameTracker, the optional external listener and per-game
                    // touch stats.
                    GameTracker.getInstance().onTouch(event);

                    if (topViewListener != null) {
                        topViewListener.onTouch(event);
                    }

                    // 统计游戏页面点击次数
                    GameStats.getInstance().recordTouch(event, getGameId());

                    // Returning false leaves the event unconsumed, so the web view still handles
                    // it.
                    return false;
                }
            });
        }
        GameEventTracker.getInstance().track("init_webview");

        gameNameView = findViewById(R.id.cmgame_sdk_text_game_name);
        logoView = findViewById(R.id.cmgame_sdk_baoqu_logo);
        updateTitle();

        // Without a loading image URL the loading view keeps whatever image the layout gives it.
        if (!TextUtils.isEmpty(loadingImageUrl)) {
            ImageLoader2.load(context, loadingImageUrl, loadingView);
        }

        beginLoad(this, false);

        topView = findViewById(R.id.cmgame_sdk_top_view);
        // With no external top view source the view is hidden and hideLoadingIfReady's
        // topView.show is the only way it appears.
        if (topViewSource != null) {
            GameLog.info("cmgame_move", "外部View不为空");
            topView.setCmGameTopView(topViewSource);
        } else {
            GameLog.info("cmgame_move", "外部View没有设置");
            topView.setVisibility(View.GONE);
        }

        initImageAd();
    }

    private void updateTitle() {
        // Logo mode takes precedence over the name; with neither logo mode nor a name, visibility
        // stays as it was.
        if (AppContext.isLogoMode()) {
            gameNameView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(gameName)) {
            gameNameView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            gameNameView.setText(gameName);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this page for another game. A missing URL or the same URL keeps the current game.
        // Stats record leaving under the old id before readIntentExtras overwrites it, and
        // entering under the new id afterwards.
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("ext_url");
        if (url == null || url.equals(gameUrl)) {
            return;
        }
        GameStats.getInstance().onGameLeave(getGameId());

        readIntentExtras(intent);
        recordStartupTime();

        updateTitle();
        resetForNewGame();
        GameTracker.getInstance().setGame(gameUrl, gameId);

        GameStats.getInstance().onGameEnter(getGameId());
        resetGameShortcut();
    }

    //重置与新游戏相关的元素
    private void resetForNewGame() {
        // Closes what belonged to the previous game, then reloads with a new token and shows a
        // fresh loading ad.
        if (!TextUtils.isEmpty(loadingImageUrl)) {
            ImageLoader2.load(context, loadingImageUrl, loadingView);
        }

        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
        // The exit dialog belongs to the old game, so it is dismissed and dropped.
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        reloadPage();
        showLoadingAd();
    }

    @Override
    public void onMoreGamesClick() {
        // Reloads the current URL with its existing token, whereas reloadPage requests a new one.
        // Clearing pageLoaded keeps the new overlay up until the next onPageFinished.
        GameEventTracker.getInstance().setRefreshing(true);
        GameEventTracker.getInstance().track("refresh_click");

        pageLoaded = false;
        setLoadingVisible(true, true);
        // Posted to the main looper so the web view is touched only from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Showing resets progress to 0 and starts a 6 s run. Hiding cancels the run so no more frames
     * call hideLoadingIfReady.
     */
    private void setLoadingVisible(boolean show, boolean animate) {
        if (show) {
            // Progress restarts from 0, so startProgressAnimation below animates the full range.
            loadProgress = 0;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)loadingLayout.getLayoutParams();
            loadingLayout.setLayoutParams(lp);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            coverLayer.setVisibility(View.VISIBLE);

            startProgressAnimation(6000, false);
        } else {
            loadingLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            coverLayer.setVisibility(View.GONE);
            // Cancelling the animator here stops later frames from calling hideLoadingIfReady
            // again.
            try {
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                    progressAnimator = null;
                }
            } catch (Exception e) {
                Log.e("TAG", "context", e);
            }
        }
    }

    /**
     * Animates from the current progress, not from zero. At 40 with 1000 ms, it covers 40 to 100
     * in one second. Each frame posts hideLoadingIfReady so the overlay can close as soon as both conditions
     * hold.
     */
    private void startProgressAnimation(int time, boolean useAccelerateInterpolator) {
        // A new animator replaces the field; speedUpProgress cancels the old one before calling
        // this.
        progressAnimator = ValueAnimator.ofInt(loadProgress, 100);
        progressAnimator.setDuration(time);
        if (useAccelerateInterpolator) {
            progressAnimator.setInterpolator(new AccelerateInterpolator());
        }else {
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                loadProgress = (int) animation.getAnimatedValue();
                progressBar.setProgress(loadProgress);
                // Each frame posts the check, so the overlay can close as soon as the page has
                // also finished.
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingIfReady();
                    }
                });
            }
        });
        progressAnimator.start();
    }

    public void speedUpProgress() {
        // Only a running animation is shortened. It restarts from the current value over 1000 ms
        // with an accelerating curve, so at 30 it covers 30 to 100 in one second instead of the
        // rest of the 6 s run. A null or finished animator is left alone.
        if (progressAnimator == null) {
            return;
        }
        if (progressAnimator.isStarted()&& progressAnimator.isRunning()) {
            progressAnimator.cancel();
            startProgressAnimation(1000, true);
        }
    }

    public boolean hideLoadingIfReady() {
        // Returns true only when it closes the overlay; onPageFinished uses that result to choose
        // between done and speeding up. A page that finishes at 40 waits for the bar, and a bar at
        // 100 waits for the page.
        if (isFinishing()) {
            return false;
        }
        if (loadProgress >= 100 && pageLoaded) {
            setLoadingVisible(false,false);
            // The visibility change is posted. While webViewHidden is set, the web view is kept
            // invisible and the top view is not shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isWebViewHidden()) {
                        if (webView != null) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);
                        }
                        if (topView != null) {
                            topView.show();
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void reloadPage() {
        // Cancels the current animation, clears pageLoaded and goes through beginLoad(this, true),
        // so the reloaded URL carries a freshly requested token.
        if (webView == null) {
            return;
        }
        try {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
        } catch (Exception e) {
            Log.e("TAG", "context", e);
        }

        pageLoaded = false;
        beginLoad(this, true);
    }

    private void loadUrlWithToken(final Context context, final String token, final String errMsg) {
        // Posted to the main looper so the web view and the toast run on the main thread. A valid
        // token is appended as game_token to the base of gameUrl. An invalid one reports an error
        // with the user id, shows the refresh button and toasts errMsg; the overlay itself stays
        // up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TokenUtils.isValid(token)) {
                    String baseUrl = TokenUtils.getBaseUrl(gameUrl);
                    String url = TokenUtils.appendParam(baseUrl, "game_token", token);
                    GameLog.warn("gamesdk_h5gamepage", "loadUrl url => " + baseUrl);
                    webView.loadUrl(url);
                } else {
                    String uin = Long.toString(AccountManager.getInstance().getUserId());
                    new ErrorReporter().report(6, 4, "Invalid GameToken", "uid:" + uin, "");
                    setRefreshVisible(true);
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void beginLoad(final Context context, boolean reload) {
        // Hides refresh and shows the overlay from 0, then asks TokenManager for a token; the URL
        // is loaded in the callback through loadUrlWithToken.
        setRefreshVisible(false);

        setLoadingVisible(true, reload);
        TokenManager.requestToken(new GameUpdateListener() {
            @Override
            public void onUpdate(String token, String errMsg) {
                loadUrlWithToken(context, token, errMsg);
                // An empty token is also tracked, on top of the error path in loadUrlWithToken.
                if (TextUtils.isEmpty(token)) {
                    GameEventTracker.getInstance().track("game_token_empty");
                }
            }
        });

        // The preload starts right away, without waiting for the token.
        PreloadManager.getInstance().preload(gameUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen flag and the no-title feature must be set before super.onCreate installs the
        // content view; requestWindowFeature throws once content exists.
        if (AppContext.isKeepScreenOn()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Registers the two receivers that onDestroy unregisters, and records entering the game
        // for stats.
        showLoadingAd();
        registerRewardReceiver();
        registerCloseDialogReceiver(this);

        GameStats.getInstance().onGameEnter(getGameId());
    }

    private void showLoadingAd() {
        // Landscape games get no loading ad. The native path needs a configured native position id
        // and a configured ad width of at least DisplayUtils.dp(100); an empty id always takes the
        // express path.
        if (landscapeGame) {
            return;
        }
        String posId = com.cmcm.cmgame.gamedata.GameConfigs.getLoadingNativeId();
        int adWidth = com.cmcm.cmgame.gamedata.GameConfigs.getAdSizeWidth();
        if (!TextUtils.isEmpty(posId) && adWidth >= DisplayUtils.dp(100)) {
            showNativeLoadingAd();
        } else {
            showExpressLoadingAd();
        }
    }

    private void registerRewardReceiver() {
        // With no cached member info, or a VIP member, nothing is registered. The receiver only
        // stores flags, and onResume acts on them.
        MemberInfoRes memberInfo = MemberInfoManager.getCachedInfo();
        if (memberInfo != null && !memberInfo.isVip()) {
            rewardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    giveRewardFlag = intent.getBooleanExtra("ext_give_reward", false);
                    userStateChanged = true;
                }
            };
            // Registered through LocalBroadcastManager on the application context, so it only
            // receives broadcasts sent inside this app.
            LocalBroadcastManager.getInstance(AppContext.getAppContext()).registerReceiver(rewardReceiver, new IntentFilter("action_remove_ad_success"));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // onGameNameSet and onFeedbackClosed read this flag.
        resumed = true;

        // 如果播放过 游戏激励视频 - 清除 激励视频广告条件（TT黑科技）

        if (clearTTRewardFlag) {
            clearTTRewardFlag = false;
            // 如果清除成功，发送取消激励到H5
            if (clearedTTRewardFlag) {
                clearedTTRewardFlag = false;
                reportRewardVideo((byte) 29);
                notifyAdResult(false);
            }
        }

        onResumeWebView();

        if (!TextUtils.isEmpty(extraParam) && extraParam.equals(gameUrl) && rewardAdPending) {
        }else{
            extraParam = gameUrl;
        }
        // Any reward ad started before this pause counts as finished once the page is back.
        rewardAdPending = false;

        // Paired with onActivityHide in onPause, so the page sees each show and hide.
        callJs("javascript:onActivityShow()");

        MembershipGameJsForGame.notifyActivated(this);

        // A reward granted through the broadcast is delivered to the page as ad success once the
        // page is visible.
        if (giveRewardFlag) {
            giveRewardFlag = false;
            notifyAdResult(true);
        }

        if (userStateChanged) {
            userStateChanged = false;
            // Posted so the page hears of the user state change after this resume pass completes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.androidCallJs("javascript:notifyUserStateChanged()");
                }
            });
        }

        // Account switch flags are checked on every resume.
        handleAccountSwitch();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Cleared before the page is told it is hidden, so callbacks arriving while paused see the
        // page as inactive.
        resumed = false;

        callJs("javascript:onActivityHide()");
        onPauseWebView();

        GameStats.getInstance().onPause();
    }

    @Override
    public void finish() {
        // Releases shared ad managers before finishing. The member info refresh is scheduled only
        // when pageReady was set.
        GameLog.warn("gamesdk_h5gamepage", "finish");
        NativeAdManager.getInstance().release();
        AdCacheManager.getInstance().release();

        super.finish();
        if (pageReady) {
            MemberInfoManager.scheduleRefresh();
        }
    }

    /**
     * The animator is cancelled first so no further frames post hideLoadingIfReady. Queued handler messages
     * are removed last so delayed ad loads never run on a destroyed page.
     */
    @Override
    protected void onDestroy() {
        // The rest of the teardown stops the Home watcher, releases views and ad objects, and
        // unregisters the receivers that hideActionBar and onCreate registered.
        resumed = false;

        try {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
        } catch (Exception e) {
            Log.e("TAG", "context", e);
        }
        stopHomeWatcher();
        if (topView != null) {
            topView.destroy();
        }
        topViewSource = null;
        topViewListener = null;
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        if (null != gameLoader) {
            gameLoader.release();
        }
        unregisterLoginReceiver();
        unregisterCloseDialogReceiver(this);
        // Only a non-VIP member has this receiver, so it may be null here.
        if (rewardReceiver != null) {
            LocalBroadcastManager.getInstance(AppContext.getAppContext()).unregisterReceiver(rewardReceiver);
            rewardReceiver = null;
        }
        PreloadManager.getInstance().release();
        super.onDestroy();
        if (loadingCardAd != null) {
            loadingCardAd.release();
        }
        if (imageAdManager != null) {
            imageAdManager.release();
        }
        // Passing null removes every queued callback and message, including delayed messages 1001
        // and 1002.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    private void checkRewardPlayed() {

        // Called on a Home press. Only while a reward video is playing does it mark the reward for
        // clearing and store whether GameStarter.clearTTReward succeeded; onResume consumes both
        // flags.
        GameLog.info("gamesdk_h5gamepage", "checkRewardVideoPlay mIsRewardPlaying: " + rewardPlaying + " mClearTTRewardFlag: " + clearTTRewardFlag);
        //当激励视频显示的时候
        if (rewardPlaying) {
            clearTTRewardFlag = true;
            clearedTTRewardFlag = GameStarter.clearTTReward(
                    AppContext.getContext(), GameStarter.getTTAdKey());
            GameLog.info("gamesdk_h5gamepage", "checkRewardVideoPlay mClearedTTRewardFlag: " + clearedTTRewardFlag);
        }
    }

    public boolean isClearTTRewardFlag() {
        return clearTTRewardFlag;
    }

    /**
     * Setting this to false before the next resume stops onResume from reporting the cancelled
     * reward.
     */
    public void setClearTTRewardFlag(boolean clearTTRewardFlag) {
        this.clearTTRewardFlag = clearTTRewardFlag;
    }

    /**
     * Created on first use by showExpressLoadingAd, reused afterwards and released in onDestroy.
     */
    private LoadingCardAd loadingCardAd;

    private TextView gameNameView;
    private ImageView logoView;
    private ArrayList<String> typeTags;

    private EventReporter.EventParams reportBean;
    /**
     * Listens for system close-dialog broadcasts; the reason homekey is tracked as exit_home and
     * any other reason is ignored. Registered in onCreate.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    GameEventTracker.getInstance().track("exit_home");
                }
            }
        }
    };

    private void initImageAd() {
        // The ad manager gets a minimal GameInfo holding only the id and name, plus the banner
        // container and image ad root. The ad cache load also starts here.
        ViewGroup rootView = findViewById(R.id.cmgame_sdk_image_ad_root);

        imageAdManager = new ImageAdManager();
        GameInfo gameInfo = new GameInfo();
        gameInfo.setGameId(gameId);
        gameInfo.setName(gameName);
        imageAdManager.init(this, gameInfo,bannerContainer, rootView);

        AdCacheManager.getInstance().load();
    }

    @Override
    public boolean showRewardAd() {
        // Returns whether imageAdManager started a reward ad. The callback keeps one rewardEarned
        // flag per show and passes it to notifyAdResult on close, so earning and then closing
        // yields onAdShowSuccess, and closing without earning yields onAdShowFailed.
        if (imageAdManager == null) {
            return false;
        }

        boolean play = imageAdManager.showRewardAd(new RewardAdCallback() {
            String adId;
            //是否能得到奖励
            boolean rewardEarned = false;
            @Override
            public void setAdId(String adId) {
                this.adId = adId;
            }

            @Override
            public void onAdClose() {
                com.cmcm.cmgame.common.log.GameLog.info("gamesdk_h5gamepage", "showRewardAd onAdClose");
                AdReporter.report(gameId, 1, 3, adId);
                notifyAdResult(rewardEarned);
            }

            @Override
            public void onRewardEarned() {
                rewardEarned = true;
            }

            @Override
            public void onVideoComplete() {
                //下次显示的时候需要重置
                rewardEarned = false;
                AdReporter.report(gameId, 1, 1, adId);
            }

            @Override
            public void onRewardReset() {
                rewardEarned = false;
            }

            @Override
            public void onVideoError() {
                com.cmcm.cmgame.common.log.GameLog.info("gamesdk_h5gamepage", "showRewardAd onVideoError");

                // A video error goes straight to the page as onAdShowFailed.
                callJs("javascript:onAdShowFailed()");
            }

            @Override
            public void onAdExposed() {
                AdReporter.report(gameId, 1, 2, adId);
            }
        });

        // Only a started ad marks the reward as pending and playing, and the launch report is sent
        // only when a report bean came with the intent.
        if (play) {
            rewardAdPending = true;
            rewardPlaying = true;
            if (reportBean != null) {
                EventReporter.getInstance().report(gameId,
                        typeTags,
                        reportBean.source,
                        reportBean.position,
                        reportBean.action,
                        reportBean.adType,
                        reportBean.extra);
            }
        }
        return play;
    }

    public void loadRewardAd() {
        // Called directly or through message 1001 from setPageFinished.
        if (imageAdManager == null) {
            return;
        }
        imageAdManager.loadRewardAd();
    }

    private void notifyAdResult(boolean show) {
        // Each outcome clears rewardPlaying, so a later Home press no longer triggers clearing.
        if (show) {
            callJs("javascript:onAdShowSuccess()");
        } else {
            callJs("javascript:onAdShowFailed()");
            GameLog.warn("gamesdk_h5gamepage", "adBackToGame not have completed");
        }
        rewardPlaying = false;
    }

    private void reportRewardVideo(byte event) {
        // Uses the static rewardVideoId and passes the event code through unchanged.
        new TemplateReport().report(gameName, rewardVideoId, "", event, "游戏激励视频",
                gameName, "激励视频", "穿山甲");
    }

    @Override
    public void onGameNameSet(String gameName) {
        // If the first name report arrives while the page is not in front, the page finishes
        // itself on the UI thread. Later calls only keep gameNameSet true.
        if (!resumed && !gameNameSet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameLog.info("gamesdk_h5gamepage", "setGameName finish()");
                    finish();
                }
            });
        }
        gameNameSet = true;
    }

    @Override
    public void onGameReady() {
        // The page is muted only when mute is enabled in AppContext, and the call is made on the
        // UI thread.
        if (!AppContext.isMuteEnabled()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameLog.info("gamesdk_h5gamepage", "mute");
                callJs("javascript:mute()");
            }
        });
    }

    private boolean isWebViewHidden() {
        return webViewHidden;
    }

    @Override
    public void setWebViewHidden(boolean hidden) {
        // Read only when hideLoadingIfReady reveals the web view, so changing it after the overlay
        // has closed does not change visibility here.
        webViewHidden = hidden;
    }

    public void setPageFinished(boolean ready) {
        // True marks the page loaded and loads a reward ad, either at once or through message 1001
        // after game_reward_ad_delay_ms when that config is positive; a value of 2000 delays the
        // load by two seconds. False only clears pageLoaded.
        pageLoaded = ready;
        if (ready) {
            int delayLoadGameRewardAd = AdReporter.getConfig("", "game_reward_ad_delay_ms", 0, int.class);
            if (delayLoadGameRewardAd > 0) {
                GameLog.warn("gamesdk_h5gamepage", "setPageFinished delayLoadGameRewardAd: " + delayLoadGameRewardAd);
                handler.sendEmptyMessageDelayed(1001, delayLoadGameRewardAd);
            } else {
                loadRewardAd();
            }
        }
    }

    @Override
    public void onFeedbackClosed() {
        // The banner returns only while the page is resumed.
        if (resumed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imageAdManager != null) {
                        imageAdManager.showBanner();
                    }
                }
            });
        }
    }

    @Override
    public void onGameEnd() {
        // Hides the banner on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageAdManager != null) {
                    imageAdManager.hideBanner();
                }
            }
        });
    }

    @Override
    public void onGameFinished() {
        // Shows the game-end ad on the calling thread when the ad manager exists.
        if (imageAdManager == null) {
            return;
        }
        imageAdManager.showGameEndAd();
    }

    @Override
    public void scheduleInteractionAd() {
        // Follows the same pattern as the reward ad: a positive game_interaction_ad_delay_ms posts
        // message 1002, otherwise the ad is shown at once.
        runOnUiThread(new Runnable() {
            public void run() {
                int delayLoadGameInteractionAd = AdReporter.getConfig("", "game_interaction_ad_delay_ms", 0, int.class);
                if (delayLoadGameInteractionAd > 0) {
                    GameLog.warn("gamesdk_h5gamepage", "setInteractionPosId delayLoadGameInteractionAd: " + delayLoadGameInteractionAd);
                    handler.sendEmptyMessageDelayed(1002, delayLoadGameInteractionAd);
                } else {

                   showInteractionAd();
                }
            }
        });
    }

    private void showInteractionAd() {
        if (imageAdManager == null) {
            return;
        }
        imageAdManager.showInteractionAd();
    }

    @Override
    public void onGameResumeHook() {
        // Forwards the game's resume event to the ad manager on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageAdManager == null) {
                    return;
                }
                imageAdManager.onGameResumeAd();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It calls exitGame only when no image ad is open, so pressing
        // Back while an ad is showing does nothing here. Other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (imageAdManager == null || !imageAdManager.isAdOpen()) {
                    exitGame();
                }
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Serves as the page-finished hook. pageLoaded must be set before hideLoadingIfReady checks it. If the
     * bar is still short of 100, the animation is sped up instead.
     */
    @Override
    public void onPageFinished(String url) {
        // A page without an inner web view is ignored.
        if (webView.getWebView() == null) {
            return;
        }

        setPageFinished(true);

        if (!hideLoadingIfReady()) {
            speedUpProgress();
        }
        Log.i("gamesdk_h5gamepage", "onPageFinished is be called url is " + url);

        // Remembered so later code can tell which game last finished loading.
        lastGameId = getGameId();

        GameEventTracker.getInstance().track("page_finish");
    }

    /**
     * 显示原生广告
     */
    private void showNativeLoadingAd() {
        // The container starts hidden, and NativeAdManager fills it for this game.
        FrameLayout nativeAdContainer = findViewById(R.id.cmgame_sdk_loading_native_container);
        nativeAdContainer.setVisibility(View.GONE);
        NativeAdManager.getInstance().show(nativeAdContainer, gameName, gameId);
    }

    /**
     * 显示动态渲染广告
     */
    private void showExpressLoadingAd() {
        // VIP members get no card ad. Otherwise the ad shows unless all three switches are off:
        // the start interstitial switch, the loading card switch, and x5, which needs both device
        // support and the per-game config. Supported and enabled x5 alone is enough to proceed.
        MemberInfoRes memberInfo = MemberInfoManager.getCachedInfo();
        if (memberInfo != null && memberInfo.isVip()) {
            Log.i("gamesdk_h5gamepage", "showGameLoadExpressInteractionAd isvip");
            return;
        }
        boolean switchGameStartInterAd = AdReporter.getConfig("", "game_start_interad_switch", true, boolean.class);
        boolean switchLoadingCardAd = AdReporter.getConfig("", "loading_cardad_switch", true, boolean.class);
        boolean x5ShowAd = DeviceUtils.isX5Supported()
                && AdReporter.getConfig(gameId, "isx5showad", true, boolean.class);
        if (!switchLoadingCardAd && !x5ShowAd && !switchGameStartInterAd) {
            return;
        }
        if (loadingCardAd == null) {
            loadingCardAd = new LoadingCardAd(this);
        }
        loadingCardAd.show(gameId);
    }

    @Override
    public boolean isExitDialogShowing() {
        // False when the dialog was never created or was dropped by resetForNewGame or onDestroy.
        return exitDialog != null && exitDialog.isShowing();
    }

    private void handleAccountSwitch() {
        // A completed switch clears its flag and reloads with a new token. The refresh-needed flag
        // is not cleared here; it toasts and finishes the page, and both can fire on the same
        // resume.
        if (PreferenceUtils.getBoolean("key_is_switch_account", false)) {
            Log.i("mebrBind", "reload by switch account onResume");
            PreferenceUtils.putBoolean("key_is_switch_account", false);
            onAccountSwitched();
        }
        if (PreferenceUtils.getBoolean("should_refresh_gametoken_by_switch_account", false)) {
            Log.i("mebrBind", "remind by switch account onResume");
            onAccountSwitchFailed();
        }
    }

    @Override
    public void onAccountSwitched() {
        // Posted through the activity handler, so the toast and reload run after the current
        // resume pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(H5GameActivity.this, "账号已切换，刷新以还原此前的游戏进度", Toast.LENGTH_LONG).show();
                Log.i("mebrBind", "reload real");
                reloadPage();
            }
        });
    }

    @Override
    public void onAccountSwitchFailed() {
        // Finishes the page after telling the user to re-enter the game.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(H5GameActivity.this, "账号切换失败，请重新进入游戏", Toast.LENGTH_LONG).show();
                Log.i("mebrBind", "remind real");
                H5GameActivity.this.finish();
            }
        });
    }

    public void registerCloseDialogReceiver(Context context) {
        // Must stay paired with unregisterCloseDialogReceiver; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(closeDialogReceiver, filter);
    }

    public void unregisterCloseDialogReceiver(Context context) {
        // Called from onDestroy with the same activity context used in onCreate.
        context.unregisterReceiver(closeDialogReceiver);
    }
}
