/*
 * Base activity for H5 games. It builds the game WebView inside the content container, picks a
 * fixed or floating in-game menu, and routes menu, more-dialog, pay, share and feedback actions
 * either to the page through JavaScript or to other activities. Subclasses fill fields such as
 * gameId, gameUrl and menuType and implement onPageFinished and reloadPage; most other hooks here
 * are empty for them to override. Activity pause and resume drive WebView pause and resume, and
 * onDestroy tears down the WebView, the share receiver and the shortcut manager. Leaving a game
 * goes through exitGame, which shows the shortcut prompt, closes at once, or opens an exit dialog
 * with up to 8 recommended games; finishGameSession then reports play time and finishes.
 */
package com.cmcm.cmgame.activity;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.GameSelectListener;
import com.cmcm.cmgame.PlayTimeTracker;
import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.dialog.GameExitDialog;
import com.cmcm.cmgame.common.dialog.GameMoreDialog;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.common.menu.MenuController;
import com.cmcm.cmgame.common.view.FixedMenuView;
import com.cmcm.cmgame.common.view.FloatMenuView;
import com.cmcm.cmgame.common.view.GameLoadingView;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.CmRelatedGameBean;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.bean.H5Extend;
import com.cmcm.cmgame.gameshortcut.manager.GameShortcutManager;
import com.cmcm.cmgame.misc.GameSessionManager;
import com.cmcm.cmgame.misc.view.RefreshNotifyView;
import com.cmcm.cmgame.related.RelatedGameCache;
import com.cmcm.cmgame.report.params.CommonParams;
import com.cmcm.cmgame.utils.AdReporter;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.ClickTracker;
import com.cmcm.cmgame.utils.DeviceUtils;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.IGameWebView;
import com.cmcm.cmgame.utils.ListUtils;
import com.cmcm.cmgame.utils.NetworkUtils;
import com.cmcm.cmgame.utils.PreferenceUtils;
import com.cmcm.cmgame.utils.StorageUtils;
import com.cmcm.cmgame.utils.WebViewFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * H5游戏页面基类，H5游戏内需要处理下面几个逻辑：
 * <br/>
 *<li>
 *     腾讯x5 WebView封装；
 *</li>
 *<li>
 *     刷新、退出游戏弹框、分享、发起支付交易、上报玩游戏时长；
 *</li>
 *<li>
 *     游戏内Menu设置，浮层&固定；
 *</li>
 */
public abstract class BaseH5GameActivity extends BaseActivity {
    /**
     * Used by subclasses as a context shortcut; it is the activity itself.
     */
    protected Context context = this;

    private BroadcastReceiver loginReceiver;
    private BroadcastReceiver shareReceiver;

    protected GameLoadingView loadingView;
    public FrameLayout contentContainer;
    public RefreshNotifyView refreshNotifyView;
    protected IGameWebView webView;
    /**
     * Taken from GameEventTracker.getInstance() in initViews; the tracking calls below call
     * getInstance() directly.
     */
    private GameEventTracker gameEventTracker;

    /**
     * Set by onPauseWebView on low-end devices so that onResumeWebView knows to run the matching
     * lowOnResume.
     */
    protected boolean webViewPaused = false;
    protected boolean gameLoaded = false;
    protected boolean pageReady;
    protected String extraParam = "";
    protected int retryCount;
    protected String gameVersion;
    protected String gameUrl;
    protected String gameId;
    protected String gameName;
    protected String gameCategory;
    protected String menuType;
    /**
     * Compared with gameId in onPageStarted; a page start is reported only when the two differ.
     */
    protected String lastGameId;
    protected GameExitDialog exitDialog;
    private long lastExitTime = 0; //上次退出的时间，5秒内多次退出游戏只统计一次
    /**
     * Filled by loadRecommendedGames and handed to the exit dialog.
     */
    protected List<String> recommendedGames = new ArrayList<>();

    protected boolean isX5 = false; //是否正在用X5内核显示页面
    protected boolean payInProgress = false; //是否已发起支付交易
    /**
     * Set when share is tapped in the more dialog and cleared when the next more dialog opens;
     * onResume reads it.
     */
    private boolean shareSuccess = false;
    /**
     * Built in onCreate with whatever gameId holds at that moment; resetGameShortcut rebuilds it
     * from the current gameId.
     */
    private GameShortcutManager shortcutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGameShortcut();
    }

    @Override
    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The share receiver is registered here, not in onCreate, and is unregistered in
            // onDestroy.
            actionBar.hide();
        }
        registerShareReceiver();
    }

    @Override
    public void initViews() {
        loadingView = findViewById(R.id.cmgame_sdk_ivGameLoading);
        contentContainer = findViewById(R.id.cmgame_sdk_web_view_container);
        // Without the container no WebView is created and webView stays null, which is why every
        // WebView call in this class checks for null first.
        if (contentContainer != null) {
            View root = WebViewFactory.createWebView(this);
            webView = WebViewFactory.toGameWebView(root);
            contentContainer.addView(root);
            // The engine choice is kept in isX5 for the feedback link, where x5_status is 2 for X5
            // and 1 otherwise.
            if (webView.isX5()) {
                isX5 = true;
                GameLog.log(tag, "using-x5 WebView");
            } else {
                isX5 = false;
                GameLog.log(tag, "using-normal WebView");
            }
            webView.initView(BaseH5GameActivity.this);
        }

        refreshNotifyView = findViewById(R.id.cmgame_sdk_refresh_notify_view);
        if (refreshNotifyView != null) {
            // The refresh view starts with the server-error text; showNetError swaps in the
            // network-error text when the device is offline.
            refreshNotifyView.setRefreshText(R.string.cmgame_sdk_server_error_text);
            refreshNotifyView.setRefreshImage(R.drawable.cmgame_sdk_net_error_icon);
            refreshNotifyView.setRefreshEnabled(true);
            refreshNotifyView.setOnRefreshClick(new RefreshNotifyView.OnRefreshClickListener() {
                @Override
                public void onRefreshClick() {
                    reloadPage();
                }
            });
        }
        gameEventTracker = GameEventTracker.getInstance();

        // This must run after menuType is set, because initMenu chooses the menu style from it.
        initMenu();
    }

    private void initGameShortcut() {
        shortcutManager = new GameShortcutManager(BaseH5GameActivity.this, gameId);
        shortcutManager.init();
    }

    /**
     * Releases the old manager before building a new one, so only one is held at a time.
     */
    protected void resetGameShortcut() {
        if (shortcutManager != null) {
            shortcutManager.release();
        }
        initGameShortcut();
    }

    private void initMenu() {
        // Pay games default to the floating menu and other games default to the fixed menu; only
        // an explicit menuType overrides the default. For example, a null menuType gives
        // H5PayGameActivity the floating menu and any other subclass the fixed menu.
        if (this instanceof H5PayGameActivity) {
            if ("fixed".equals(menuType)) {
                initFixedMenu();
            } else {
                initFloatMenu();
            }
        } else {
            if ("float".equals(menuType)) {
                initFloatMenu();
            } else {
                initFixedMenu();
            }
        }
    }

    /**
     * 初始化游戏内的固定Menu
     */
    private void initFixedMenu() {
        final boolean moreGamesEnabled = AppContext.isMoreGamesEnabled();
        final boolean popupEnabled = AdReporter.getConfig("", "game_more_list_popup_switch", true, boolean.class);

        ViewStub fixedViewStub = findViewById(R.id.fixed_menu_view_stub);
        // Once a ViewStub has inflated it leaves the view tree, so a second call finds null here
        // and returns without adding a second menu.
        if (fixedViewStub == null) {
            return;
        }
        fixedViewStub.inflate();
        FixedMenuView menuView = findViewById(R.id.fixed_menu);
        menuView.init(moreGamesEnabled, popupEnabled);
        menuView.setOnItemClickListener(new FixedMenuView.OnItemClickListener() {
            @Override
            public void onMoreClick() {
                // The popup dialog is used only when both switches are on; in every other case the
                // subclass hook onMoreGamesClick handles the tap.
                if (moreGamesEnabled && popupEnabled) {
                    showMoreDialog(100001);
                } else {
                    onMoreGamesClick();
                }
            }

            @Override
            public void onExitClick() {
                exitGame();
            }
        });
    }

    /**
     * 初始化游戏内浮动Menu，浮层包括更多游戏、反馈、登录、退出
     */
    private void initFloatMenu() {
        ViewStub floatViewStub = findViewById(R.id.float_menu_view_stub);
        floatViewStub.inflate();
        FloatMenuView floatMenuView = findViewById(R.id.float_menu);
        floatMenuView.setClickItemListener(new MenuController.OnMenuItemClickListener() {
            @Override
            public void onMoreGamesClick() {
                BaseH5GameActivity.this.onMoreGamesClick();
            }

            @Override
            public void onFeedbackClick() {
                openFeedback();
            }

            @Override
            public void onLoginClick() {
                PhoneLoginActivity.start(BaseH5GameActivity.this, 2);
            }

            @Override
            public void onExitClick() {
                exitGame();
            }
        });
    }

    /**
     * 标注游戏页面已经正常加载
     */
    public void markPageReady() {
        pageReady = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed after super.onResume, and onPause below pauses it after
        // super.onPause.
        onResumeWebView();

        // shareSuccess stays true until the next showMoreDialog call, so every resume in between
        // sends onShareSuccess(true) again.
        if (shareSuccess) {
            callJs("javascript:onShareSuccess(true)");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseWebView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 is the one startPayActivity uses, so the page's payCallback runs
        // whenever the pay page returns, whatever resultCode it sets.
        if (requestCode == 1000) {
            if (getWebView() != null) {
                getWebView().loadUrl("javascript:payCallback()");
            }
        }
    }

    /**
     * Empty hook that onPageStarted calls with false; subclasses may override it to show or hide
     * the WebView.
     */
    public void setWebViewHidden(boolean hidden) {
    }

    /**
     * 显示游戏内的更多对话框，页面正在关闭或已销毁时不显示
     *
     * @param scene 对话框场景
     */
    public void showMoreDialog(int scene) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Clearing the flag here stops onResume from resending the share result once a new dialog
        // is open.
        shareSuccess = false;
        GameMoreDialog moreDialog = new GameMoreDialog(this, gameId,
                scene);
        moreDialog.setOnItemClickListener(new GameMoreDialog.OnItemClickListener() {
            @Override
            public void onMoreGamesClick() {
                BaseH5GameActivity.this.onMoreGamesClick();
            }

            @Override
            public void onFeedbackClick() {
                openFeedback();
            }

            @Override
            public void onLoginClick() {
                PhoneLoginActivity.start(BaseH5GameActivity.this, 2);
            }

            @Override
            public void onShareClick() {
                // The flag is set when share is tapped, before any share result arrives, so the
                // next onResume tells the page the share succeeded.
                shareSuccess = true;
            } 
        });
        moreDialog.show();
    }

    /**
     * 用WebView打开反馈页面，附带设备id、游戏id、游戏名、账号、SDK版本和游戏地址等信息
     */
    protected void openFeedback() {
        String feedbackUrl = "https://feedback.example/sdk/feedback/index.html";
        if (TextUtils.isEmpty(feedbackUrl)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Each value except game_url is appended without encoding, for example
        // ...index.html?xaid=<id>&screenshot=true&cn=<channel>&game_id=<id>&...&x5_status=2.
        builder.append(feedbackUrl)
                .append("?")
                .append("xaid=").append(StorageUtils.getXaid(AppContext.getContext()))
                .append("&screenshot=").append(true)
                .append("&cn=").append(AppContext.getChannel())
                .append("&game_id=").append(gameId)
                .append("&game_name=").append(gameName)
                .append("&accountid=").append(AppContext.getAccountId())
                .append("&game_sdk_version=").append(CmGameSdk.getVersion())
                .append("&x5_status=").append(isX5 ? 2 : 1);
        try {
            // The "&game_url=" key is appended before encoding runs, so if encoding throws, the
            // key stays in the link with an empty value.
            builder.append("&game_url=")
                    .append(URLEncoder.encode(gameUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "onFeedbackBtnClick: ", e);
        }

        String url = builder.toString();
        GameLog.log(tag, "onFeedbackBtnClick url: " + url);
        FeedBackWebActivity.start(this, AppContext.serviceUrl(url), "\u95ee\u9898\u53cd\u9988");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Device id and device info are refreshed each time the window regains focus.
            StorageUtils.getXaid(this);
            StorageUtils.initDeviceInfo(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before its container is emptied, and all own cleanup runs
        // before super.onDestroy.
        destroyWebView();
        if (contentContainer != null) {
            contentContainer.removeAllViews();
        }
        unregisterShareReceiver();
        if (shortcutManager != null) {
            shortcutManager.release();
            shortcutManager = null;
        }
        super.onDestroy();
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getGameCategory() { return gameCategory; }

    public boolean isX5Enabled() {
        // Unlike the isX5 field, which is cached in initViews, this asks the live WebView and
        // gives false when no WebView exists.
        return webView != null && webView.isX5();
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public IGameWebView getWebView() {
        return webView;
    }

    public void onPageStarted(String url) {
        GameLog.log(tag, "onPageStarted is be called url is " + url);
        setWebViewHidden(false);
        // A page start is reported only when a game is already loaded and the current id differs
        // from lastGameId, for example lastGameId "a" with gameId "b". TextUtils.equals treats two
        // nulls as equal.
        if (isGameLoaded() && !TextUtils.equals(lastGameId, getGameId())) {
            GamePageReporter.reportPageStarted(getGameName(), url, isX5Enabled());
        }
    }

    /**
     * 网络不可用时显示网络错误提示，提供刷新入口
     */
    public void showNetError() {
        // Nothing happens while the network is available, so a visible server-error prompt keeps
        // its text.
        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
            setRefreshVisible(true);
            if (refreshNotifyView != null) {
                refreshNotifyView.setRefreshText(R.string.cmgame_sdk_net_error_text);
                refreshNotifyView.setRefreshImage(R.drawable.cmgame_sdk_net_error_icon);
            }
        }
    }

    /**
     * 显示游戏刷新入口
     */
    public void setRefreshVisible(boolean visible) {
        if (refreshNotifyView == null) {
            return;
        }

        if (visible) {
            refreshNotifyView.setVisibility(View.VISIBLE);
        } else {
            refreshNotifyView.setVisibility(View.GONE);
        }
    }

    public boolean isGameLoaded() {
        return gameLoaded;
    }

    /**
     * 打开游戏支付页面，连续快速点击时忽略
     */
    public void startPayActivity(String payUrl, String orderId) {
        // runOnUiThread lets callers on any thread use this method, such as a JavaScript bridge;
        // the activity launch itself runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ClickTracker.isFastClick()) {
                    Log.i(tag, "startPayActivity isFastClick");
                    return;
                }
                // Only set to true here; nothing in this class resets it.
                payInProgress = true;
                Intent intent = new Intent(BaseH5GameActivity.this, H5PayDetailActivity.class);
                intent.putExtra("ext_pay_url", payUrl);
                intent.putExtra("ext_pay_title", orderId);
                // Uses the same request code 1000 that onActivityResult checks before calling
                // payCallback.
                startActivityForResult(intent, 1000);
            }
        });
    }

    /**
     * H5载入埋点记录
     */
    protected void handleLoadEvent(String eventName) {
        // Only these five event names are tracked; any other name is ignored. game_main_start also
        // triggers the onGameMainStart hook.
        switch (eventName) {
            case "game_load_start":
                GameEventTracker.getInstance().track("game_load_start");
                break;
            case "game_load_finished":
                GameEventTracker.getInstance().track("game_load_finished");
                break;
            case "game_loaderjs":
                GameEventTracker.getInstance().track("game_loaderjs");
                break;
            case "game_cmplayjs":
                GameEventTracker.getInstance().track("game_cmplayjs");
                break;
            case "game_main_start":
                GameEventTracker.getInstance().track("game_main_start");
                onGameMainStart();
                break;
            default:
                break;
        }
    }

    /**
     * 恢复WebView，低端机型额外处理，参考 DeviceUtils
     */
    protected void onResumeWebView() {
        try {
            // The low-end resume path runs only if onPauseWebView earlier took the low-end pause
            // path, and it clears the flag after it runs.
            if (webViewPaused && DeviceUtils.isLowEndDevice()) {
                if (webView != null) {
                    webView.lowOnResume();
                    webViewPaused = false;
                }
            }

            if (webView != null) {
                webView.resumeWebview();
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed so that a WebView failure does not break the
            // activity lifecycle.
            Log.e(tag, "resumeWebview: ", e);
        }
    }

    /**
     * 暂停WebView，低端机型额外处理，参考 DeviceUtils
     */
    protected void onPauseWebView() {
        // On low-end devices lowOnPause runs before the normal pause, and the flag is set so that
        // the next resume undoes it.
        try {
            if ((webView != null) && DeviceUtils.isLowEndDevice()) {
                webView.lowOnPause();
                webViewPaused = true;
            }

            if (webView != null) {
                webView.pauseWebView();
            }
        } catch (Exception e) {
            Log.e(tag, "pauseWebView: ", e);
        }
    }

    /**
     * 游戏WebView销毁
     */
    protected void destroyWebView() {
        if (webView != null) {
            webView.destroyWebView();
        }
    }

    /**
     * 调用WebView的javascript方法
     *
     * @param javaScript 调用的方法和参数
     */
    public void callJs(String javaScript) {
        if (webView != null) {
            webView.androidCallJs(javaScript);
        }
    }

    /**
     * 退出游戏时，获取相关游戏列表，最多8个
     */
    protected void loadRecommendedGames() {
        // Both the exit-dialog switch and the related-games switch must be on; otherwise
        // recommendedGames is left unchanged.
        if (AppContext.isExitDialogEnabled() == false || AppContext.isRelatedGamesEnabled() == false) {
            return;
        }
        List<CmRelatedGameBean> relatedGames = RelatedGameCache.getRelatedGames(gameId);
        // A null or empty related list also leaves recommendedGames unchanged.
        if (relatedGames != null && relatedGames.size() > 0) {
            List<String> filterGames = new ArrayList<>();
            for (int i = 0; i < relatedGames.size(); i++) {
                filterGames.add(relatedGames.get(i).getGameId());
            }

            // With more than 8 related games, the first pass adds resolvable unplayed games and
            // the second pass fills the remaining slots in list order. For example, with 10
            // related games of which 3 are unplayed, the first pass adds those 3 and the second
            // adds the first 5 of the rest. This branch does not clear the list first, so ids left
            // from an earlier call stay and count toward the 8.
            if (filterGames.size() > 8) {
                // 数量大于8，优先使用未玩过的游戏，不足部分使用其他游戏补齐
                for (int i = 0; i < filterGames.size(); i++) {
                    //最多8个游戏
                    if (recommendedGames.size() >= 8) {
                        break;
                    }
                    // This local variable hides the gameId field inside the loop.
                    String gameId = filterGames.get(i);
                    boolean played = PreferenceUtils.getBoolean("game_played_flag_" + gameId, false);
                    if (!played) {
                        // Only ids that GameInfoCache can resolve are recommended, in both
                        // passes.
                        if (GameInfoCache.getGameInfo(gameId) != null && !recommendedGames.contains(gameId)) {
                            recommendedGames.add(filterGames.get(i));
                        }
                    }
                }
                for (int i = 0; i < filterGames.size(); i++) {
                    if (recommendedGames.size() >= 8) {
                        break;
                    }
                    if (GameInfoCache.getGameInfo(filterGames.get(i)) != null) {
                        if (!recommendedGames.contains(filterGames.get(i))) {
                            recommendedGames.add(filterGames.get(i));
                        }
                    }
                }
            } else {
                // 数量不超过8，使用全部可用的相关游戏
                recommendedGames.clear();
                // With 8 or fewer related games the cap cannot be passed, so every resolvable id
                // is added.
                for (int i = 0; i < filterGames.size(); i++) {
                    if (GameInfoCache.getGameInfo(filterGames.get(i)) != null) {
                        recommendedGames.add(filterGames.get(i));
                    }
                }
            }
        }
    }

    protected void exitGame() {
        GameEventTracker.getInstance().track("exit_game");

        // The exiting flag is set and the play timer is stopped before the exit path is chosen, so
        // measured time ends at the exit tap. onCancel below only logs and does not restart the
        // timer.
        AppContext.setGameExiting(true);
        PlayTimeTracker.getInstance().stop();

        // When the shortcut prompt is shown, the recommendations and the exit dialog are skipped
        // entirely.
        if (shortcutManager != null && shortcutManager.shouldShowOnExit()) {
            shortcutManager.showOnExit();
        } else {
            loadRecommendedGames();
            if (!AppContext.isExitDialogEnabled()) {
                //直接关闭游戏
                finishGameSession();
            } else {
                // Any existing dialog is dismissed and dropped first, so only one exit dialog is
                // shown at a time.
                if (exitDialog != null) {
                    if (exitDialog.isShowing()) {
                        exitDialog.dismiss();
                    }
                    exitDialog = null;
                }
                exitDialog = new GameExitDialog(BaseH5GameActivity.this, 2,
                        recommendedGames, gameName, gameId, new GameExitDialog.Callback() {
                    @Override
                    public void onExit() {
                        finishGameSession();
                    }

                    @Override
                    public void onGameSelected(String gameId) {
                        refreshGameInfo(gameId);
                    }

                    @Override
                    public void onCancel() {
                        GameLog.log(tag, "exitPage onCancel");
                    }
                });

                exitDialog.show();
            }
        }

    }

    /**
     * parentId holds the id chosen in the exit dialog, while parent below is the game now running.
     * The method returns silently if the load gives nothing, if the first entry is null, or if the
     * running game is not in the cache.
     */
    private void refreshGameInfo(final String parentId) {
        List<String> ids = new ArrayList<>(1);
        ids.add(parentId);

        GameInfoCache.loadGames(ids, new GameInfoCache.GameInfoCallback() {
            @Override
            public void onGamesLoaded(List<GameInfo> games) {
                if (ListUtils.isEmpty(games)) {
                    return;
                }
                GameInfo data = games.get(0);
                if (data == null) {
                    return;
                }
                GameInfo parent = GameInfoCache.getGameInfo(getGameId());
                if (parent == null) {
                    return;
                }
                H5Extend extend = parent.getH5Extend();
                H5Extend nextExtend = data.getH5Extend();
                if (extend != null && nextExtend != null) {
                    // If the chosen game's orientation differs from the running game's, this
                    // session is finished before the new game starts. When the orientations match,
                    // this method does not finish the activity.
                    if (extend.isLandscapeGame() != nextExtend.isLandscapeGame()) {
                        finishGameSession();
                    }
                }

                CmGameSdk.startGame(data);
            }
        });
    }

    public boolean isExitDialogShowing() {
        return exitDialog != null && exitDialog.isShowing();
    }

    /**
     * 结束游戏，回调并上报游戏时长后关闭页面
     */
    protected void finishGameSession() {
        exitDialog = null;
        GameSelectListener gameSelectListener = AppContext.getGameSelectListener();
        long current = SystemClock.uptimeMillis();
        //游戏时间单位为秒
        int playTimeInSeconds = PlayTimeTracker.getInstance().getPlayTimeInSeconds();
        // The callback and the report are debounced by 5 seconds from the previous call, and
        // lastExitTime updates on every call. For example, with uptime values of 10000, 13000 and
        // 19000 ms, the calls at 10000 and 19000 report and the call at 13000 does not (3000 ≤
        // 5000).
        if (lastExitTime == 0 || (current - lastExitTime) > 5000) {
            if (gameSelectListener != null) {
                gameSelectListener.onSelected(gameId, playTimeInSeconds);
            }
            if (AppContext.isReportPlayTimeEnabled()) {
                // Play time is reported only when the switch is on and at least 5 seconds were
                // played.
                if (playTimeInSeconds >= 5) {
                    reportPlayTime(gameId, playTimeInSeconds);
                    Log.d(tag, "play game ：" + gameId + "，playTimeInSeconds : " + playTimeInSeconds);
                }
            }
            Log.d(tag, "play game ：" + gameId + "，playTimeInSeconds : " + playTimeInSeconds);
        }
        lastExitTime = current;

        // The session exit and the finish run on every call, whether or not the debounce allowed
        // the report.
        GameSessionManager.getInstance().onGameExit(getGameId());

        finishAndShowLauncher();
    }

    /**
     * 上报游戏时长
     */
    private void reportPlayTime(String gameId, int playTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body is {common, gameid, gametime}. If a put fails, the error is logged
            // and whatever was built is still sent.
            jsonObject.put("common", new CommonParams().build());
            jsonObject.put("gameid", gameId);
            jsonObject.put("gametime", playTime);
        } catch (Exception e) {
            GameLog.log(tag, "reportTotalPlayTime error", e);
        }

        final String reportUrl = "https://report.example/api/gametime_report";
        RequestBody requestBody = RequestBody.create(HttpUtil.JSON_MEDIA_TYPE, jsonObject.toString());
        // The response is ignored and a failure is only logged, so a lost report is not retried.
        HttpUtil.post(AppContext.serviceUrl(reportUrl), null, requestBody, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailure(Throwable t) {
                GameLog.log(tag, "reportTotalPlayTime onFailure: ", t);
            }
        });
    }

    /**
     * 关闭页面，若当前任务只剩本页面，先打开应用的启动页，需要权限android.permission.GET_TASKS
     */
    private void finishAndShowLauncher() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); //获取应用程序管理器
        if (am != null) {
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1); //获取运行中的栈，此方法需要权限android.permission.GET_TASKS
            if (taskList.size() > 0) {
                ActivityManager.RunningTaskInfo task = taskList.get(0);
                ComponentName topActivity = task.topActivity;
                ComponentName baseActivity = task.baseActivity;
                // Equal top and base class names mean this is the only activity in the task, so
                // the app's launcher activity is opened before finish.
                if (TextUtils.equals(topActivity.getClassName(), baseActivity.getClassName())) {
                    DeviceUtils.startLauncherActivity(this);
                    Log.w(tag, "Show app's launcher activity.");
                }
            }
        }

        finish();
    }

    protected void registerLoginReceiver() {
        Context context = AppContext.getContext();
        if (context != null && context.getApplicationContext() != null) {
            // A login-info update broadcast makes the subclass reload the page. This receiver is
            // registered on the local broadcast manager and stays registered until
            // unregisterLoginReceiver runs.
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(tag, "registerLoginInfoUpdateReceiver action: " + intent.getAction());
                    reloadPage();
                }
            };

            LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver,
                    new IntentFilter("action_login_info_update"));
        }
    }

    protected void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            if (AppContext.getContext() != null) {
                LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(loginReceiver);
                loginReceiver = null;
            }
        }
    }

    private void registerShareReceiver() {
        if (!AppContext.isShareEnabled()) {
            return;
        }
        Context context = AppContext.getContext();
        if (context != null && context.getApplicationContext() != null) {
            shareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    // A missing "result" extra counts as false and sends onShareSuccess(false) to
                    // the page.
                    boolean result = intent.getBooleanExtra("result", false);

                    if (result) {
                        callJs("javascript:onShareSuccess(true)");
                    } else {
                        callJs("javascript:onShareSuccess(false)");
                    }
                }
            };

            LocalBroadcastManager.getInstance(context).registerReceiver(shareReceiver,
                    new IntentFilter("action_game_sdk_share_result"));
        }
    }

    private void unregisterShareReceiver() {
        if (shareReceiver != null) {
            if (AppContext.getContext() != null) {
                LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(shareReceiver);
                shareReceiver = null;
            }
        }
    }


    /**
     * The empty methods from here on are hooks for subclasses; the base class does nothing on
     * these events.
     */
    public void onAccountSwitched() {

    }

    public void onGameEnd() {

    }

    public void onGameResumeHook() {

    }

    public void onGameReady() {

    }

    public void onAccountSwitchFailed() {

    }

    public void scheduleInteractionAd() {

    }

    public void onGameNameSet(String gameName) {

    }

    public abstract void onPageFinished(String url);

    /**
     * Called by the refresh button's click listener and by the login receiver.
     */
    public abstract void reloadPage();

    protected void onGameMainStart() {

    }

    public void onGameFinished() {

    }

    public void onMoreGamesClick() {

    }

    public void onFeedbackClosed() {

    }

    /**
     * Shows a reward ad if one is ready; false when none was shown.
     */
    public boolean showRewardAd() {
        return false;
    }
}
