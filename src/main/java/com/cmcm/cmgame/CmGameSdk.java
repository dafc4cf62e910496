/*
 * Static entry point of the game SDK. init validates the host app's configuration, stores it in
 * AppContext and in this class, and then starts the logging, reporting and utility subsystems that
 * later calls depend on. initAccount must follow init and drops repeat calls within five seconds;
 * GameView also reaches initAccountInternal when the network comes back. queryGames and
 * startGameById load game data asynchronously and pass results on through callbacks, and startGame
 * refreshes the account before launching through ClickTracker. Game listeners are not kept here
 * but go straight into AppContext.
 */
package com.cmcm.cmgame;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.widget.Toast;

import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.account.AccountSession;
import com.cmcm.cmgame.callback.SdkListener;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.common.log.LogInitializer;
import com.cmcm.cmgame.gamedata.GameConfig;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.query.GameQueryCallback;
import com.cmcm.cmgame.report.ReportInitializer;
import com.cmcm.cmgame.startup.SdkInitializer;
import com.cmcm.cmgame.utils.AccountUtils;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.ClickTracker;
import com.cmcm.cmgame.utils.DataDirManager;
import com.cmcm.cmgame.utils.ListUtils;
import com.cmcm.cmgame.utils.StringCipher;
import com.cmcm.cmgame.utils.ThreadUtils;
import com.cmcm.cmgame.utils.UtilsInitializer;

import java.util.ArrayList;
import java.util.List;

public class CmGameSdk {

    /**
     * Host callback set through setListener, kept apart from the per-game listeners held in
     * AppContext, and null until set.
     */
    private static SdkListener sListener;
    /**
     * Starts as a config with empty account and Tt info objects. init replaces it, and because
     * init dereferences its config argument before assigning it, this field is never null.
     */
    private static GameConfig sConfig = createDefaultConfig();

    /**
     * Set by init once validation passes; initAccount refuses to run while this is false.
     */
    private static boolean sInited = false;
    /**
     * Wall-clock time of the last initAccount call that got through. The starting value of 0 lets
     * the first call pass, since any real current time is far more than 5000 ms later.
     */
    private static long sAccountInitTime = 0;

    public static void setListener(SdkListener listener) {
        sListener = listener;
    }

    public static SdkListener getListener() {
        return sListener;
    }

    private static GameConfig createDefaultConfig() {
        GameConfig gameConfig = new GameConfig();
        gameConfig.setAccountInfo(new GameConfig.AccountInfo());
        gameConfig.setTtInfo(new GameConfig.TtInfo());
        return gameConfig;
    }

    /**
     * Same as the four-argument form with test mode off.
     */
    public static void init(Application application, GameConfig config, ImageLoader2 imageLoader) {
        init(application, config, imageLoader, false);
    }

    /**
     * Both app id and host are checked, as given and before decryption, before anything is stored,
     * so a call that throws IllegalArgumentException leaves AppContext and sConfig untouched.
     */
    public static void init(final Application application, GameConfig config,
        ImageLoader2 imageLoader, boolean isTest) {
        //校验初始化参数
        if (TextUtils.isEmpty(config.getAppId())) {
            throw new IllegalArgumentException("you must supply app_id");
        }
        if (TextUtils.isEmpty(config.getAppHost())) {
            throw new IllegalArgumentException("you must supply base url");
        }

        // The wrapper answers getApplicationContext with the wrapped Application itself instead of
        // delegating. This wrapper, not the Application, is what AppContext.getContext returns
        // later.
        final Context applicationContext = new ContextWrapper(application) {
            @Override
            public Context getApplicationContext() {
                return getBaseContext();
            }
        };

        char[] chars = {};

        // Each value in the config is replaced by its StringCipher.decrypt result before being
        // copied into AppContext, so sConfig and AppContext hold the same transformed strings.
        config.setAppId(StringCipher.decrypt(config.getAppId(), chars));
        AppContext.setAppId(config.getAppId());
        config.setAppHost(StringCipher.decrypt(config.getAppHost(), chars));
        AppContext.setAppHost(config.getAppHost());

        AppContext.setContext(applicationContext);

        AppContext.setTestMode(isTest);
        AppContext.setMute(config.isMute());
        AppContext.setQuitGameConfirmFlag(config.isQuitGameConfirmFlag());
        AppContext.setQuitGameConfirmRecommand(config.isQuitGameConfirmRecommand());
        AppContext.setQuitGameConfirmTip(config.getQuitGameConfirmTip());

        AppContext.setApplication(application);
        AppContext.setImageLoader(imageLoader);
        AppContext.setScreenOn(config.isScreenOn());
        AppContext.setH5Pay(config.isH5Pay());
        AppContext.setShowLogin(config.isShowLogin());
        AppContext.setShowVip(config.isShowVip());
        AppContext.setShowBaoQuLogo(config.isShowBrandLogo());
        AppContext.setShowGameMenu(config.isShowGameMenu());

        AppContext.setEnabled(config.isEnabled());

        // The caller's own config object becomes sConfig, so later changes the caller makes to it
        // are seen by getConfig and initAccountInternal.
        sConfig = config;

        // Set before the subsystems below start. Only the Infoc step has its exception caught, so
        // if another step throws, this flag is already true.
        sInited = true;

        SdkInitializer.init();

        LogInitializer.init();
        GameLog.info("gamesdk_start", "initCmGameSdk version: " + getVersion());

        // An exception from Infoc setup is only logged, and init goes on to the utility, report
        // and data-dir setup.
        try {
            InfocInitializer.init(application);
        } catch (Exception e) {
            GameLog.error("gamesdk_start", "initCmGameSdk Infoc initialize exception: " + e.getMessage());
        }

        // Reads the Application stored in AppContext earlier in this method, so this call must
        // stay after that assignment.
        initUtils();
        ReportInitializer.init(application);

        DataDirManager.getInstance().setDataDir(application.getApplicationInfo().dataDir);
    }

    /**
     * 初始化账户，需在SDK初始化之后调用；5秒内重复调用会被忽略
     */
    public static void initAccount() {
        if (!sInited) {
            GameLog.error("gamesdk_start", "please call[init Account] after init");
            return;
        }
        long curTime = System.currentTimeMillis();
        // For a pass at time t, a call at t+3000 is ignored and does not move sAccountInitTime, so
        // a call at t+6000 passes again.
        if (curTime > 0 && curTime - sAccountInitTime < 5000) {
            GameLog.info("gamesdk_start", "initCmGameAccount repeat called and curTime: " + curTime
                    + " sInitAccountTime: " + sAccountInitTime);
            return;
        }
        sAccountInitTime = curTime;

        GameLog.info("gamesdk_start", "initCmGameAccount right");
        // A successful login refreshes the account from this callback. The session setup and sync
        // below start right after the login request, not from this callback.
        AccountManager.getInstance().login(new LoginCallback() {
            @Override
            public void onResult(Boolean isLogin, String userInfo) {

                if (isLogin) {
                    AccountManager.getInstance().refreshAccount();
                }

            }
        });
        initAccountInternal();
        AccountUtils.sync();
    }

    /**
     * Package-private so GameView's network receiver can restart the session after a reconnect. It
     * uses the app id and the default-game-list flag from sConfig.
     */
    static void initAccountInternal() {
        AccountSession.init(sConfig.getAppId(), sConfig.isDefaultGameList());
        AccountSession.start();
    }

    public static void queryGames(final GameQueryCallback callback) {
        // The loaded list is posted again through ThreadUtils.post before it reaches the caller,
        // and a null callback simply drops the result.
        GameListLoader.load(new GameInfoCache.GameInfoCallback() {
            @Override
            public void onGamesLoaded(final List<GameInfo> gameList) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onQueryFinished(gameList);
                        }
                    }
                });
            }
        });
    }


    /**
     * 设置游戏事件监听器。
     */
    public static void setGameEventListener(GameEventListener gameEventListener) {
        // Listeners live only in AppContext, so passing null here does the same as the matching
        // clear method.
        AppContext.setGameEventListener(gameEventListener);
    }

    /**
     * 清除游戏事件监听器。
     */
    public static void clearGameEventListener() {
        AppContext.setGameEventListener(null);
    }

    /**
     * 设置游戏选择监听器。
     */
    public static void setGameSelectListener(GameSelectListener gameSelectListener) {
        AppContext.setGameSelectListener(gameSelectListener);
    }

    /**
     * 清除游戏选择监听器。
     */
    public static void clearGameSelectListener() {
        AppContext.setGameSelectListener(null);
    }

    /**
     * 设置游戏错误监听器。
     */
    public static void setGameErrorListener(GameErrorListener gameErrorListener) {
        AppContext.setGameErrorListener(gameErrorListener);
    }

    /**
     * 清除游戏错误监听器。
     */
    public static void clearGameErrorListener() {
        AppContext.setGameErrorListener(null);
    }

    /**
     * 设置游戏进度监听器。
     */
    public static void setGameProgressListener(GameProgressListener gameProgressListener) {
        AppContext.setGameProgressListener(gameProgressListener);
    }

    /**
     * 清除游戏进度监听器。
     */
    public static void clearGameProgressListener() {
        AppContext.setGameProgressListener(null);
    }

    /**
     * 设置游戏开始监听器。
     */
    public static void setGameStartListener(GameStartListener gameStartListener) {
        AppContext.setGameStartListener(gameStartListener);
    }

    /**
     * 清除游戏开始监听器。
     */
    public static void clearGameStartListener() {
        AppContext.setGameStartListener(null);
    }

    /**
     * 设置游戏结束监听器。
     */
    public static void setGameFinishListener(GameFinishListener gameFinishListener) {
        AppContext.setGameFinishListener(gameFinishListener);
    }

    /**
     * 清除游戏结束监听器。
     */
    public static void clearGameFinishListener() {
        AppContext.setGameFinishListener(null);
    }

    /**
     * 游戏开始的主要调用函数
     * 开始之前先调用{@link #init(Application, GameConfig, ImageLoader2)}
     */
    public static void startGame(GameInfo gameInfo) {
        // Both values are stored by init, so calling this before a successful init fails here with
        // IllegalStateException.
        if (AppContext.getApplication() == null || AppContext.getContext() == null) {
            GameLog.debug("gamesdk_start", "initCmGameSdk failed, check");
            throw new IllegalStateException("initCmGameSdk failed, check");
        }

        //开始确保开户成功一次
        AccountManager.getInstance().checkAccount();
        // The account check and refresh run in this order on every start, before the launch is
        // handed to ClickTracker.
        AccountManager.getInstance().refreshAccount();

        ClickTracker.startGame(gameInfo, null);
    }

    public static void startGameById(String gameId) {
        // The single id is wrapped in a list because GameInfoCache loads by list, and only the
        // first returned entry is used.
        List<String> gameList = new ArrayList<>();
        gameList.add(gameId);
        GameInfoCache.loadGames(gameList, new GameInfoCache.GameInfoCallback() {
            @Override
            public void onGamesLoaded(List<GameInfo> gameinfoList) {
                if (ListUtils.isNotEmpty(gameinfoList)) {
                    // Goes through startGame, so the init check and account refresh apply here
                    // too.
                    startGame(gameinfoList.get(0));
                } else {
                    // When no game matches, a short toast is shown instead, using the context
                    // stored by init.
                    Context context = AppContext.getContext();
                    Toast.makeText(context,
                            context.getString(R.string.cmgame_sdk_not_support_game),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static void initUtils() {
        UtilsInitializer.init(AppContext.getApplication());
    }

    public static String getVersion() {
        return AppContext.getVersion();
    }

    public static GameConfig getConfig() {
        return sConfig;
    }
}
