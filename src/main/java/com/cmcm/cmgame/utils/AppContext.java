/*
 * Holds the SDK's process-wide settings and the host's callbacks in static fields with plain
 * getters and setters. Most switches start false. The exit dialog, its related games, the game
 * menu and the enabled switch start true. Apart from the fields, only the user id reads from
 * preferences, and only the two URL helpers read the cmgame.server.url system property.
 */
package com.cmcm.cmgame.utils;

import android.app.Application;
import android.content.Context;

import com.cmcm.cmgame.GameErrorListener;
import com.cmcm.cmgame.GameEventListener;
import com.cmcm.cmgame.GameFinishListener;
import com.cmcm.cmgame.GameProgressListener;
import com.cmcm.cmgame.GameSelectListener;
import com.cmcm.cmgame.GameStartListener;
import com.cmcm.cmgame.GameUpdateListener;
import com.cmcm.cmgame.ImageLoader2;
import com.cmcm.cmgame.bean.IUser;
import com.cmcm.cmgame.membership.MembershipPresenter;

/**
 * SDK-wide state filled by CmGameSdk.init: context, ids, switches and the host's listeners.
 */
public class AppContext {
    private static Context context;
    private static Application application;
    private static String appId;
    private static String appHost;
    private static boolean testMode;
    private static boolean mute;
    /**
     * Read back through isExitDialogEnabled; starts true.
     */
    private static boolean quitGameConfirmFlag = true;
    /**
     * Read back through isRelatedGamesEnabled; starts true.
     */
    private static boolean quitGameConfirmRecommand = true;
    private static String quitGameConfirmTip;
    private static ImageLoader2 imageLoader;
    private static boolean screenOn;
    private static boolean h5Pay;
    private static boolean showLogin;
    /**
     * Read back through isMembershipEnabled.
     */
    private static boolean showVip;
    private static boolean showBaoQuLogo;
    /**
     * Read back through isMoreGamesEnabled; starts true.
     */
    private static boolean showGameMenu = true;
    private static boolean enabled = true;
    /**
     * True while a game is leaving. GameStats skips resuming play time on touches while it is set,
     * and GameSessionManager clears it on exit.
     */
    private static boolean gameExiting;
    /**
     * A value of 0 means unknown, and getUid then tries the stored value.
     */
    private static long uid;
    private static boolean vip;
    private static boolean firstVip;
    private static int vipLevel;
    private static long vipDeadline;
    private static MembershipPresenter membershipPresenter;

    private static GameEventListener gameEventListener;
    private static GameSelectListener gameSelectListener;
    private static GameErrorListener gameErrorListener;
    private static GameProgressListener gameProgressListener;
    private static GameStartListener gameStartListener;
    private static GameFinishListener gameFinishListener;
    private static GameUpdateListener updateListener;

    public static Context getContext() { return context; }
    /**
     * Returns the same field as getContext.
     */
    public static Context getAppContext() { return context; }
    public static void setContext(Context c) { context = c; }
    public static Application getApplication() { return application; }
    public static void setApplication(Application app) { application = app; }
    public static String getAppId() { return appId; }
    public static void setAppId(String id) { appId = id; }
    public static void setAppHost(String host) { appHost = host; }

    /** Base URL of the SDK's servers: the "cmgame.server.url" setting, else the configured app host. */
    public static String getBaseUrl() {
        // The system property wins whenever it is set, even to an empty string. Otherwise appHost
        // is used, which is null until setAppHost runs, and RelatedGameCache and SdkInitializer
        // skip their requests on null.
        return System.getProperty("cmgame.server.url", appHost);
    }

    /** A fixed service URL of the SDK with its scheme and host replaced by the "cmgame.server.url" setting. */
    public static String serviceUrl(String url) {
        String base = System.getProperty("cmgame.server.url");
        // An unset or empty property leaves the URL unchanged.
        if (base == null || base.isEmpty()) {
            return url;
        }
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return base + (slash < 0 ? "" : url.substring(slash));
    }

    public static void setTestMode(boolean b) { testMode = b; }
    public static boolean isTestMode() { return testMode; }
    public static void setMute(boolean b) { mute = b; }
    public static boolean isMuteEnabled() { return mute; }
    public static void setQuitGameConfirmFlag(boolean b) { quitGameConfirmFlag = b; }
    public static boolean isExitDialogEnabled() { return quitGameConfirmFlag; }
    public static void setQuitGameConfirmRecommand(boolean b) { quitGameConfirmRecommand = b; }
    public static boolean isRelatedGamesEnabled() { return quitGameConfirmRecommand; }
    public static void setQuitGameConfirmTip(String tip) { quitGameConfirmTip = tip; }
    public static String getQuitGameConfirmTip() { return quitGameConfirmTip; }
    public static void setImageLoader(ImageLoader2 loader) { imageLoader = loader; }
    public static ImageLoader2 getImageLoader() { return imageLoader; }
    public static void setScreenOn(boolean b) { screenOn = b; }
    public static boolean isKeepScreenOn() { return screenOn; }
    public static void setH5Pay(boolean b) { h5Pay = b; }
    public static boolean isH5Pay() { return h5Pay; }
    public static void setShowLogin(boolean b) { showLogin = b; }
    public static boolean isShowLogin() { return showLogin; }
    public static void setShowVip(boolean b) { showVip = b; }
    public static boolean isMembershipEnabled() { return showVip; }
    public static void setShowBaoQuLogo(boolean b) { showBaoQuLogo = b; }
    public static boolean isLogoMode() { return showBaoQuLogo; }
    public static void setShowGameMenu(boolean b) { showGameMenu = b; }
    public static boolean isMoreGamesEnabled() { return showGameMenu; }
    public static void setEnabled(boolean b) { enabled = b; }
    public static boolean isEnabled() { return enabled; }
    /**
     * Share, play-time reporting and first packet are fixed on, and none has a setter.
     */
    public static boolean isShareEnabled() { return true; }
    public static boolean isReportPlayTimeEnabled() { return true; }
    public static boolean isFirstPacketEnabled() { return true; }
    public static void setGameExiting(boolean b) { gameExiting = b; }
    public static boolean isGameExiting() { return gameExiting; }

    /**
     * Fixed version string, sent in reports and in the common request block.
     */
    public static String getVersion() { return "1.0.0"; }
    /**
     * The channel is simply the app id.
     */
    public static String getChannel() { return appId; }

    public static long getUid() {
        // Keeps consulting preferences while uid is 0 and a context exists. Once nonzero, the
        // value stays cached until setUid changes it.
        if (uid == 0 && context != null) {
            uid = PreferenceUtils.getLong(IUser.UID, 0);
        }
        return uid;
    }
    public static void setUid(long id) { uid = id; }
    /**
     * Decimal text of getUid, so calling it can trigger the stored lookup.
     */
    public static String getAccountId() { return Long.toString(getUid()); }

    /**
     * Replaces all four membership values at once.
     */
    public static void updateMemberStatus(boolean isVip, boolean first, int level, long deadline) {
        vip = isVip;
        firstVip = first;
        vipLevel = level;
        vipDeadline = deadline;
    }
    public static boolean isVip() { return vip; }

    public static MembershipPresenter getMembershipPresenter() { return membershipPresenter; }
    public static void setMembershipPresenter(MembershipPresenter p) { membershipPresenter = p; }

    /**
     * Each listener is null until the host sets one. Callers such as ErrorReporter, GameStats and
     * GameSessionManager check for null before calling.
     */
    public static GameEventListener getGameEventListener() { return gameEventListener; }
    public static void setGameEventListener(GameEventListener l) { gameEventListener = l; }
    public static GameSelectListener getGameSelectListener() { return gameSelectListener; }
    public static void setGameSelectListener(GameSelectListener l) { gameSelectListener = l; }
    public static GameErrorListener getGameErrorListener() { return gameErrorListener; }
    public static void setGameErrorListener(GameErrorListener l) { gameErrorListener = l; }
    public static GameProgressListener getGameProgressListener() { return gameProgressListener; }
    public static void setGameProgressListener(GameProgressListener l) { gameProgressListener = l; }
    public static GameStartListener getGameStartListener() { return gameStartListener; }
    public static void setGameStartListener(GameStartListener l) { gameStartListener = l; }
    public static GameFinishListener getGameFinishListener() { return gameFinishListener; }
    public static void setGameFinishListener(GameFinishListener l) { gameFinishListener = l; }
    public static GameUpdateListener getUpdateListener() { return updateListener; }
    public static void setUpdateListener(GameUpdateListener l) { updateListener = l; }
}
